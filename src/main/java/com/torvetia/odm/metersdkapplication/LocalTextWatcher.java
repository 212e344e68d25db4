package com.torvetia.odm.metersdkapplication;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Each edit of a sign-in field updates the sign-in screen's OK button.
 */
public class LocalTextWatcher implements TextWatcher {
    private final SignInActivity activity;

    public LocalTextWatcher(SignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.updateOkButton();
    }
}
