package detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectionUtilsTest {
    @Test
    public void scoresTheHostAndEndsWithTheTotal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONArray report = EmulatorDetectionUtils.getInstance().detect(context);

        assertTrue(report.length() > 1);
        int sum = 0;
        for (int i = 0; i < report.length() - 1; i++) {
            sum += report.getJSONObject(i).getInt("score");
        }
        JSONObject last = report.getJSONObject(report.length() - 1);
        assertEquals(sum, last.getInt("total_score"));
    }

    @Test
    public void aReportedCloneIsScored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        context.sendBroadcast(new Intent("com.torvetia.intent.ACTION_CLONE_DETECTED")
                .setPackage(context.getPackageName()).putExtra("clone_package", "com.example.cloner"));
        ShadowLooper.idleMainLooper();

        JSONArray report = EmulatorDetectionUtils.getInstance().detect(context);
        boolean found = false;
        for (int i = 0; i < report.length(); i++) {
            JSONObject clone = report.getJSONObject(i).optJSONObject("clone");
            found |= clone != null && clone.getString("clone_package").equals("com.example.cloner");
        }
        assertTrue(found);
    }
}
