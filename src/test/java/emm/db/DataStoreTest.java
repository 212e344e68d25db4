package emm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import app.events2.LockEvent;
import app.events2.TableName;
import app.util2.FileUtility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    private Context context;
    private DataStoreProvider store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        store = DataStoreProvider.getStore(context);
    }

    @Test
    public void lockEventIsOneEventsRow() {
        LockEvent event = new LockEvent(7, Boolean.TRUE);
        event.action = "screen_off";
        event.writeToDb("NMS:Test", context);

        try (Cursor c = store.getReadableDatabase().rawQuery(
                "SELECT event_type, device_time, is_secure, action FROM " + TableName.EVENTS, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(7, c.getInt(0));
            assertEquals(event.time, c.getLong(1));
            assertEquals(1, c.getInt(2));
            assertEquals("screen_off", c.getString(3));
        }
    }

    @Test
    public void emptyTablesExportNoFile() throws Exception {
        assertNull(store.exportEntries(new JSONObject(), context.getPackageName()));
        assertNull(FileUtility.getInstance().getFirstChimeraFile(context));
        assertEquals(0, store.getEventEntries().size());
    }
}
