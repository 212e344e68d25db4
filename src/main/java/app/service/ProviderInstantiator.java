package app.service;

import java.util.ServiceConfigurationError;

/** Helper class to instantiate service providers. */
public abstract class ProviderInstantiator {
    /**
     * Instantiates {@code providerClass}, which must be a subtype of {@code serviceClass},
     * through its public no-argument constructor.
     */
    public static Object newProvider(Class providerClass, Class serviceClass) {
        try {
            // asSubclass throws ClassCastException when providerClass is not a subtype of
            // serviceClass, so that case also reaches the catch.
            return providerClass.asSubclass(serviceClass).getConstructor().newInstance();
        } catch (Exception e) {
            // Every failure, including a missing public no-argument constructor or a throwing
            // constructor, surfaces as ServiceConfigurationError with the cause kept.
            throw new ServiceConfigurationError("Provider " + providerClass.getName() + " could not be instantiated.", e);
        }
    }
}
