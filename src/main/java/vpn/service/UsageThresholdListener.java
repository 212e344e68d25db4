/*
 * Receives per-entry and batched usage reports and session closes. Both usage methods do nothing,
 * and closeSession only logs a warning under this class's tag.
 */
package vpn.service;

import android.util.Log;

import app.timing.TimedEntry;
import nmp.util.ThreadCache;

import java.util.List;

public class UsageThresholdListener {
    private final String tag = "XRO:ApplicationThresholdInterface";
    private final String serviceKilledNote = "(Service was probably killed, but the VPN Interface from the Android OS still lives)";
    private final String addUsageMissedMessage = "addUsage - missed packet since EMMVpnMeter was not created yet (Service was probably killed, but the VPN Interface from the Android OS still lives)";
    private final String closeSessionMessage = "closeSession - EMMVpnMeter was not created yet (Service was probably killed, but the VPN Interface from the Android OS still lives)";

    public void addUsage(TimedEntry currentTimedEntry, long payload, ThreadCache.ThreadBuffers tb) {
    }

    public void addUsageList(List batch, ThreadCache.ThreadBuffers tb) {
    }

    public void closeSession(TimedEntry timedEntry) {
        // The tag and text here are written as literals, and they equal the tag and
        // closeSessionMessage fields.
        Log.w("XRO:ApplicationThresholdInterface", "closeSession - EMMVpnMeter was not created yet (Service was probably killed, but the VPN Interface from the Android OS still lives)");
    }
}
