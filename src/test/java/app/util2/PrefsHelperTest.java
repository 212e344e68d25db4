package app.util2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torvetia.odm.metersdkapplication.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {
    @Test
    public void storesPlainValuesInTheMeterSdkPreferencesFile() {
        Context context = RuntimeEnvironment.getApplication();
        PrefsHelper.putStringPref(context, "user_selected_market", "NO");

        assertEquals("NO", context.getSharedPreferences("MeterSdkPreferences", Context.MODE_PRIVATE)
                .getString("user_selected_market", null));
        assertEquals("com.torvetia.odm", context.getPackageName());
        assertEquals("Meter", context.getString(R.string.app_name));
    }
}
