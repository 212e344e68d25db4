package nmp.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public class TelephonyStatus {

	public TelephonyStatus(){}

	private final String tag = "VPN:TelephonyStatus";
	private final String cdmaLabel = "CDMA";
	private final String tMobileLabel = "T-Mobile";

	private static final TelephonyStatus instance = new TelephonyStatus();

	public static TelephonyStatus getInstance(){
		return instance;
	}

	/**
	 * Returns null when no telephony service is present, for phone types other than GSM and CDMA,
	 * or on any exception. Only CDMA gets a fallback label; GSM can return an empty name.
	 */
	public String getOperatorName(Context context){
		String result = null;
		try{
			TelephonyManager telephonyManagerm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManagerm != null){
				//Type of Phone connected
				int phoneType = telephonyManagerm.getPhoneType();

				if(phoneType == TelephonyManager.PHONE_TYPE_GSM){
					result = telephonyManagerm.getNetworkOperatorName();
				}else if(phoneType == TelephonyManager.PHONE_TYPE_CDMA){
					//Fall back to the CDMA label when no operator name is reported
					result = telephonyManagerm.getNetworkOperatorName();
					if(result == null || result.length() <= 0)
						result = this.cdmaLabel;
				}
			}
		}catch(Exception e){
			Log.e(this.tag, "Exception", e);
		}
		return result;
	}
}
