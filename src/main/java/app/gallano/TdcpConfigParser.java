/*
 * Parses TDCP configuration JSON and stores its parts: plain params, link lists, string arrays,
 * EULA and privacy-policy links. updateOdmConfig and updateOdmConfigFromData parse a config
 * string, pass its "param" object to applyParams, which notifies a JsonEventSink of every key
 * before storing it by name or suffix, then schedule posting and restore meter state. The
 * package-private getters split a setParam object the same way for the command visitor without
 * storing anything. buildCommand goes the other way, wrapping stored EULA links in a setParam
 * command string.
 */
package app.gallano;

import android.content.Context;
import android.text.TextUtils;

import app.config.ConfigFileName;
import app.diagnostics.FieldDiagnosticLog;
import app.links.LinkJsonParser;
import app.links.LinkUtils;
import app.meter.MeterSdk;
import app.nms.RawResourceReader;
import app.tellebex.JsonEventSink;
import app.util2.AppConfig;
import app.util2.JsonArrayUtil;
import app.util2.LocaleUtils;
import app.util2.MeterParam;
import app.util2.ParamStore;
import eula.Eula;
import eula.EulaUtil;
import eula.PrivacyPolicyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TdcpConfigParser {
  private final LinkJsonParser linkFactory;
  private final ParamStore configStore;
  private final JsonArrayUtil configParams;
  private final EulaUtil linkRepository;
  private final PrivacyPolicyUtil privacyRepository;
  private final String logTag = "NMS:TdcpGetConfigJson";
  private final String notImplementedMessage = "Not Implemented";
  private final String noParamMessage = "updateOdmConfig: No 'param' elements present in config file.";
  private final String countryCodeConvertedMessage = "converted x-odm-country-code param to: ";
  private final String noSetParamMessage = "updateOdmConfig: No 'setParam' element present in config file.";
  private final String addMultiLanguageMessage = "addMultiLanguageLinks - name: ";
  private final String multiLanguageNameMessage = "getMultiLanguageLinks - name: ";
  private final String multiLanguageTotalMessage = "getMultiLanguageLinks - total params: ";
  private final String odmDataMessage = "updateOdmConfig - data: ";
  private final LinkUtils linkStore;
  private final LocaleUtils countryResolver;
  private final AppConfig keys;
  private final String thirdPartyListMessage = "updateThirdPartyList - data: ";
  private final String equalsSeparator = " = ";
  private final String getParamsMessage = "getParams - param: ";
  private final String totalParamsMessage = "updateOdmConfig - total params: ";

  public TdcpConfigParser() {
    this.keys = AppConfig.getInstance();
    this.linkFactory = LinkJsonParser.getInstance();
    this.linkStore = LinkUtils.getInstance();
    this.configStore = ParamStore.getInstance();
    this.configParams = JsonArrayUtil.getInstance();
    this.linkRepository = EulaUtil.getInstance();
    this.privacyRepository = PrivacyPolicyUtil.getInstance();
    this.countryResolver = LocaleUtils.getInstance();
  }

  /**
   * Every occurrence of this text in a read config file is replaced with the current time in
   * milliseconds.
   */
  private final String creationTimePlaceholder = "#CREATION_TIME";

  /**
   * Logs the list size and hands the list to storeLinks only when it has entries, so an empty
   * array is never stored.
   */
  private void addLinks(Context context, String name, List inputList) {
    int n = inputList.size();
    FieldDiagnosticLog.debug(logTag, addMultiLanguageMessage + name + " array size: " + n);
    if (!inputList.isEmpty()) {
      linkStore.storeLinks(context, name, inputList);
    }
  }

  public static TdcpConfigParser getInstance() {
    return instance;
  }

  private static final TdcpConfigParser instance = new TdcpConfigParser();

  /**
   * Collects EULA objects from both "eula_links" and "eulaLinks"; if both keys are present their
   * parsed lists are concatenated in key order. A null key array yields an empty list, and each
   * matching key must hold a JSON array or getJSONArray throws.
   */
  List getEulaLinks(Context context, JSONObject jobj, JSONArray jsonArray) throws JSONException {
    List outputList = new ArrayList();
    if (jsonArray == null) {
      return outputList;
    }

    int len = jsonArray.length();
    FieldDiagnosticLog.debug(logTag, totalParamsMessage + len);

    for (int i = 0; i < len; ++i) {
      String name = jsonArray.getString(i);
      if (name.compareTo("eula_links") == 0 ||
          name.compareTo("eulaLinks") == 0) {
        JSONArray jarray = jobj.getJSONArray(name);
        List list = linkRepository.parseEulas(context, jarray);
        outputList.addAll(list);
      }
    }

    return outputList;
  }

  // Reads one of the raw config files and stamps it with the current time
  public String readConfigFile(Context context, int maxLines) {
    String configFile = null;
    try {
      RawResourceReader reader = RawResourceReader.getInstance();
      // A maxLines of exactly 1 selects the JSON config resource; any other value, including 0,
      // selects the other one.
      if (maxLines == 1) {
        configFile = reader.readRawResource(context, ConfigFileName.jsonConfigFileName);
      } else {
        configFile = reader.readRawResource(context, ConfigFileName.filePostfix);
      }
      long time = System.currentTimeMillis();
      // If the read returned null this call throws, and the catch below leaves the method
      // returning null, as it does for any read failure.
      configFile = configFile.replace(creationTimePlaceholder, Long.toString(time));
    } catch (Exception e) {
      FieldDiagnosticLog.logException(logTag, "Exception", e);
    }

    return configFile;
  }

  /**
   * Reads the value as a string and parses that text, so a field holding JSON array text is
   * accepted; each element is handed to linkFactory as its JSON text.
   */
  public List parseLinkArray(JSONObject jobj, String name) throws JSONException {
    JSONArray jarray = new JSONArray(jobj.getString(name));
    int len = jarray.length();
    FieldDiagnosticLog.debug(logTag, multiLanguageNameMessage +name + " array size: " + len);
    List outputList = new ArrayList();

    for (int i = 0; i < len; ++i) {
      Object tdcpLink = linkFactory.fromJson(jarray.get(i).toString());
      outputList.add(tdcpLink);
    }

    return outputList;
  }

  /**
   * Unlike parseLinkArray, the value must already be a JSON array, or getJSONArray throws.
   */
  public List getLinks(JSONObject jobj, String name) throws JSONException {
    JSONArray jarray = jobj.getJSONArray(name);
    int len = jarray.length();
    FieldDiagnosticLog.debug(logTag, multiLanguageNameMessage +name + " array size: " + len);
    List outputList = new ArrayList();

    for (int i = 0; i < len; ++i) {
      Object tdcpLink = linkFactory.fromJson(jarray.get(i).toString());
      outputList.add(tdcpLink);
    }

    return outputList;
  }

  /**
   * privacy_policy_links goes through parseLinkArray and any other key ending in "_links" except
   * eula_links through getLinks; "eulaLinks" does not end in "_links" and is left out. Other keys
   * are ignored, and a null key array gives an empty map.
   */
  Map getLinkMap(JSONObject jobj, JSONArray jsonArray) throws JSONException {
    Map outputMap = new HashMap();
    if (jsonArray == null) {
      return outputMap;
    }

    int len = jsonArray.length();
    FieldDiagnosticLog.debug(logTag, multiLanguageTotalMessage + len);

    for (int i = 0; i < len; ++i) {
      String name = jsonArray.getString(i);
      if (name.compareTo("privacy_policy_links") == 0) {
        List list = this.parseLinkArray(jobj, name);
        outputMap.put(name, list);
      } else if (name.endsWith("_links") &&
          (name.compareTo("eula_links") != 0)) {
        List list = this.getLinks(jobj, name);
        outputMap.put(name, list);
      }

    }

    return outputMap;
  }

  /**
   * Every key that is not a link list becomes a MeterParam of its string value, in key-array
   * order. E.g. keys id, volume and store_links give two params, id and volume; the command's own
   * "id" key is included.
   */
  List getParams(JSONObject jobj, JSONArray jsonArray) throws JSONException {
    StringBuilder sb = new StringBuilder();
    List outputList = new ArrayList();
    if (jsonArray == null) {
      return outputList;
    }

    int len = jsonArray.length();
    for (int i = 0; i < len; ++i) {
      String name = jsonArray.getString(i);
      if (!(name.endsWith("_links")) &&
          (name.compareTo("eulaLinks") != 0)) {
        String value = jobj.getString(name);
        MeterParam param = new MeterParam(name, value, -1L, -1);
        sb.delete(0, sb.length());
        sb.append(getParamsMessage);
        sb.append(name);
        sb.append(equalsSeparator);
        sb.append(value);
        FieldDiagnosticLog.debug(logTag, sb.toString());
        outputList.add(param);
      }
    }

    return outputList;
  }

  /**
   * The array is parsed from the value's string form, and the same object must carry a numeric
   * "createTime", or getLong throws; that time goes to parsePolicies with the array.
   */
  List getPrivacyPolicyLinks(JSONObject jobj, JSONArray jsonArray) throws JSONException {
    List outputList = new ArrayList();
    if (jsonArray == null) {
      return outputList;
    }

    int len = jsonArray.length();
    FieldDiagnosticLog.debug(logTag, totalParamsMessage + len);

    for (int i = 0; i < len; ++i) {
      String name = jsonArray.getString(i);
      if (name.compareTo("privacy_policy_links") == 0) {
        JSONArray jarray = new JSONArray(jobj.getString(name));
        long createTime = jobj.getLong("createTime");
        List list = privacyRepository.parsePolicies(createTime, jarray);
        outputList.addAll(list);
      }
    }

    return outputList;
  }

  /**
   * Passes reportErrors as true, so a missing "param" object is logged as an error.
   */
  public boolean updateOdmConfig(Context context, String cmdId, String xAppData, JsonEventSink visitor) {
    return updateOdmConfigFromData(context, cmdId, xAppData, true, visitor);
  }

  public boolean updateOdmConfigFromData(Context context, String cmdId, String configDataStr, boolean reportErrors, JsonEventSink visitor) {
    boolean status = true;
    try {
      FieldDiagnosticLog.debugChunked(logTag, odmDataMessage, configDataStr);
      JSONTokener jtok = new JSONTokener(configDataStr);
      // The top value must be an object; anything else causes a ClassCastException that the catch
      // logs, leaving status true and skipping the posting and state restore below.
      JSONObject jobj = (JSONObject) jtok.nextValue();
      boolean applied = true;
      if (!jobj.isNull("param")) {
        JSONObject searchParams = jobj.getJSONObject("param");
        applied = this.applyParams(context, searchParams, visitor, false);
      } else if (reportErrors) {
        FieldDiagnosticLog.error(logTag, noSetParamMessage);
      } else {
        FieldDiagnosticLog.debug(logTag, noSetParamMessage);
      }

      // Runs whether or not "param" was present, but not when parsing or applyParams threw.
      MeterSdk.schedulePosting(context, cmdId, logTag);
      MeterSdk.restoreMeterState(context);
      // applyParams returns true for an empty param object and otherwise the false passed to it
      // above; without "param" status stays true.
      status = applied;
    } catch (Exception e) {
      FieldDiagnosticLog.logException(logTag, "Exception", e);
    }

    return status;
  }

  /**
   * Keys are applied in key-array order; onJsonEvent sees every key before it is stored, and the
   * first matching rule below decides the storage. Returns true for a null or empty object and
   * posErr otherwise.
   */
  boolean applyParams(Context context, JSONObject searchParams, JsonEventSink visitor, boolean posErr) throws JSONException {
    if (searchParams != null) {
      JSONArray jsonArray = searchParams.names();
      if (jsonArray == null) {
        return true;
      }

      int len = jsonArray.length();
      FieldDiagnosticLog.debug(logTag, totalParamsMessage + len);

      for (int i = 0; i < len; ++i) {
        String name = jsonArray.getString(i);
        visitor.onJsonEvent(context, name, searchParams);
        // Matches when name equals "eula_links" or "eulaLinks"; this test comes first because
        // "eula_links" also ends in "_links".
        if (!(name.compareTo("eula_links") != 0) || !(name.compareTo("eulaLinks") != 0)) {
          List list = this.linkRepository.parseEulas(context, searchParams.getJSONArray(name));
          this.linkRepository.saveEulaLinks(context, list);
        } else if (name.endsWith("_links")) {
          List list = this.getLinks(searchParams, name);
          this.addLinks(context, name, list);
        } else if (name.endsWith("_array")) {
          List values = this.configParams.toStringList(searchParams, name);
          this.configStore.setStringList(context, name, values);
        } else if (name.compareTo("x-odm-country-code") == 0) {
          String s = this.configStore.getString(context, "x-odm-country-code");
          // An already stored country code is kept
          if (!TextUtils.isEmpty(s)) {
            continue;
          }

          String country = searchParams.getString(name);
          if (country.length() > 0) {
            // A digits-only value is taken as a calling code and mapped to a country; if the
            // mapping throws, country keeps the digits and they are stored. An empty value stores
            // nothing.
            if (TextUtils.isDigitsOnly(country)) {
              try {
                country = countryResolver.countryFromCallingCode(country);
                FieldDiagnosticLog.debug(logTag, countryCodeConvertedMessage + country);
              } catch (Exception e) {
                FieldDiagnosticLog.logException(logTag, "Exception", e);
              }
            }

            this.configStore.verifyTagValue(context, name, country);
          }
        } else {
          // Any other key is stored only when its string value is non-empty.
          String value = searchParams.getString(name);
          if (value.length() > 0) {
            this.configStore.verifyTagValue(context, name, value);
          }
        }
      }

      return posErr;
    } else {
      FieldDiagnosticLog.error(logTag, noParamMessage);
      return true;
    }
  }

  /**
   * A command list that sets the stored EULA links again, so the meter takes them as a EULA
   * update. With deEula 1 the German EULA becomes the default one.
   */
  public String buildCommand(Context context, int deEula) {
    // Produces {"tdcp":{"cmd":{"setParam":[{"id":"0","eula_links":[...]}]}}}; with no stored links
    // eula_links is an empty array, and for any deEula other than 1 the links are left as toJson
    // produced them.
    try {
      JSONArray links = new JSONArray();
      for (Eula eula : linkRepository.loadEulaLinks(context)) {
        JSONObject link = eula.toJson();
        if (deEula == 1) {
          // Sets default true for each link whose language is "de" and false for every other one,
          // including a link with a null language.
          link.put("default", "de".equals(eula.getLanguage()));
        }
        links.put(link);
      }
      JSONObject setParam = new JSONObject().put("id", "0").put("eula_links", links);
      JSONObject cmd = new JSONObject().put("setParam", new JSONArray().put(setParam));
      return new JSONObject().put("tdcp", new JSONObject().put("cmd", cmd)).toString();
    } catch (JSONException e) {
      // On a JSON error the method logs and returns null, so callers get no command string.
      FieldDiagnosticLog.logException(logTag, "Exception", e);
      return null;
    }
  }

  public boolean updateThirdPartyList(Context context, String jsonData) {
    boolean status = true;
    FieldDiagnosticLog.debug(logTag, thirdPartyListMessage+ jsonData);

    try {
      throw new Exception(notImplementedMessage);
    } catch (Exception e) {
      FieldDiagnosticLog.logException(logTag, "Exception", e);
      return status;
    }
  }
}
