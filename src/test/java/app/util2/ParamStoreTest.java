package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import nmp.util.MeterSdkParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schema.SchemaParser;

@RunWith(RobolectricTestRunner.class)
public class ParamStoreTest {
    private Context context;
    private final ParamStore params = ParamStore.getInstance();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @Test
    public void valuesTheAppStoresAreReadByTheVpnSide() {
        params.setStringValue(context, "vpn_title", "Meter VPN");
        params.setBooleanValue(context, "disable_vpn", true);

        MeterSdkParams vpnSide = MeterSdkParams.getInstance();
        assertEquals("Meter VPN", vpnSide.getParam(context, vpnSide.prefsName, "vpn_title"));
        assertTrue(vpnSide.isEnabled(context, "disable_vpn"));
    }

    @Test
    public void garbledStoredValueReadsAsMissing() {
        String key = EncryptUtils.encrypt(context, "panelist_id", true);
        context.getSharedPreferences("params", Context.MODE_PRIVATE).edit().putString(key, "%%not-a-cipher%%").commit();

        assertEquals("none", params.getStringOrDefault(context, "panelist_id", "none"));
        assertNull(MeterSdkParams.getInstance().getParam(context, "params", "panelist_id"));
    }

    @Test
    public void serverValuesAreCheckedAgainstTheParamSchema() {
        SchemaParser.getInstance().initSchemas(context);

        assertTrue(params.verifyTagValue(context, "heartbeat_interval", "every hour"));
        assertEquals(-1L, params.getLongOrDefault(context, "heartbeat_interval", -1L));
        assertFalse(params.verifyTagValue(context, "heartbeat_interval", "7200000"));
        assertEquals(7200000L, params.getLongOrDefault(context, "heartbeat_interval", -1L));
    }
}
