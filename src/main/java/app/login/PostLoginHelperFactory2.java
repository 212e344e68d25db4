package app.login;

import android.content.Context;

public abstract class PostLoginHelperFactory2 {

    /**
     * Each subclass decides which PostLoginHelperBase to return for the given context.
     */
    public abstract PostLoginHelperBase getInstance(Context context);

}
