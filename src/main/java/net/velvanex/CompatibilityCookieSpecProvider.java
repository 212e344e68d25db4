/*
 * Holds a compatibility mode and a factory chosen at construction.
 */
package net.velvanex;

import V4.f_2;
import W4.j_2;

public class CompatibilityCookieSpecProvider implements j_2 {

    public enum CompatibilityMode {

        STRICT,
        
        RELAXED,
        
        IE_MEDIUM_SECURITY,
    }
    
    private final CompatibilityMode compatibilityMode;
    private final f_2 factory;

    public CompatibilityCookieSpecProvider(
            final CompatibilityMode compatibilityMode, final f_2 factory) {
        super();
        // A null mode falls back to RELAXED, while the factory is kept as given, null included.
        this.compatibilityMode = compatibilityMode != null ? compatibilityMode : CompatibilityMode.RELAXED;
        this.factory = factory;
    }

}
