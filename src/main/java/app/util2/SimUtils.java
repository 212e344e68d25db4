package app.util2;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The active SIM subscriptions and a telephony manager for each. Callers hold the phone-state
 * permission.
 */
public class SimUtils {
    private final Context context;

    private SimUtils(Context context) {
        this.context = context;
    }

    public static SimUtils initWithContext(Context context) {
        return new SimUtils(context.getApplicationContext());
    }

    /** Empty when the device has no subscription service or no active SIM. */
    public List<SubscriptionInfo> getActiveSubscriptions() {
        SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> list = manager == null ? null : manager.getActiveSubscriptionInfoList();
        return list == null ? new ArrayList<SubscriptionInfo>() : list;
    }

    /** Null when the device has no telephony service. */
    public TelephonyManager getTelephonyManagerForSub(int subscriptionId) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? null : manager.createForSubscriptionId(subscriptionId);
    }
}
