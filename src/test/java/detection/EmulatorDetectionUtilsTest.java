package detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
