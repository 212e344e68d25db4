/*
 * Lists the device's active SIM subscriptions as ActiveNetworkStatus records. The constructor sets
 * up a SubscriptionManager held in a static field, so it is created from the first context given
 * and then shared by every instance. getMaxSimCount and getSimInfos both need a constructor to
 * have run first. getSimInfos copies each subscription's carrier name, subscription id, ICC id,
 * MCC, MNC and slot into a new record, stamped with the current time.
 */
package app.sim;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.ActiveNetworkStatus;

import java.util.ArrayList;
import java.util.List;

public class DualSimReader {
    private final String tag = "NMS:DualSimDetailsLollipop";
    Context context;
    /**
     * Static and assigned only while still null, so contexts passed to later constructors do not
     * replace it.
     */
    public static SubscriptionManager subscriptionManager;

    public DualSimReader(Context context) {
        this.context = context;
        if (DualSimReader.subscriptionManager == null) {
            subscriptionManager = SubscriptionManager.from(context);
        }
    }

    public int getMaxSimCount() {
        return subscriptionManager.getActiveSubscriptionInfoCountMax();
    }

    public List getSimInfos() {
        List list = new ArrayList();
        ActiveNetworkStatus activeNetworkStatus;
        try {
            List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            // A null list from the manager yields an empty result rather than an error.
            if (activeSubscriptionInfoList != null) {
                for (int i = 0; i < activeSubscriptionInfoList.size(); i++) {
                    SubscriptionInfo subscriptionInfo = activeSubscriptionInfoList.get(i);
                    // Null entries are skipped, so the result can be shorter than the subscription
                    // list.
                    if (subscriptionInfo != null) {
                        activeNetworkStatus = new ActiveNetworkStatus();
                        activeNetworkStatus.setCarrierName(String.valueOf(subscriptionInfo.getDisplayName()));
                        activeNetworkStatus.setSubscriptionId(subscriptionInfo.getSubscriptionId());
                        activeNetworkStatus.setSimSerialNumber(subscriptionInfo.getIccId());
                        // Cell id, location, network type, roaming and signal strength are set to
                        // fixed constants, identical for every entry; only the other fields come
                        // from the subscription.
                        activeNetworkStatus.setCellId("0");
                        activeNetworkStatus.setLoc("-1");
                        activeNetworkStatus.setMcc(String.valueOf(subscriptionInfo.getMcc()));
                        activeNetworkStatus.setMnc(String.valueOf(subscriptionInfo.getMnc()));
                        activeNetworkStatus.setNetworkType("");
                        activeNetworkStatus.setRoamingStatus("0");
                        activeNetworkStatus.setSignalStrength(-1);
                        activeNetworkStatus.setSlotNo(subscriptionInfo.getSimSlotIndex());
                        activeNetworkStatus.setDeviceTime(System.currentTimeMillis());
                        list.add(activeNetworkStatus);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the records added before it are still returned.
            FieldDiagnosticLog.logError("NMS:DualSimDetailsLollipop", "Exception", e);
        }
        return list;
    }
}
