package app.transform;

import app.descriptors.PropertyDescriptor;

/**
 * Transformer maps a value using a property descriptor.
 */
public interface Transformer {

    /**
     * Returns the mapped value; the descriptor supplies the property-specific rules.
     */
    Object transform(Object sanitizedValue, PropertyDescriptor descriptor);
}
