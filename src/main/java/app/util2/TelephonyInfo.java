/*
 * Exposes telephony readings for the device through one shared instance: call state, signal
 * strength in dBm, network and phone type codes with readable labels, operator strings and GSM or
 * CDMA cell identifiers. Most getters go through getTelephonyManager, which on first use looks up
 * the system telephony service and registers a TelephonyStateListener for signal strength and call
 * state changes. That listener writes into the callState and signalStrength fields, and
 * getCallState and getSignalStrength only return those fields, so they report the initial values
 * until the platform delivers a callback. The cell location getters catch exceptions and return -1
 * when the location is missing or belongs to the other network kind.
 */
package app.util2;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import app.diagnostics.FieldDiagnosticLog;

public class TelephonyInfo {
    /**
     * Created eagerly when the class loads; getInstance returns this object, so the listener
     * registration and the cached readings are shared by all callers.
     */
    private static final TelephonyInfo instance = new TelephonyInfo();
    private final AppConfig2 defaults = AppConfig2.getInstance();
    private final ClientIdentity digits = ClientIdentity.getInstance();
    private final String gsmLabel = "GSM";
    private final String cdmaLabel = "CDMA";
    private final String unknownLabel = "UNKNOWN";
    private final String gprsLabel = "GPRS";
    private final String rtt1xLabel = "1xRTT";
    private final String ehrpdLabel = "EHRPD";
    private final String evdo0Label = "EVDO_0";
    private final String evdoALabel = "EVDO_A";
    private final String evdoBLabel = "EVDO_B";
    private final String hsdpaLabel = "HSDPA";
    private final String hspaLabel = "HSPA";
    private final String hspapLabel = "HSPAP";
    private final String hsupaLabel = "HSUPA";
    private final String idenLabel = "IDEN";
    private final String lteLabel = "LTE";
    private final String umtsLabel = "UMTS";
    private final String offHookLabel = "OffHook";
    private final String ringingLabel = "Ringing";
    private final String idleLabel = "Idle";
    private final String roamingLogPrefix = "getRoaming: ";
    public final int invalidValue = -1;
    public final int gsmPhoneType = 1;
    public final int callStateIdle = 0;
    private final Object lock = new Object();
    private TelephonyManager telephonyManager = null;
    /**
     * Last dBm value written by the listener; stays -1 until the first signal-strength callback,
     * and is set back to -1 for an out-of-range GSM reading.
     */
    protected int signalStrength = -1;
    /**
     * Last call state written by the listener; 0 (idle) until the first call-state callback
     * arrives.
     */
    protected int callState = 0;
    private TelephonyStateListener stateListener = null;
    private int cachedValue = -1;

    private TelephonyInfo() {
    }

    public static TelephonyInfo getInstance() {
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls look up the service and register the listener
     * only once; the listener is registered only when the service exists, and if the lookup
     * returns null the next call tries again.
     */
    private synchronized TelephonyManager getTelephonyManager(Context ctx) {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                stateListener = new TelephonyStateListener();
                int flags = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                        | PhoneStateListener.LISTEN_CALL_STATE;
                telephonyManager.listen(stateListener, flags);
            }
        }
        return telephonyManager;
    }


    public int getCdmaBaseStationId(final Context context) {
        try {
            final TelephonyManager tm = getTelephonyManager(context);
            if (tm == null) return -1;
            // On a GSM phone this cast throws ClassCastException, and a null location makes the
            // next line throw; both end in the catch block and give -1.
            final CdmaCellLocation cellLoc = (CdmaCellLocation) tm.getCellLocation();
            return cellLoc.getBaseStationId();
        } catch (Exception e) {

        }

        return -1;
    }


    public int getCallState(final Context context) {

        // makes sure the state listener is registered
        getTelephonyManager(context);

        return callState;
    }

    /**
     * Codes 0, 1 and 2 are the platform's idle, ringing and off-hook call states; any other value
     * is also reported as Idle.
     */
    public String getCallStateName(final Context context) {
        switch (getCallState(context)) {
            case 0:
                return "Idle";
            case 1:
                return "Ringing";
            case 2:
                return "OffHook";
            default:
                return "Idle";
        }
    }

    public int getGsmCellId(final Context context) {
        try {
            final TelephonyManager tm = getTelephonyManager(context);

            // A null manager or a null location falls through to -1; on a CDMA phone the cast
            // throws and the catch block also leads to -1.
            final GsmCellLocation cellLoc = tm == null ? null :  (GsmCellLocation) tm.getCellLocation();

            if (cellLoc != null) {
                return cellLoc.getCid();
            }
        } catch (Exception e) {

        }

        return -1;
    }

    public String getNetworkOperator(final Context context) {
        final TelephonyManager tm = getTelephonyManager(context);
        if (tm == null) return "";
        return tm.getNetworkOperator();
    }

    public String getNetworkOperatorName(final Context context) {
        String strNetworkOperationName = null;
        try {
            // Fetches the service directly instead of through getTelephonyManager, so calling only
            // this method registers no listener.
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                int gsm = tm.getPhoneType();
                if (gsm == gsmPhoneType) {
                    strNetworkOperationName = tm.getNetworkOperatorName();
                } else if (gsm == 2) {
                    strNetworkOperationName = tm.getNetworkOperatorName();
                    if (strNetworkOperationName == null || strNetworkOperationName.length() <= 0)
                        strNetworkOperationName = cdmaLabel;
                }
            }
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause("NMS:TelephonyStatus", "Exception", e);
        }
        return strNetworkOperationName;
    }

    public int getNetworkType(final Context context) {

        final TelephonyManager tm = getTelephonyManager(context);
        // Without a manager 0 is returned, which getNetworkTypeName maps to UNKNOWN.
        if (tm == null)
            return 0;
        return tm.getNetworkType();
    }


    /**
     * @param context
     * @return the name of the current network type, or UNKNOWN
     */
    public String getNetworkTypeName(final Context context) {

        switch (getNetworkType(context)) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return rtt1xLabel;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return cdmaLabel;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return ehrpdLabel;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return evdo0Label;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return evdoALabel;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return evdoBLabel;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return gprsLabel;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return hsdpaLabel;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return hspaLabel;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return hspapLabel;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return hsupaLabel;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return idenLabel;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return lteLabel;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return umtsLabel;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return unknownLabel;
        }
    }


    public int getCdmaNetworkId(final Context context) {
        try {
            final TelephonyManager tm = getTelephonyManager(context);
            if (tm == null) return -1;
            // Same pattern as getCdmaBaseStationId: a failed cast or a null location ends in the
            // catch block and returns -1.
            final CdmaCellLocation cellLoc = (CdmaCellLocation) tm.getCellLocation();
            return cellLoc.getNetworkId();
        } catch (Exception e) {

        }
        return -1;
    }



    public int getPhoneType(final Context context) {
        final TelephonyManager tm = getTelephonyManager(context);
        // 0 means there is no manager; getPhoneTypeName maps it, like any code other than 1 or 2,
        // to UNKNOWN.
        if (tm == null) return 0;
        return tm.getPhoneType();
    }


    public String getPhoneTypeName(final Context context) {
        switch (getPhoneType(context)) {
            case gsmPhoneType:
                return gsmLabel;
            case 2:
                return cdmaLabel;
            default:
                return unknownLabel;
        }
    }


    /**
     * @param context
     * @return the last signal strength in dBm reported by the listener, or -1
     */
    public int getSignalStrength(final Context context) {

        // makes sure the state listener is registered
        getTelephonyManager(context);
        return signalStrength;
    }


    public int getCdmaSystemId(final Context context) {
        try {
            final TelephonyManager tm = getTelephonyManager(context);
            if (tm == null) return -1;
            final CdmaCellLocation cellLoc = (CdmaCellLocation) tm.getCellLocation();
            return cellLoc.getSystemId();
        } catch (Exception e) {

        }
        return -1;
    }



    public class TelephonyStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only the state code is stored; the incoming number is not kept.
            callState = state;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrengths) {
            if (signalStrengths.isGsm()) {
                final int gsmStrength = signalStrengths.getGsmSignalStrength();
                // GSM strength is an ASU value from 0 to 31, converted as -113 + 2 × ASU, so 10
                // gives -93 dBm and 31 gives -51 dBm; any other value, such as 99, becomes -1.
                if (gsmStrength >= 0 && gsmStrength <= 31) {
                    signalStrength = (-113) + 2 * gsmStrength;
                } else {
                    signalStrength = -1;
                }
            } else {
                // For CDMA the smaller, weaker reading of the CDMA and EVDO dBm values is kept:
                // -90 and -100 give -100.
                if (signalStrengths.getCdmaDbm() < signalStrengths.getEvdoDbm()) {
                    signalStrength = signalStrengths.getCdmaDbm();
                } else {
                    signalStrength = signalStrengths.getEvdoDbm();
                }
            }

        }
    }

}
