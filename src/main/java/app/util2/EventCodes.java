/*
 * Turns numeric event codes into readable event names for logs and reports. getEventName is static
 * and needs no instance; the singleton only carries call-type label strings. Related codes sit
 * close together, for example 850 to 854 for call states, 900 to 907 for Bluetooth links and 1100
 * to 1105 for radio on and off.
 */
package app.util2;

public class EventCodes {

    /**
     * Shared with getEventName, which returns it for code 3000.
     */
    public static final String vpnLabel;
    public final String callTypePrefix;
    private final String answeredExternallyType;
    private final String blockedType;
    private final String incomingType;
    private final String missedType;
    private final String outgoingType;
    private final String rejectedType;
    private final String voicemailType;

    private static final EventCodes instance;


    static {
        // Built before vpnLabel is assigned; the constructor never reads vpnLabel, so this order
        // does not affect it.
        instance = new EventCodes();
        vpnLabel = "vpn";
    }


    public EventCodes() {
        this.callTypePrefix = "Call Type: ";
        this.blockedType = "BLOCKED_TYPE";
        this.incomingType = "INCOMING_TYPE";
        this.missedType = "MISSED_TYPE";
        this.outgoingType = "OUTGOING_TYPE";
        this.rejectedType = "REJECTED_TYPE";
        this.voicemailType = "VOICEMAIL_TYPE";
        this.answeredExternallyType = "ANSWERED_EXTERNALLY_TYPE";
    }


    /**
     * Walks a fixed chain of comparisons and returns the label of the first match. Code 150 is
     * handled by the final else, and any other unlisted code, including 0 or a negative value,
     * gives "Unrecognized event". For example, 1101 gives "WiFi off" and 3000 gives "vpn".
     */
    public static String getEventName(int i) {
        String str;
        if (i == 50) {
            str = "Start";
        } else if (i == 51) {
            str = "Stop";
        } else if (i == 52) {
            str = "Foreground";
        } else if (i == 850) {
            str = "Outgoing";
        } else if (i == 851) {
            str = "Incoming";
        } else if (i == 852) {
            str = "Connected";
        } else if (i == 853) {
            str = "Ended";
        } else if (i == 854) {
            str = "Hold";
        } else if (i == 100) {
            str = "Get URI";
        } else if (i == 955) {
            str = "Send";
        } else if (i == 106) {
            str = "Get MEDIA";
        } else if (i == 953) {
            str = "New";
        } else if (i == 1100) {
            str = "WiFi on";
        } else if (i == 1101) {
            str = "WiFi off";
        } else if (i == 1102) {
            str = "Cellular on";
        } else if (i == 1103) {
            str = "Cellular off";
        } else if (i == 1104) {
            str = "Bluetooth on";
        } else if (i == 1105) {
            str = "Bluetooth off";
        } else if (i == 905) {
            str = "BTPairNotify";
        } else if (i == 906) {
            str = "BTPairRevoke";
        } else if (i == 907) {
            str = "BTDeviceDiscovered";
        } else if (i == 900) {
            str = "BTConnect";
        } else if (i == 901) {
            str = "BTDisconnect";
        } else if (i == 930) {
            str = "WiFiConnect";
        } else if (i == 931) {
            str = "WiFiDisconnect";
        } else if (i == 1110) {
            str = "WiFi scan results";
        } else if (i == 1007) {
            str = "shutdown";
        } else if (i == 1008) {
            str = "emergencyShutdown";
        } else if (i == 1011) {
            str = "unlocked";
        } else if (i == 1010) {
            str = "lockShown";
        } else if (i == 1003) {
            str = "displayAutoOff";
        } else if (i == 1005) {
            str = "displayOn";
        } else if (i == 3001) {
            str = "permissions";
        } else if (i == 3002) {
            str = "app_usage";
        } else if (i == 3000) {
            str = vpnLabel;
        } else if (i != 150) {
            return "Unrecognized event";
        } else {
            str = "StatusBarNotification";
        }
        return  str;
    }

    /**
     * Returns the instance built during class initialization.
     */
    public static EventCodes getInstance() {
        return instance;
    }
}
