/*
 * Defers a single write of a value into a target object until that target exists: each subclass
 * holds the value plus what it needs to store it, and apply performs the write on the object
 * passed in. The subclasses cover a map entry, a named property set through a NamedPropertySetter,
 * and a value handed to a PropertySetter. The parent link lets actions be chained, though apply
 * itself never follows it.
 */
package app.deferred;

import java.util.Map;

import props.NamedPropertySetter;
import props.PropertySetter;

public abstract class PendingAction {

    public final PendingAction parent;
    public final Object value;

    protected PendingAction(PendingAction parent, Object value) {
        this.parent = parent;
        this.value = value;
    }

    /**
     * Applies the pending value to the given target.
     */
    public abstract void apply(Object target);

    static final class MapPut extends PendingAction {

        final Object key;

        public MapPut(PendingAction parent, Object value, Object key) {
            super(parent, value);
            this.key = key;
        }

        /**
         * The target must be a Map; the raw cast makes any other type fail with
         * ClassCastException.
         */
        @Override
        public void apply(Object target) {
            ((Map)target).put(key, value);
        }
    }

    static final class FieldSet extends PendingAction {

        final NamedPropertySetter target;
        final String name;

        public FieldSet(PendingAction parent, Object value, NamedPropertySetter target, String name) {
            super(parent, value);
            this.target = target;
            this.name = name;
        }

        @Override
        public void apply(Object target) {
            // The field is also named target, so this.target is the setter and the bare target is
            // the object being written.
            this.target.set(target, this.name, this.value);
        }
    }

    static final class MethodCall extends PendingAction {

        final PropertySetter target;

        public MethodCall(PendingAction parent, Object value, PropertySetter target) {
            super(parent, value);
            this.target = target;
        }

        @Override
        public void apply(Object target) {
            this.target.set(target, this.value);
        }
    }
}
