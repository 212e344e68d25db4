/*
 * Picks the post-login helper that matches the login helper LoginHelperFactory currently holds.
 * The shared instance from the static getInstance keeps one helper of each kind, so repeated
 * getInstance(Context) calls return the same two objects.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.LoginHelperFactory;
import app.login.PostLoginHelperBase;
import app.login.PostLoginHelperFactory2;

import android.content.Context;

public class PostLoginHelperFactory extends PostLoginHelperFactory2 {
    public final CnCPostLoginHelper CNC_POST_LOGIN_HELPER = new CnCPostLoginHelper();
    public final PostLoginHelperBase OKTA_POST_LOGIN_HELPER = new OktaPostLoginHelper();
    public final PostLoginHelperBase[] POST_LOGIN_HELPERS = new PostLoginHelperBase[]{CNC_POST_LOGIN_HELPER, OKTA_POST_LOGIN_HELPER};

    private static final PostLoginHelperFactory instance = new PostLoginHelperFactory();

    public static PostLoginHelperFactory getInstance() {
        return instance;
    }

    @Override
    public PostLoginHelperBase getInstance(Context context) {
        LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance();
        // This is a reference comparison: only the default helper object itself yields
        // OKTA_POST_LOGIN_HELPER, and any other helper yields CNC_POST_LOGIN_HELPER. The context
        // argument is not used.
        if(loginHelperFactory.getHelper() == loginHelperFactory.defaultHelper) {
            return OKTA_POST_LOGIN_HELPER;
        } else {
            return CNC_POST_LOGIN_HELPER;
        }
    }

}
