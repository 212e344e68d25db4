/*
 * Holds a single shared instance, created at class load and returned by getInstance, with a
 * processToken entry point that accepts a Context.
 */
package com.torvetia.odm.reactjs;

import android.content.Context;

public class TokenProcessorUtil {

    /**
     * Singleton
     */
    private static final TokenProcessorUtil instance = new TokenProcessorUtil();

    /**
     * Logging constants for this app
     */
    private final String logTag = "NMS:TokenProcessorUtil";

    /**
     * Do not create
     */
    public TokenProcessorUtil() {
        super();
    }

    public static TokenProcessorUtil getInstance() {
        return instance;
    }

    public void processToken(Context context) {
    }
}
