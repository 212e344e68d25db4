package nmp.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import app.util2.CrashlyticsUtil;

public class VpnConfigUtil {
    private final String tag = "NMS:VpnConfigUtil";
    private final JsonArrayUtil jsonArrayUtil = JsonArrayUtil.getInstance();
    private final String configArrayKey = "vpn_config_array";
    private final String manufacturerKey = "manufacturer";
    private final String modelKey = "model";
    private final String minApiKey = "minApiVersion";
    public final String ipv6AddressKey = "IPv6Address";
    public final String actionKey = "action";
    public final String dnsKey = "dns";
    public final String disableKey="disable";
    public final String restartKey="restart";
    public final String typeNameKey="type_name";
    public final String ipKey="ip";
    public final String disabledLabel="Disabled VPN from ";
    public final String restartLabel="Restart VPN from ";
    private final String totalLabel = "total VPN configs matching device: ";

    //Build Attributes
    private final String deviceManufacturer = Build.MANUFACTURER.toLowerCase();
    private final String deviceModel = Build.MODEL.toLowerCase();
    private final int sdkVersion = Build.VERSION.SDK_INT;

    public VpnConfigUtil(){}

    private static final VpnConfigUtil instance = new VpnConfigUtil();

    public static VpnConfigUtil getInstance(){
        return instance;
    }

    /**
     * A config matches when minApiVersion is at most the device SDK, manufacturer is empty or
     * equals the device's ignoring case, and model is empty or contained in the device model.
     */
    public List<JSONObject> getMatchingConfigs(Context context){
        List<JSONObject> resultList = new ArrayList<JSONObject>();

        try {
            List<JSONObject> jsonList = jsonArrayUtil.getJsonList(context, this.configArrayKey);
            int size = jsonList.size();
            for(int i=0; i<size; i++) {
                JSONObject deviceConfig = jsonList.get(i);
                // A config missing any of these keys throws and ends the loop; configs already
                // matched are still returned.
                String manufacturerName = deviceConfig.getString(this.manufacturerKey);
                String modelName = deviceConfig.getString(this.modelKey);
                int minApi = deviceConfig.getInt(this.minApiKey);

                //Compare with device Information
                if(minApi <= this.sdkVersion &&
                        (manufacturerName.length() == 0 || manufacturerName.toLowerCase().compareTo(this.deviceManufacturer)== 0) &&
                        (modelName.length() == 0 || this.deviceModel.indexOf(modelName.toLowerCase()) >= 0)){
                    resultList.add(deviceConfig);
                }
            }

        } catch (Exception e) {
            CrashlyticsUtil.getInstance().logError(this.tag, "Exception", e);
        }
        Log.d(this.tag, this.totalLabel + resultList.size());

        return resultList;
    }

}
