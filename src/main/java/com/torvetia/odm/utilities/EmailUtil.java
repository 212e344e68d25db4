package com.torvetia.odm.utilities;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Singleton that checks the e-mail address a panelist types in.
 */
public class EmailUtil {

    private static final EmailUtil instance = new EmailUtil();

    public static EmailUtil getInstance() {
        return instance;
    }

    public enum ValidationLevel {
        /** The address has the form name@domain. */
        BASIC
    }

    public boolean isValidEmail(String email, ValidationLevel level) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
