package app.events2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import emm.db.DataStoreProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityEventTest {

    @Test
    public void disconnectIsOneEventsRowWithItsReason() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        VpnComplianceUtil.getInstance().addEvent("A VPN is connected");

        new ConnectivityEvent(new JSONObject().put("reason", "revoked"), "disconnected")
                .writeToDb("NMS:Test", context);

        try (Cursor c = DataStoreProvider.getStore(context).getReadableDatabase().rawQuery(
                "SELECT event_type, comment FROM " + TableName.EVENTS, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(3000, c.getInt(0));
            JSONObject reasons = new JSONObject(c.getString(1)).getJSONObject(ValueKey.REASONS);
            assertEquals("[\"revoked\"]", reasons.getJSONArray("external").toString());
            assertFalse(reasons.getJSONArray("events").toString().contains("A VPN is connected"));
        }
    }
}
