package nmp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import app.util2.Separators;
import app.util2.ClientIdentity;
import app.util2.EncryptUtils;

/**
 * Reads values from the "params" shared preferences. Keys are stored encrypted with the fixed IV,
 * so a given name always maps to the same stored key. Values carry a random IV prefix.
 */
public class MeterSdkParams {
    private static MeterSdkParams instance;
    private final String tag = "NMS:MeterSdkParams";
    private final AppContext sdkConfig = AppContext.getInstance();
    private final Separators formatter = Separators.getInstance();
    private final ClientIdentity booleanParser = ClientIdentity.getInstance();
    private final ArrayList entries = new ArrayList();
    private final String unavailableMessage="preference unavailable with name: ";
    public final String prefsName="params";

    public MeterSdkParams() {
    }

    /**
     * Returns the stored value still encrypted, or null when the key is null, cannot be encrypted,
     * or is not stored.
     */
    private String readValue(Context context, SharedPreferences prefs, String key){
        String keyResult = null;
        if(key != null){
            //Encrypt Key
            String encryptKey = EncryptUtils.encrypt(context,key, true);
            if(encryptKey != null){
                keyResult = prefs.getString(encryptKey, null);
            }
        }
        return keyResult;
    }

    public static MeterSdkParams getInstance(){
        if(instance == null){//prevents expensive nested sync
            synchronized(MeterSdkParams.class){
                if(instance == null){ //prevents instance re-running on sync queue
                    instance = new MeterSdkParams();
                }
            }
        }
        return instance;
    }

    /**
     * Any failure, including a decrypt error, gives null, so callers cannot tell a missing value
     * from an unreadable one.
     */
    private String readDecryptedPref(Context context, String prefsId, String keyString) {
        String result = null;
        SharedPreferences prefs = context.getSharedPreferences(prefsId, Context.MODE_PRIVATE);
        try {
            if(prefs != null){
                String readValue = readValue(context, prefs, keyString);
                if(readValue != null){
                    result = EncryptUtils.decrypt(context, readValue, false);
                }
            }
        }catch(Exception e){
        }
        return result;
    }

    /**
     * prefsId is used as the parameter name; the value is always read from the "params" file.
     */
    public boolean isEnabled(Context context, String prefsId){
       return getBooleanOrDefault(context, prefsId, false);
    }

    public boolean getBooleanOrDefault(Context context, String name, boolean defaultValue){
        String result = getParam(context, this.prefsName, name);
        if(result != null){
            //Unrecognised values keep the default
            if(result.equals("1")||
                    result.equals("true")||
                    result.equals("yes")){
                defaultValue = true;
            }else if(result.equals("0")||
                    result.equals("false")||
                    result.equals("no")){
                defaultValue = false;
            }
        }
        return defaultValue;
    }

    public String getParam(Context context, String prefsId, String keyString){
        return readDecryptedPref(context,prefsId,keyString);
    }

    /**
     * Each member of the stored string set is decrypted on its own, and a member that fails to
     * decrypt adds null to the list. A missing set gives an empty list.
     */
    public List getParamList(Context context, String name) {
        List paramList = new ArrayList();

        try{
            SharedPreferences prefs = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
            String encryptName = EncryptUtils.encrypt(context,name, true);
            if(encryptName != null) {
                Set<String> paramSet = prefs.getStringSet(encryptName, null);
                if(paramSet != null){
                    // Set order is not defined, so the list order can differ between reads.
                    String[] paramLabels = paramSet.toArray(new String[paramSet.size()]);

                    //Iterate Array
                    for (String param: paramLabels){
                        String decryptedParam = EncryptUtils.decrypt(context,param, false);
                        paramList.add(decryptedParam);
                    }
                }else{
                    Log.w(this.tag, this.unavailableMessage + name);
                }
            }



        }catch(Exception e){
            Log.e(this.tag, "Exception", e);
        }

        return paramList;
    }
}
