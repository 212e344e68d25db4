package app.gallano;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import app.diagnostics.FieldDiagnosticLog;
import app.login.EmailError;
import app.nms.PanelistValidationUtil;
import app.tellebex.JsonEventSink;
import app.util2.AppConfig;
import app.util2.LocaleUtils;
import app.util2.ParamStore;
import app.util2.Separators;
import devices.DeviceItem;
import eula.Eula;
import eula.EulaDocument;
import eula.EulaUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the body of a TDCP init acknowledgement into ParseState fields, device items and EULA page
 * links. Scalar keys it does not consume as arrays or links are also handed to the ParamStore.
 */
public class TdcpInitResponseParser {

    private static final TdcpInitResponseParser instance = new TdcpInitResponseParser();

    private final String logTag = "NMS:TdcpSendInitJson";
    private final String separator = ": ";
    private final String devicesLogPrefix            = "processAckNames - json: ";
    private final String ackTotalLogPrefix           = "processAckNames - total params: ";
    private final String deviceTotalLogPrefix        = "processAckNames - device total: ";
    private final String noParamsMessage             = "processAckNames - no params";
    private final String eulaTotalLogPrefix          = "processAckNames - eula links total: ";
    private final String cmdLogPrefix                = "processAckNames - cmd: ";
    private final String setParamLogPrefix           = "processSetParamNames - json: ";
    private final String addNameLogPrefix            = "processDeviceResponse - add name: ";
    private final String plvLogMessage               = "processPlvResponse";
    private final String eulaErrorMessage            = "Unable to get Eula data - Check Eula server";
    private final String deviceLinkLogPrefix         = "Got devicelink: ";
    private final String eulaResponseLogPrefix       = "processEulaResponse ";

    // Singletons.
    private final CertName plvClient      = CertName.getInstance();
    private final TdcpConfigParser tdcpSender    = TdcpConfigParser.getInstance();
    private final PanelistValidationUtil settingsStore = PanelistValidationUtil.getInstance();
    private final AppConfig keyNames      = AppConfig.getInstance();
    private final ParamStore paramStore   = ParamStore.getInstance();
    private final EulaUtil eulaManager  = EulaUtil.getInstance();
    private final Separators appInfo       = Separators.getInstance();

    /**
     * Constructor
     */
    public TdcpInitResponseParser()
    {
    }

    /**
     * Returns an instance of this class
     * @return the singleton instance
     */
    public static TdcpInitResponseParser getInstance()
    {
        return instance;
    }

    private void parseDevices(JSONArray devices, ParseState parseState, StringBuilder log) throws JSONException
    {
        int total = devices.length();

        for (int deviceIndex = 0; deviceIndex < total; deviceIndex++)
        {
            JSONObject deviceObject = devices.getJSONObject(deviceIndex);
            parseDevice(deviceObject, parseState, log);
        }
    }

    /**
     * "name" and "mobileid" are required. getString throws JSONException if either is missing,
     * which stops parseAck for the whole body. The mobile id is recorded in parseState.mobileIds
     * as well as on the device item.
     */
    private void parseDevice(JSONObject deviceObject, ParseState parseState, StringBuilder log) throws JSONException
    {
        DeviceItem device = new DeviceItem();

        String name      = deviceObject.getString("name");
        String mobileId   = deviceObject.getString("mobileid");

        parseState.mobileIds.add(mobileId);
        device.name       = name;
        device.mobileId   = mobileId;

        String deviceLink = null;
        if (deviceObject.has("devicelink"))
        {
            deviceLink = deviceObject.getString("devicelink");
            parseState.deviceLinks.add(deviceLink);
            device.deviceLink = deviceLink;
        }

        String metered = null;
        // Boolean.parseBoolean gives true only for "true" in any letter case. Any other text
        // leaves metered false, and an absent key leaves the device default.
        if (deviceObject.has("metered"))
        {
            metered = deviceObject.getString("metered");
            device.metered = Boolean.parseBoolean(metered);
        }

        // The builder is shared across entries, so it is cleared first. A missing devicelink or
        // metered value is logged as "null".
        log.delete(0, log.length());
        log.append(addNameLogPrefix).append(name).append(appInfo._space);
        log.append("mobileid").append(separator).append(mobileId).append(appInfo._space);
        log.append("devicelink").append(separator).append(deviceLink).append(appInfo._space);
        log.append("metered").append(separator).append(metered);
        FieldDiagnosticLog.debug(logTag, log.toString());

        parseState.devices.add(device);
    }

    private void parseEulaLinks(Context context, JSONArray links, EulaDocument doc, StringBuilder log) throws JSONException
    {
        int totalTag = links.length();

        boolean defLinkSet = false;
        boolean tagFound   = false;
        for (int tagIndex = 0; tagIndex < totalTag; tagIndex++)
        {
            JSONObject jsonTag = links.getJSONObject(tagIndex);

            // An empty JSON object has no names. Such an entry is skipped with a warning and does
            // not count as a found tag.
            if (jsonTag.names() != null)
            {
                tagFound = true;
                int storedBefore = doc.pageUrls.size();
                processEulaLink(context, jsonTag, doc, log);
                if (doc.pageUrls.size() > storedBefore && doc.pageUrls.get(storedBefore).isDefault())
                {
                    defLinkSet = true;
                }
            }
            else
            {
                FieldDiagnosticLog.warn(logTag, noParamsMessage);
            }
        }

        // If no stored link is marked default, the first stored link becomes the default and its
        // version sets the document language.
        if (tagFound)
        {
            if (!defLinkSet && !doc.pageUrls.isEmpty())
            {
                doc.pageUrls.get(0).setDefault(true);
                doc.language = doc.pageUrls.get(0).getVersion();
            }
        }
        else
        {
            FieldDiagnosticLog.warn(logTag, noParamsMessage);
        }
    }

    private void processEulaLink(Context context, JSONObject jsonTag, EulaDocument doc, StringBuilder log)
    {
        Eula eulaLink = Eula.fromJson(jsonTag);

        // Check what kind of Eula document we have
        Boolean multiFlag = eulaManager.checkMultipage(context, eulaLink.getLink());

        // A null result is treated as the EULA server being unreachable. The document is flagged
        // multipage and this link is not stored.
        if (multiFlag == null)
        {
            FieldDiagnosticLog.error(logTag, eulaErrorMessage);
            doc.multipage = true;
        }
        else
        {
            eulaLink.setMultipage(multiFlag);

            log.delete(0, log.length());
            log.append(eulaResponseLogPrefix).append(eulaLink.toJson());
            FieldDiagnosticLog.debug(logTag, log.toString());

            // A default link sets the document language when it is stored. A later default link
            // overwrites the language set by an earlier one.
            if (eulaLink.isDefault())
            {
                doc.language = eulaLink.getVersion();
            }
            doc.pageUrls.add(eulaLink);
        }
    }

    /**
     * Processes the response from the server and store those values
     * that are in the set.
     * @param context is a Context provided by the caller
     * @param jsonBody is the body of a TDCP command
     */
    void parseAck(Context context, JSONObject jsonBody, ParseState parseState) throws Exception
    {
        FieldDiagnosticLog.debug(logTag, devicesLogPrefix + jsonBody);

        // Get the JSON-Name collection
        JSONArray names = jsonBody.names();

        // An empty body has no names, so nothing is stored and no keys reach the ParamStore.
        if (names == null)
        {
            return;
        }

        int total = names.length();
        FieldDiagnosticLog.debug(logTag, ackTotalLogPrefix + total);

        StringBuilder log = new StringBuilder();

        // Key matching is exact and case-sensitive. "cmd", "devices", both EULA spellings and
        // "devicelink" are consumed here and never passed to verifyTagValue.
        for (int index = 0; index < total; index++)
        {
            String key = names.getString(index);
            if (key.compareTo("cmd") == 0)
            {
                FieldDiagnosticLog.debug(logTag, cmdLogPrefix + jsonBody.getString(key));
                continue;
            }

            if (key.compareTo("devices") == 0)
            {
                log.delete(0, log.length());
                JSONArray jsonTag = jsonBody.getJSONArray(key);
                FieldDiagnosticLog.debug(logTag, deviceTotalLogPrefix + jsonTag.length());

                if (jsonTag.length() > 0)
                {
                    parseDevices(jsonTag, parseState, log);
                }
                else
                {
                    // A fresh Exception is passed only to record a stack trace with the error. An
                    // empty array stores nothing.
                    FieldDiagnosticLog.errorWithCause(logTag, noParamsMessage, new Exception());
                }
                continue;
            }

            // Do EULA links.
            if ((key.compareTo("eula_links") == 0) || (key.compareTo("eulaLinks") == 0))
            {
                log.delete(0, log.length());
                JSONArray jsonTag = jsonBody.getJSONArray(key);
                FieldDiagnosticLog.debug(logTag, eulaTotalLogPrefix + jsonTag.length());

                if (jsonTag.length() > 0)
                {
                    parseEulaLinks(context, jsonTag, parseState.eulaDocument, log);
                }
                else
                {
                    FieldDiagnosticLog.errorWithCause(logTag, noParamsMessage, new Exception());
                }
                continue;
            }


            if (key.compareTo("devicelink") == 0)
            {
                String devLink = jsonBody.getString("devicelink");
                parseState.deviceLinks.add(devLink);
                FieldDiagnosticLog.debug(logTag, deviceLinkLogPrefix + devLink);
                continue;
            }

            // Get the value based on the Key
            String value = jsonBody.getString(key);

            // Both "countryid" and the calling-code key write countryId, so whichever comes later
            // in the name order wins.
            if (key.compareTo("panelistid") == 0)
            {
                parseState.panelistId = value;
            }
            else if (key.compareTo("countryid") == 0)
            {
                parseState.countryId = value;
            }
            else if (key.compareTo(settingsStore.countryCodeKey) == 0)
            {
                // This key carries a calling code, which is converted to a country before it is
                // stored.
                parseState.countryId = LocaleUtils.getInstance().countryFromCallingCode(value);
            }
            else if (key.compareTo(settingsStore.mobileIdKey) == 0)
            {
                parseState.mobileIds.add(value);
            }
            else if (key.compareTo("household_id") == 0)
            {
                parseState.householdId = value;
            }

            // Every remaining scalar key is passed on, including the ones just copied into
            // ParseState.
            paramStore.verifyTagValue(context, key, value);
        }
    }

    /**
     * Parses an init reply and sends its handler the ACK_INIT_MSG with the reply's ids, devices and
     * EULA links in the bundle. A body that is not a JSON object is not handled: false, nothing
     * sent.
     */
    public boolean sendReport(Context context, ReportRecord record, String body)
    {
        ParseState parseState = new ParseState();
        JSONObject jsonBody;
        try
        {
            jsonBody = new JSONObject(body);
            parseAck(context, jsonBody, parseState);
        }
        catch (Exception e)
        {
            FieldDiagnosticLog.errorWithCause(logTag, "sendReport", e);
            return false;
        }

        Bundle bundle = new Bundle();
        bundle.putString("username", record.userName);
        bundle.putString("password", record.password);
        bundle.putString("selected_mobile_id", record.mobileId);
        bundle.putString("panelistid", parseState.panelistId != null ? parseState.panelistId : record.panelistId);
        bundle.putStringArrayList("mobileid", parseState.mobileIds);
        bundle.putParcelableArrayList("devices", parseState.devices);
        bundle.putStringArrayList("devicelink", parseState.deviceLinks);
        bundle.putString("devicelabel", jsonBody.optString("devicelabel", null));
        bundle.putString("countryid", parseState.countryId);
        bundle.putString("version", parseState.eulaDocument.language);
        bundle.putParcelableArrayList("eula_links", parseState.eulaDocument.pageUrls);
        bundle.putBoolean("unable_to_download_eula", parseState.eulaDocument.multipage);
        record.handler.sendMessage(Message.obtain(record.handler, EmailError.ACK_INIT_MSG.getCode(), record.responseTime, record.responseCode, bundle));
        return true;
    }

    /**
     * Processes the PLV response from the server.
     * @param context is a Context provided by the caller
     * @param jsonPlv is the body of a TDCP command
     */
    public boolean processPlvResponse(Context context, CommandResponseVisitor callBack, String jsonPlv)
    {
        FieldDiagnosticLog.debug(logTag, plvLogMessage);
        // Do server response verification
        boolean result = plvClient.verify(context, callBack, jsonPlv, true);
        return result;
    }

    /**
     * Processes the names/values found in the "setParams" command.
     * @param context is a Context provided by the caller
     * @param jsonBody is the body of a TDCP command
     */
    void processSetParams(Context context, JSONObject jsonBody) throws JSONException
    {
        FieldDiagnosticLog.debug(logTag, setParamLogPrefix + jsonBody);

        JsonEventSink eventSink = JsonEventSink.getInstance();
        // The whole body is forwarded, including any "cmd" key. Parsing and storage are left to
        // applyParams.
        tdcpSender.applyParams(context, jsonBody, eventSink, false);
    }
}
