/*
 * Builds a snapshot of the current data connection as a HashMap with string keys, and answers
 * narrower Wi-Fi questions. getConnectivityInfo asks NetworkTracker for the Wi-Fi and mobile
 * networks through the ConnectivityManager and prefers Wi-Fi when both are connected. For mobile
 * data it works out the SIM slot, operator and radio type from the network's text, from telephony
 * managers per subscription, or from SimOperatorReader. Operator names read by the constructor
 * from ParamStore serve as fallbacks. The Wi-Fi helpers fetch WifiManager on each call and return
 * a sentinel value when it or its connection info is missing.
 */
package app.events2;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;

import app.diagnostics.FieldDiagnosticLog;
import app.sim.SimOperatorReader;
import app.util2.AppConfig2;
import app.util2.ClientIdentity;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;
import app.util2.SimUtils;
import network.monitor.NetworkDetails;
import network.monitor.NetworkTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/*
 *  ConnectivityInfo is used to check for network connectivity status and details.
 */

public class ConnectivityInfo {
    /**
     * Set by the constructor and used by every method except isDataConnected, which uses the
     * context passed to it.
     */
    Context context;

    private final AppConfig2 constants = AppConfig2.getInstance();
    private final PermissionsUtility settingsHelper = PermissionsUtility.getInstance();
    private final ClientIdentity defaults = ClientIdentity.getInstance();
    private final NetworkUtil networkTypes = NetworkUtil.getInstance();
    private final NetworkTracker simInfoProvider = NetworkTracker.getInstance();


    /**
     * Operator names read once at construction from the ParamStore keys sim_operator_1 and
     * sim_operator_2. They become operator_name for slot 0 or slot 1 when no telephony service is
     * available, and slot 0's name fills the no-network placeholder.
     */
    private String simOperator1;
    private String simOperator2;

    public ConnectivityInfo(Context context) {
        // The context is assigned before the preference reads, so a failure in those reads still
        // leaves a usable object, with both operator fields left null.
        try {
            this.context = context;
            final ParamStore prefs = ParamStore.getInstance();
            simOperator1 = prefs.getString(context,"sim_operator_1");
            simOperator2 = prefs.getString(context,"sim_operator_2");
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause("NMS:ConnectivityInfo", "Exception", e);
        }
    }

    /**
     * Falls back to WIFI_STATE_UNKNOWN when there is no WifiManager, which isWifiEnabled treats as
     * not enabled.
     */
    private int getWifiState() {

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return (wifiManager == null) ? WifiManager.WIFI_STATE_UNKNOWN : wifiManager.getWifiState();
    }

    /**
     * For a connected network the map gets apn, sub_type, network_interface and network_type, plus
     * sim_id and operator_name when the data SIM is found. When nothing is connected it gets
     * placeholder values instead. Any exception is logged and the map is returned with whatever
     * keys were already put, so callers must treat every key as optional.
     */
    public HashMap getConnectivityInfo() {

        boolean isMobileDataConnected;
        HashMap connectivity = new HashMap();

        try {
            // Now we will check if network is connected and what is the type of data connectivity used
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Placeholders are used only when no network is connected at all. If some network is
            // connected but neither the Wi-Fi nor the mobile lookup reports connected or
            // connecting, neither branch below runs and the map comes back empty.
            if (networkTypes.hasAnyConnectedNetwork(cm)) {

                // Check for Mobile Network Details
                NetworkDetails activeNetwork = null;
                try {
                    // Each lookup has its own catch, so a failing mobile lookup does not stop the
                    // Wi-Fi check; a failed lookup counts as not connected.
                    activeNetwork = simInfoProvider.lookupByType(cm, ConnectivityManager.TYPE_MOBILE);
                    isMobileDataConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
                } catch (Exception dfe) {
                    FieldDiagnosticLog.errorWithCause("NMS:ConnectivityInfo", "Exception", dfe);
                    isMobileDataConnected = false;
                }

                // Check for WiFi Network Details
                NetworkDetails activeWiFiNetwork = null;
                boolean isWiFiConnected;
                try {
                    activeWiFiNetwork = simInfoProvider.lookupByType(cm, ConnectivityManager.TYPE_WIFI);
                    isWiFiConnected = (activeWiFiNetwork != null && activeWiFiNetwork.isConnectedOrConnecting());
                } catch (Exception dfe) {
                    FieldDiagnosticLog.errorWithCause("NMS:ConnectivityInfo", "Exception", dfe);
                    isWiFiConnected = false;
                }

                // if WiFi network is connected return details
                if (isWiFiConnected) {

                    if (activeWiFiNetwork != null) {

                        // The extra info loses every double quote, so a value such as "HomeNet" in
                        // quotes becomes HomeNet. A value without quotes, including null, is
                        // stored unchanged and a warning is logged.
                        String apn = activeWiFiNetwork.getExtraInfo();
                        if (apn != null && apn.contains("\"")) {
                            apn = apn.replace("\"", "");
                        } else {
                            FieldDiagnosticLog.warn("NMS:ConnectivityInfo", "apn");
                        }
                        connectivity.put("apn", apn);

                        // Get Subtype name
                        if (activeWiFiNetwork.getTypeName().equalsIgnoreCase("UNKNOWN")) {
                            connectivity.put("sub_type", "WIFI");
                        } else {
                            connectivity.put("sub_type", activeWiFiNetwork.getTypeName());
                        }

                        connectivity.put("network_interface", "WIFI");
                        connectivity.put("network_type", Integer.toString(activeWiFiNetwork.getType()));
                    } else {
                        FieldDiagnosticLog.warn("NMS:ConnectivityInfo", "WiFi");
                    }
                } else if (isMobileDataConnected) {

                    // We will check if mobile data is connected and on which SIM
                    // First update APN details
                    connectivity.put("apn", activeNetwork.getExtraInfo());

                    // Get Subtype name
                    String subTypeName = NetworkUtil.getNetworkTypeName(activeNetwork.getSubtype());
                    // activeNetwork is non-null here because isMobileDataConnected requires it.
                    // Two names are tracked. networkInterface starts from NetworkUtil's name for
                    // the subtype code and falls back to NetworkDetails' own subtype name when
                    // that is UNKNOWN. subTypeName1 starts from the subtype name and may be
                    // replaced below by the name of the data SIM's current network type.
                    String subTypeName1 = activeNetwork.getSubtypeName();
                    String networkInterface = subTypeName;
                    if (subTypeName.equalsIgnoreCase("UNKNOWN")) {
                        networkInterface = activeNetwork.getSubtypeName(); // check for network interface type is returning unknown or not
                    }
                    // Also check which SIM is enabled for data
                    try {
                        // The SIM slot is first read from the network's text form. For example
                        // "... simId: 1, state ..." gives temp " 1, state ..." and simId 1, while
                        // text ending in "simId: 0" gives 0. A non-numeric value makes parseInt
                        // throw into the catch below, which leaves sim_id and operator_name unset
                        // while sub_type and the remaining keys are still filled.
                        String networkDetail = activeNetwork.toString();

                        // get simid from network details if we have it else check for all simIDs and which one enabled find that one
                        int simId = -1;
                        if (networkDetail.contains("simId")) {
                            String temp = networkDetail.substring(networkDetail.indexOf("simId:") + 6, networkDetail.length());
                            if (temp.contains(",")) {
                                simId = Integer.parseInt(temp.substring(0, temp.indexOf(",")).trim());
                            } else {
                                simId = Integer.parseInt(temp.trim());
                            }
                        }

                        // Without READ_PHONE_STATE the lookups per subscription are skipped and
                        // only the default telephony manager is consulted.
                        if (settingsHelper.checkAndLogPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                            // if no SIM id was found in the network details, find the subscription that has data connected
                            if (simId == -1) {
                                // we have to loop over all sim subscriber IDs
                                final List activeSubscriptionInfoList = SimUtils.initWithContext(context).getActiveSubscriptions();
                                for (int i = 0; i < activeSubscriptionInfoList.size(); i++) {
                                    final TelephonyManager telephonyManager = SimUtils.initWithContext(context).getTelephonyManagerForSub(((SubscriptionInfo) activeSubscriptionInfoList.get(i)).getSubscriptionId());
                                    if (telephonyManager != null && telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
                                        connectivity.put("sim_id", String.valueOf(((SubscriptionInfo) activeSubscriptionInfoList.get(i)).getSimSlotIndex()));
                                        connectivity.put("operator_name", telephonyManager.getSimOperatorName());
                                        subTypeName1 = NetworkUtil.getNetworkTypeName(telephonyManager.getNetworkType());
                                        break;
                                    }
                                }
                            } else {
                                // Here the parsed simId is passed as a subscription id and is also
                                // what gets reported as sim_id.
                                final TelephonyManager telephonyManager = SimUtils.initWithContext(context).getTelephonyManagerForSub(simId);
                                if (telephonyManager != null && telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
                                    connectivity.put("sim_id", String.valueOf(simId));
                                    connectivity.put("operator_name", telephonyManager.getSimOperatorName());
                                    subTypeName1 = NetworkUtil.getNetworkTypeName(telephonyManager.getNetworkType());
                                }
                            }
                        } else {
                            // sim_id here is the parsed simId unchanged, so it is "-1" when the
                            // network text carried no id.
                            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            if (telephonyManager != null) {
                                if (telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
                                    connectivity.put("sim_id", String.valueOf(simId));
                                    connectivity.put("operator_name", telephonyManager.getSimOperatorName());
                                    subTypeName1 = NetworkUtil.getNetworkTypeName(telephonyManager.getNetworkType());
                                }
                            } else {
                                // Reached only when no telephony service is available. Slot 0 is
                                // chosen only if SimOperatorReader reports a known type for it and
                                // the parsed simId is 0; otherwise slot 1 is chosen if its type is
                                // known or simId is 1. For example, simId -1 with slot 0 at LTE
                                // and slot 1 empty picks neither, while slot 1 at LTE picks slot
                                // 1. The chosen slot's type also replaces either name that is
                                // still UNKNOWN.
                                final SimOperatorReader simOperatorReader = new SimOperatorReader(context);
                                if (!simOperatorReader.getSimNetworkType(0).equalsIgnoreCase("") && !simOperatorReader.getSimNetworkType(0).equalsIgnoreCase("UNKNOWN") && simId == 0) {
                                    connectivity.put("sim_id", "0");
                                    connectivity.put("operator_name", simOperator1);

                                    if (networkInterface.equalsIgnoreCase("UNKNOWN")) {
                                        networkInterface = simOperatorReader.getSimNetworkType(0);
                                    }
                                    if (subTypeName1.equalsIgnoreCase("UNKNOWN")) {
                                        subTypeName1 = simOperatorReader.getSimNetworkType(0);
                                    }
                                } else if ((!simOperatorReader.getSimNetworkType(1).equalsIgnoreCase("") && !simOperatorReader.getSimNetworkType(1).equalsIgnoreCase("UNKNOWN")) || simId == 1) {
                                    connectivity.put("sim_id", "1");
                                    connectivity.put("operator_name", simOperator2);

                                    if (networkInterface.equalsIgnoreCase("UNKNOWN")) {
                                        networkInterface = simOperatorReader.getSimNetworkType(1);
                                    }
                                    if (subTypeName1.equalsIgnoreCase("UNKNOWN")) {
                                        subTypeName1 = simOperatorReader.getSimNetworkType(1);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        FieldDiagnosticLog.warnWithCause("NMS:ConnectivityInfo", "Exception", e);
                    }

                    // sub_type uses subTypeName1 unless that is UNKNOWN or WIFI, in which case
                    // networkInterface is used. For example, subTypeName1 LTE gives LTE, while
                    // UNKNOWN with networkInterface HSPA gives HSPA.
                    if (subTypeName1.equalsIgnoreCase("UNKNOWN") || subTypeName1.equalsIgnoreCase("WIFI")) {
                        connectivity.put("sub_type", networkInterface);
                    } else {
                        connectivity.put("sub_type", subTypeName1);
                    }

                    connectivity.put("network_interface", networkInterface);
                    connectivity.put("network_type", Integer.toString(activeNetwork.getType()));
                }
            } else {
                // No connected network: fill in placeholder values
                connectivity.put("sim_id", "0");
                // The placeholders are sim_id 0, NA for apn, sub_type and network_interface, and
                // the cached slot 0 name as operator_name; network_type is not set in this case.
                connectivity.put("apn", "NA");
                connectivity.put("sub_type", "NA");
                connectivity.put("operator_name", simOperator1);
                connectivity.put("network_interface", "NA");
            }

            // An APN equal to www, in any letter case, gets the operator_name value appended, so
            // www with operator Acme becomes wwwAcme. This runs after every branch, but the NA
            // placeholder never matches.
            if (connectivity.get("apn") != null) {

                String apnName = Objects.requireNonNull(connectivity.get("apn")).toString();
                if (apnName.equalsIgnoreCase("www")) {  // if APN is www then make www with operator name
                    apnName = "www" + connectivity.get("operator_name");
                    connectivity.put("apn", apnName);
                }
            }
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause("NMS:ConnectivityInfo", "Exception", e);
        }
        return connectivity;
    }

    // Applicable for WIFI connection only
    public int getLinkSpeed() {
        // Link speed as WifiInfo reports it (in Mbps), or -1 when there is no WifiManager or no
        // connection info.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
        return (wifiInfo == null) ? -1 : wifiInfo.getLinkSpeed();
    }

    public int getRssi() {
        // Uses the same -1 fallback as getLinkSpeed when the manager or the connection info is
        // missing.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
        return (wifiInfo == null) ? -1 : wifiInfo.getRssi();
    }

    public String getSsid() {

        // Returns an empty string when the manager, the connection info or the SSID is missing,
        // and the literal "is hidden" when the hidden flag is set. Otherwise it returns the SSID
        // exactly as WifiInfo gives it, without the quote stripping applied to the Wi-Fi apn.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) return "";

        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo == null) return "";

        String ssid = wifiInfo.getSSID();

        if (ssid == null) return "";
        else {
            if (wifiInfo.getHiddenSSID() == true) {
                ssid = "is hidden";
                return ssid;
            } else {
                return ssid;
            }
        }
    }

    public boolean isDataConnected(Context context) {

        // Checks the network found for TYPE_WIFI. It is true only when that network is fully
        // connected, so a network still connecting gives false, unlike the isConnectedOrConnecting
        // test in getConnectivityInfo.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkDetails activeNetwork = simInfoProvider.lookupByType(cm, ConnectivityManager.TYPE_WIFI);
        return (activeNetwork != null) ? activeNetwork.isConnected() : false;
    }

    public boolean isWifiEnabled() {
        int wifiState = getWifiState();
        // ENABLING counts as enabled; every other state, including UNKNOWN from a missing manager,
        // does not.
        return (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING);
    }
}
