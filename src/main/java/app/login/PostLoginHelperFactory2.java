package app.login;

import android.content.Context;

public abstract class PostLoginHelperFactory2 {

    private static PostLoginHelperFactory2 current;

    /**
     * The app's factory, a singleton, is the one the engine asks for the post-login helper.
     */
    protected PostLoginHelperFactory2() {
        current = this;
    }

    public static PostLoginHelperFactory2 getCurrent() {
        return current;
    }

    /**
     * Each subclass decides which PostLoginHelperBase to return for the given context.
     */
    public abstract PostLoginHelperBase getInstance(Context context);

}
