package app.sim;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;

import app.util2.NetworkUtil;
import app.util2.SimUtils;

/**
 * Reads the data network type of the SIM in a slot.
 */
public class SimOperatorReader {
    private final SimUtils sims;

    public SimOperatorReader(Context context) {
        this.sims = SimUtils.initWithContext(context);
    }

    /**
     * The type's name as NetworkUtil gives it ("UNKNOWN" when the SIM has no data network), or ""
     * when no active SIM is in the slot or its telephony manager can't be had.
     */
    public String getSimNetworkType(int slot) {
        for (SubscriptionInfo info : sims.getActiveSubscriptions()) {
            if (info.getSimSlotIndex() == slot) {
                TelephonyManager manager = sims.getTelephonyManagerForSub(info.getSubscriptionId());
                return manager == null ? "" : NetworkUtil.getNetworkTypeName(manager.getDataNetworkType());
            }
        }
        return "";
    }
}
