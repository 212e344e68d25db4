package emm.db;

import android.content.Context;

/**
 * The one DataStore of the app, opened on first use with the application context.
 */
public class DataStoreProvider extends DataStore {
    private static DataStoreProvider instance;

    private DataStoreProvider(Context context) {
        super(context);
    }

    public static synchronized DataStoreProvider getStore(Context context) {
        // A new application context (a new process or host) gets its own store.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DataStoreProvider(context.getApplicationContext());
        }
        return instance;
    }

    public static DataStoreProvider getInstance(Context context) {
        return getStore(context);
    }

    public static DataStoreProvider getWriter(Context context) {
        return getStore(context);
    }
}
