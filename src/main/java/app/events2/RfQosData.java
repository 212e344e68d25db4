/*
 * Radio signal sample holding strength readings, cell and network identifiers, and operator and
 * phone types. toJson serializes it into a new JSON object on each call, stamped with the time of
 * serialization.
 */
package app.events2;

import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.AppConfig2;

public class RfQosData extends DataObject {
    private final ParamsHelper signalDefaults = ParamsHelper.getInstance();
    private final AppConfig2 constants = AppConfig2.getInstance();
    public Integer rssi, c2i, ecio;
    public String lac, roaming;
    public String networkType;
    public String phoneType;
    public int cellId, sid, nid;
    public Integer mnc, mcc;
    public String networkOperatorName;

    public RfQosData() {

        // c2i and ecio start at ParamsHelper's unset value and rssi at -1. cellId, sid and nid
        // start at 0, and mcc, mnc, roaming and networkOperatorName start null.
        c2i = ecio = signalDefaults.unsetSignalValue;
        lac = "";
        networkType = "UNKNOWN";
        phoneType = "UNKNOWN";
        rssi = -1;
    }

    /**
     * Metric.Property.Value = rssi, c2i, ecio, snr, drc, error_rate, quality, cell_id ,pn,channel sid, nid, mcc, mnc, lac,roaming
     *
     * @return Metric in Json Object
     */
    public final JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();

        try {
            // device_time is taken when toJson runs, not when the values were measured.
            jsonObject.put("device_time", System.currentTimeMillis());
            jsonObject.put("rssi", rssi);
            jsonObject.put("c2i", c2i);
            jsonObject.put("ecio", ecio);
            jsonObject.put("snr", "");
            jsonObject.put("drc", "");
            jsonObject.put("error_rate", "");
            jsonObject.put("quality", "");

            // cell_id, sid and nid are left out only when negative, so their default of 0 is
            // written.
            if (cellId >= 0) {
                jsonObject.put("cell_id", cellId);
            }

            jsonObject.put("sector_pn", "");
            jsonObject.put("channel", "");

            if (sid >= 0) {
                jsonObject.put("sid", sid);
            }

            if (nid >= 0) {
                jsonObject.put("nid", nid);
            }

            // org.json removes a key whose value is null, so mcc, mnc, roaming and
            // network_operator_name are absent until they are set.
            jsonObject.put("mcc", mcc);
            jsonObject.put("mnc", mnc);
            jsonObject.put("lac", lac);
            jsonObject.put("roaming", roaming);
            jsonObject.put("network_operator_name", networkOperatorName);
            jsonObject.put("network_type", networkType);
            jsonObject.put("phone_type", phoneType);
        } catch (JSONException e) {
            // On a JSONException the object built so far is still returned.
            FieldDiagnosticLog.errorWithCause("NMS:DataObjectRfQos", "Error converting data to JSON ", e);
        }

        return jsonObject;
    }
}
