/*
 * Stores configuration parameters in the private "params" preference file, encrypting each key and
 * each value through EncryptUtils, and tells registered StateCallback listeners when a single
 * value changes. Typed setters check or parse their input and pass it to updateValue or
 * deleteValue. Those write through writeRawValue or removeKey and then call notifyChanged or
 * notifyError. Typed getters all read through getDecryptedString and parse the decrypted text.
 * String lists and sets are stored as sets of separately encrypted strings and do not notify
 * listeners. verifyTagValue picks the setter from the type SchemaParser reports for the key, and
 * the boolean setters return false when they reach their store or delete step and true otherwise.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.diagnostics.FieldDiagnosticLog;
import schema.SchemaParser;
import schema.SimpleType;
import schema.SimpleTypeRegistry;

public class ParamStore {

    private static ParamStore instance = null;

    /**
     * Tag for debug logs; the error logs pass the same text as a literal.
     */
    private final String tag = "NMS:MeterSdkParams";

    private final AppConfig2 defaults = AppConfig2.getInstance();
    private final Separators separators = Separators.getInstance();
    private final SchemaParser keyTypes = SchemaParser.getInstance();

    /**
     * Holds the registered StateCallback objects in registration order, which is the order the
     * notify methods call them; it is not synchronized.
     */
    private final ArrayList listeners = new ArrayList();
    /**
     * Used only by setStringValueChecked.
     */
    private final ClientIdentity literals = ClientIdentity.getInstance();

    private final String missingPrefMessage = "preference unavailable with name: ";
    private final String onErrorTag = "onError";
    private final String duplicateListenerMessage = "registerOnParamChangeListener - removing old duplicate with name: ";

    private final String verifyTagPrefix = "verifyTagValue - name=";
    private final String verifyTagWithNamesPrefix = "verifyTagValueWithNames - name=";
    private final String valueSeparator = ", value=";
    private final String typeSeparator = ", type=";
    private final String setPrefix = "setParamValues - ";
    private final String deletePrefix = "delete - key: ";
    private final String updatePrefix = "update - key: ";
    private final String valueLabel = " value: ";

    /**
     * Names the preference file every value method here uses; several methods repeat it as the
     * literal "params", so both must change together.
     */
    public final String prefsName = "params";
    /**
     * These markers, with the two below, are what getAllAsJson writes in place of a key or value
     * it cannot read or decrypt, so one bad entry does not stop the export.
     */
    private final String wrongKeyMarker = "!WRONG KEY!";
    private final String nullValueMarker = "!null value!";
    private final String valueEncryptFailMarker = "!VALUE ENCRYPTION FAIL!";
    private final String nonStringValueMarker = "Non-string value:";
    private final String keyEncryptFailMarker = "!KEY ENCRYPTION FAIL!";

    /**
     * The constructor is public, so other instances can exist beside the one from getInstance;
     * each has its own listener list while all share the same preference file.
     */
    public ParamStore() {
    }

    /**
     * Creates the shared instance on first use, checking again inside the class lock so two
     * threads racing on first use end with one instance.
     */
    public static ParamStore getInstance() {
        if (instance == null) {
            synchronized (ParamStore.class) {
                if (instance == null) {
                    instance = new ParamStore();
                }
            }
        }
        return instance;
    }

    /**
     * Encrypts the key with the key flag set and the value with it clear, then puts or removes the
     * entry and commits. Returns false once committed, and true when the preference file or key is
     * null or the key cannot be encrypted; exceptions are logged and rethrown. getRawValue finds
     * entries by encrypting the name again, so key encryption must give the same output for the
     * same name.
     */
    private boolean putEncryptedValue(final Context context, final String prefName, final String key, final String value) {
        final SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        boolean encryptedValue;
        if (prefs != null && key != null) {
            encryptedValue = true;
            try {
                final SharedPreferences.Editor edit = prefs.edit();
                final String encryptedKey = EncryptUtils.encrypt(context, key, true);
                if (encryptedKey != null) {
                    // A null value removes the entry instead of storing it, so it reads back as
                    // absent.
                    if (value != null && value != "" && value != " ") {
                        edit.putString(encryptedKey, EncryptUtils.encrypt(context, value, false));
                    } else {
                        edit.remove(encryptedKey);
                    }
                    // commit finishes the disk write before returning.
                    edit.commit();
                    return false;
                }
            } catch (Exception e) {
                FieldDiagnosticLog.error("NMS:MeterSdkParams", "Exception", e);
                throw e;
            }
        } else {
            encryptedValue = true;
        }
        return encryptedValue;
    }

    /**
     * Looks up the stored ciphertext by encrypting the plain name the same way putEncryptedValue
     * did; returns null for a null name, a key that cannot be encrypted, or an absent entry.
     */
    private String getRawValue(final Context context, final SharedPreferences preferences, final String name) {
        String rawValue = null;
        if (name != null) {
            final String key = EncryptUtils.encrypt(context, name, true);
            if (key != null) {
                rawValue = preferences.getString(key, null);
            }
        }
        return rawValue;
    }

    /**
     * Returns the decrypted value, or null when the entry is missing or any step throws;
     * exceptions are logged, not rethrown, so callers cannot tell a failure from absence.
     */
    private String getDecryptedValue(final Context context, final String prefName, final String name) {
        String value = null;
        final SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (prefs != null) {
            try {
                final String raw = this.getRawValue(context, prefs, name);
                if (raw != null) {
                    value = EncryptUtils.decrypt(context, raw, false);
                }
            } catch (Exception e) {
                FieldDiagnosticLog.error("NMS:MeterSdkParams", "Exception", e);
            }
        }
        return value;
    }

    /**
     * Maps putEncryptedValue to a status: 1 whenever it returns, whatever its boolean, and -1 when
     * it throws. updateValue treats 1 as success and -1 as an error.
     */
    public long writeRawValue(Context context, String prefsName, String key, String value) {
        int result = -1;
        try {
            putEncryptedValue(context, prefsName, key, value);
            result = 1;
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    /**
     * Null, empty or single-space values, compared with equals, delete the key; anything else is
     * stored through updateValue. Returns false once either step runs, and true for a null key or
     * a caught exception.
     */
    public boolean setStringValue(Context context, String key, String value) {
        boolean result = true;
        if (key != null) {
            try {
                if (value == null || value.equals("") || value.equals(" ")) {
                    this.deleteValue(context, key);
                } else {
                    this.updateValue(context, key, value);
                }
                result = false;
            } catch (Exception e) {
                FieldDiagnosticLog.error("NMS:MeterSdkParams", "Exception", e);
            }
        }
        return result;
    }

    /**
     * Stores the text "true" or "false", which getBooleanOrDefault reads back.
     */
    public boolean setBooleanValue(Context context, String key, boolean value) {
        return value ? this.setStringValueChecked(context, key, "true")
                : this.setStringValueChecked(context, key, "false");
    }

    /**
     * Uses the full int range, so the bounds check always passes here.
     */
    public boolean setIntValue(Context context, String key, int value) {
        return this.setIntStringInRange(context, key, String.valueOf(value), Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public boolean setIntInRange(Context context, String key, int value, int min, int max) {
        return this.setIntStringInRange(context, key, String.valueOf(value), min, max);
    }

    /**
     * Parses the text, stores its decimal form and returns false when min <= value <= max; null or
     * empty text deletes the key and also returns false. Out-of-range or unparsable text stores
     * nothing and returns true. For example, with min 0 and max 100, "007" is stored as "7", "150"
     * is rejected, and "abc" logs a NumberFormatException.
     */
    public boolean setIntStringInRange(Context context, String key, String stringValue, int min, int max) {
        boolean result = true;
        if (key != null) {
            try {
                if (stringValue == null || stringValue == "" || stringValue == " "
                        || stringValue.isEmpty()) {
                    this.deleteValue(context, key);
                    result = false;
                } else {
                    final int value = Integer.parseInt(stringValue);
                    if (value >= min && value <= max) {
                        this.updateValue(context, key, String.valueOf(value));
                        result = false;
                    }
                }
            } catch (Exception e) {
                FieldDiagnosticLog.error("NMS:MeterSdkParams", "Exception", e);
            }
        }
        return result;
    }

    public boolean setLongValue(Context context, String key, long value) {
        return this.setLongStringInRange(context, key, String.valueOf(value), Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public boolean setLongInRange(Context context, String key, long value, long min, long max) {
        return this.setLongStringInRange(context, key, String.valueOf(value), min, max);
    }

    /**
     * Long counterpart of setIntStringInRange with the same return rules; for example "-5" with
     * range 0 to 10 returns true and leaves any stored value unchanged.
     */
    public boolean setLongStringInRange(Context context, String key, String stringValue, long min, long max) {
        boolean result = true;
        if (key != null) {
            try {
                if (stringValue == null || stringValue == "" || stringValue == " "
                        || stringValue.isEmpty()) {
                    this.deleteValue(context, key);
                    result = false;
                } else {
                    final long value = Long.parseLong(stringValue);
                    if (value >= min && value <= max) {
                        this.updateValue(context, key, String.valueOf(value));
                        result = false;
                    }
                }
            } catch (Exception e) {
                FieldDiagnosticLog.error("NMS:MeterSdkParams", "Exception", e);
            }
        }
        return result;
    }

    /**
     * Same flow as setStringValue: null or empty deletes, anything else is stored as given, and
     * false is returned once that step runs.
     */
    public boolean setStringValueChecked(Context context, String key, String value) {
        boolean result = true;
        if (key != null) {
            try {
                if (value == null || value == "" || value == " "
                        || value.isEmpty()) {
                    this.deleteValue(context, key);
                } else {
                    if (this.literals.isBooleanLiteral(value)) {
                        // the check's result is not used
                    }
                    this.updateValue(context, key, value);
                }
                result = false;
            } catch (Exception e) {
                FieldDiagnosticLog.error("NMS:MeterSdkParams", "Exception", e);
            }
        }
        return result;
    }

    /**
     * Encrypts each element separately and stores the results as a string set under the encrypted
     * key. Because a HashSet is used, the list order is not kept, entries whose encrypted forms
     * are equal are stored once, and getStringList returns them in set order. The log line joins
     * the elements with a trailing comma, e.g. "a,b,". Exceptions, including one from a null list,
     * are logged and rethrown.
     */
    public boolean setStringList(Context context, String key, List newValue) {
        final SharedPreferences prefs = context.getSharedPreferences("params", Context.MODE_PRIVATE);
        boolean result = true;
        if (prefs != null && key != null) {
            try {
                final String name = EncryptUtils.encrypt(context, key, true);
                if (name != null) {
                    final SharedPreferences.Editor edit = prefs.edit();
                    final StringBuilder sb = new StringBuilder();
                    final HashSet<String> strings = new HashSet<>();
                    final int length = newValue.size();
                    final String[] arr = (String[]) newValue.toArray(new String[length]);
                    for (int i = 0; i < length; ++i) {
                        final String encrypt = EncryptUtils.encrypt(context, arr[i], false);
                        sb.append(arr[i]);
                        sb.append(",");
                        strings.add(encrypt);
                    }
                    final String value = sb.toString();
                    sb.delete(0, sb.length());
                    sb.append(setPrefix).append("update - key: ").append(key).append(" value: ").append(value);
                    FieldDiagnosticLog.debug(this.tag, sb.toString());
                    edit.putStringSet(name, strings);
                    edit.commit();
                    result = false;
                }
            } catch (Exception e) {
                FieldDiagnosticLog.error("NMS:MeterSdkParams", "Exception", e);
                throw e;
            }
        }
        return result;
    }

    /**
     * Same as setStringList but takes a Set; an empty set stores an empty string set and still
     * returns false.
     */
    public boolean setStringSet(Context context, String key, Set newValue) {
        final SharedPreferences prefs = context.getSharedPreferences("params", Context.MODE_PRIVATE);
        boolean result = true;
        if (prefs != null && key != null) {
            try {
                final String name = EncryptUtils.encrypt(context, key, true);
                if (name != null) {
                    final SharedPreferences.Editor edit = prefs.edit();
                    final StringBuilder sb = new StringBuilder();
                    final HashSet<String> strings = new HashSet<>();
                    final int length = newValue.size();
                    final String[] arr = (String[]) newValue.toArray(new String[length]);
                    for (int i = 0; i < length; ++i) {
                        final String encrypt = EncryptUtils.encrypt(context, arr[i], false);
                        sb.append(arr[i]);
                        sb.append(",");
                        strings.add(encrypt);
                    }
                    final String value = sb.toString();
                    sb.delete(0, sb.length());
                    sb.append(setPrefix).append("update - key: ").append(key).append(" value: ").append(value);
                    FieldDiagnosticLog.debug(this.tag, sb.toString());
                    edit.putStringSet(name, strings);
                    edit.commit();
                    result = false;
                }
            } catch (Exception e) {
                FieldDiagnosticLog.error("NMS:MeterSdkParams", "Exception", e);
                throw e;
            }
        }
        return result;
    }

    /**
     * When the key is "dns_vpn_meter" and the IS_APP_UPGRADE flag read through FileUtility is
     * true, the write is skipped and no listener is called. Otherwise a status of 1 from
     * writeRawValue fires notifyChanged(key), and -1 fires notifyError with the text "-1". The key
     * must be non-null; the public setters check this before calling.
     */
    public void updateValue(final Context context, final String key, final String value) {
        final boolean isAppUpgrade = FileUtility.getBooleanPref(context, "IS_APP_UPGRADE", false);
        if (key.equals("dns_vpn_meter") && isAppUpgrade) {
            FieldDiagnosticLog.debug(this.tag, "update-ignored: dns_vpn_meter " + value + " isAppUpgrade " + isAppUpgrade);
        } else {
            FieldDiagnosticLog.debug(this.tag, this.updatePrefix + key + this.valueLabel + String.valueOf(value));
            final long result = this.writeRawValue(context, this.prefsName, key, value);
            if (result >= 0L) {
                this.notifyChanged(key);
            } else if (result == -1L) {
                this.notifyError(String.valueOf(result));
            }
        }
    }

    /**
     * Returns 1 after committing the removal, whether or not the entry existed, and -1 when the
     * key cannot be encrypted or an exception is caught.
     */
    public long removeKey(final Context context, final String name, final String key) {
        long result = -1L;
        try {
            final SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            final String encrypted = EncryptUtils.encrypt(context, key, true);
            if (encrypted != null) {
                editor.remove(encrypted);
                editor.commit();
                result = 1L;
            }
        } catch (Exception e) {
            FieldDiagnosticLog.error("NMS:MeterSdkParams", "Exception", e);
        }
        return result;
    }

    /**
     * Listeners get onChanged(name) after a removal and onError("-1") when removeKey fails.
     */
    public void deleteValue(final Context context, final String name) {
        FieldDiagnosticLog.debug(this.tag, deletePrefix + name);
        final long result = this.removeKey(context, this.prefsName, name);
        if (result > 0L) {
            this.notifyChanged(name);
        } else if (result == -1L) {
            this.notifyError(String.valueOf(result));
        }
    }

    public String getDecryptedString(final Context context, final String prefName, final String name) {
        return this.getDecryptedValue(context, prefName, name);
    }

    public String getString(final Context context, final String name) {
        return this.getStringOrDefault(context, name, null);
    }

    public String getStringOrDefault(final Context context, final String key, final String defaultValue) {
        String value = defaultValue;
        final String raw = this.getDecryptedString(context, this.prefsName, key);
        if (raw != null) {
            value = raw;
        }
        return value;
    }

    /**
     * Integer.MIN_VALUE stands for an absent key, so a stored MIN_VALUE cannot be told apart from
     * absence.
     */
    public int getInt(final Context context, final String name) {
        return this.getIntOrDefault(context, name, Integer.MIN_VALUE);
    }

    /**
     * A stored value that is not a decimal int throws NumberFormatException to the caller; only
     * absence or a read failure gives the default.
     */
    public int getIntOrDefault(final Context context, final String key, final int defaultValue) {
        int value = defaultValue;
        final String raw = this.getDecryptedString(context, this.prefsName, key);
        if (raw != null) {
            value = Integer.parseInt(raw);
        }
        return value;
    }

    /**
     * Long.MIN_VALUE stands for an absent key, and getLongOrDefault throws on non-numeric text
     * just as the int version does.
     */
    public long getLong(final Context context, final String name) {
        return this.getLongOrDefault(context, name, Long.MIN_VALUE);
    }

    public long getLongOrDefault(final Context context, final String key, final long defaultValue) {
        long value = defaultValue;
        final String raw = this.getDecryptedString(context, this.prefsName, key);
        if (raw != null) {
            value = Long.parseLong(raw);
        }
        return value;
    }

    public boolean getBoolean(final Context context, final String name) {
        return this.getBooleanOrDefault(context, name, false);
    }

    /**
     * Accepts exactly "1", "true" or "yes" as true and "0", "false" or "no" as false; any other
     * text, e.g. "TRUE", keeps the default.
     */
    public boolean getBooleanOrDefault(final Context context, final String key, final boolean defaultValue) {
        boolean value = defaultValue;
        final String raw = this.getDecryptedString(context, this.prefsName, key);
        if (raw != null) {
            if (raw.equals("1") || raw.equals("true")
                    || raw.equals("yes")) {
                value = true;
            } else if (raw.equals("0") || raw.equals("false")
                    || raw.equals("no")) {
                value = false;
            }
        }
        return value;
    }

    /**
     * Decrypts each member of the stored set into a new list in the set's iteration order. A
     * missing entry logs a warning and gives an empty list, and an exception part-way returns the
     * members decrypted so far.
     */
    public List getStringList(final Context context, final String name) {
        final ArrayList list = new ArrayList();
        try {
            final SharedPreferences prefs = context.getSharedPreferences("params", Context.MODE_PRIVATE);
            final String key = EncryptUtils.encrypt(context, name, true);
            if (key != null) {
                final Set stringSet = prefs.getStringSet(key, null);
                if (stringSet != null) {
                    final String[] arr = (String[]) stringSet.toArray(new String[stringSet.size()]);
                    final int length = arr.length;

                    for (int i = 0; i < length; ++i) {
                        final String raw = arr[i];
                        final String decrypted = EncryptUtils.decrypt(context, raw, false);
                        list.add(decrypted);
                    }
                } else {
                    FieldDiagnosticLog.warn("NMS:MeterSdkParams", "preference unavailable with name: " + name);
                }
            }
        } catch (Exception e) {
            FieldDiagnosticLog.error("NMS:MeterSdkParams", "Exception", e);
        }
        return list;
    }

    /**
     * Removes every entry in the parameter file, lists included, without calling any listener.
     */
    public void clearAll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("params", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    // The names callers also use for setStringValue, setBooleanValue, getBooleanOrDefault,
    // getBoolean, getStringOrDefault and clearAll.
    public boolean putString(Context context, String key, String value) {
        return this.setStringValue(context, key, value);
    }

    public boolean putStringValue(Context context, String key, String value) {
        return this.setStringValue(context, key, value);
    }

    public boolean putBoolean(Context context, String key, boolean value) {
        return this.setBooleanValue(context, key, value);
    }

    public boolean getBoolean(Context context, String key, boolean defaultValue) {
        return this.getBooleanOrDefault(context, key, defaultValue);
    }

    public String getStringValue(Context context, String key, String defaultValue) {
        return this.getStringOrDefault(context, key, defaultValue);
    }

    public void reset(Context context) {
        this.clearAll(context);
    }

    /**
     * Builds one object with "name" and "value" for each stored entry, decrypting both and using
     * the marker fields when a key or value cannot be read. Each value is written as a string. An
     * exception stops the loop and returns the objects built so far.
     */
    public JSONArray getAllAsJson(Context context) {
        JSONArray paramsJson = new JSONArray();

        try {
            SharedPreferences prefs = context.getSharedPreferences("params", Context.MODE_PRIVATE);
            if (prefs != null) {
                for (Map.Entry<String, ?> item : prefs.getAll().entrySet()) {
                    String key = item.getKey();
                    if (key == null) {
                        key = wrongKeyMarker;
                    } else {
                        // Keys were encrypted with the key flag set, so they are decrypted with it
                        // set here.
                        String encKey = EncryptUtils.decrypt(context, key, true);
                        if (encKey == null) {
                            encKey = keyEncryptFailMarker;
                        }
                        key = encKey;
                    }

                    Object itemValue = item.getValue();
                    if (itemValue == null) {
                        itemValue = nullValueMarker;
                    } else if (String.class.isInstance(itemValue)) {
                        String encValue = EncryptUtils.decrypt(context, itemValue.toString(), false);
                        if (encValue == null) {
                            encValue = valueEncryptFailMarker;
                        }
                        itemValue = encValue;
                    } else if (Set.class.isInstance(itemValue)) {
                        Set valStringSet = (Set) itemValue;
                        final int valSetLength = valStringSet.size();
                        final String[] valSetStringArray = (String[]) valStringSet.toArray(new String[valSetLength]);
                        // only the last decrypted entry is kept
                        for (int i = 0; i < valSetLength; ++i) {
                            itemValue = EncryptUtils.decrypt(context, valSetStringArray[i], false);
                        }
                        // Null here means the last member failed to decrypt.
                        if (itemValue == null) {
                            if (valSetLength == 0) {
                                itemValue = "";
                            } else {
                                itemValue = valueEncryptFailMarker;
                            }
                        }

                    } else {
                        // Values that are neither strings nor sets are shown with the marker
                        // prefix and their own toString text.
                        itemValue = nonStringValueMarker + itemValue.toString();
                    }

                    JSONObject obj = new JSONObject();
                    obj.put("name", key);
                    obj.put("value", itemValue.toString());
                    paramsJson.put(obj);
                }
            }
        } catch (Exception e) {
            FieldDiagnosticLog.error("NMS:MeterSdkParams", "Exception", e);
        }

        return paramsJson;
    }

    /**
     * A null value deletes the key; otherwise the value is routed by its schema type. The type
     * lookup in the log line runs on every call.
     */
    public boolean verifyTagValue(final Context context, final String name, final String value) {
        FieldDiagnosticLog.debug(this.tag, verifyTagPrefix + name + this.typeSeparator + this.keyTypes.getKeyType(name) + this.valueSeparator + value);
        boolean result;
        if (value == null) {
            result = this.setStringValue(context, name, null);
        } else {
            result = this.verifyTagValueWithNames(context, name, value);
        }
        return result;
    }

    /**
     * Dispatches on the SchemaParser type of the key: booleans are stored as text without
     * checking, and integers and longs are range-checked against the min and max of the SimpleType
     * registered under the key's type name. Anything else is stored as a string. For example, if
     * the key's integer type has min 0 and max 100, "150" returns true and stores nothing. A
     * getMin or getMax of another boxed type throws ClassCastException, which is not caught here.
     */
    public boolean verifyTagValueWithNames(final Context context, final String name, final String value) {
        final SimpleTypeRegistry registry = SimpleTypeRegistry.getInstance();
        final StringBuilder sb = new StringBuilder();
        sb.append(verifyTagWithNamesPrefix).append(name).append(typeSeparator).append(this.keyTypes.getKeyType(name)).append(this.valueSeparator).append(value);
        FieldDiagnosticLog.debug(this.tag, sb.toString());
        boolean result;
        if (this.keyTypes.isBoolean(name)) {
            result = this.setStringValueChecked(context, name, value);
        } else if (this.keyTypes.isInteger(name)) {
            final SimpleType integerType = registry.getType(this.keyTypes.getKeyType(name));
            final int intMin = ((Integer) integerType.getMin()).intValue();
            final int intMax = ((Integer) integerType.getMax()).intValue();
            result = this.setIntStringInRange(context, name, value, intMin, intMax);
        } else if (this.keyTypes.isLong(name)) {
            final SimpleType longType = registry.getType(this.keyTypes.getKeyType(name));
            final long longMin = ((Long) longType.getMin()).longValue();
            final long longMax = ((Long) longType.getMax()).longValue();
            result = this.setLongStringInRange(context, name, value, longMin, longMax);
        } else {
            sb.delete(0, sb.length());
            result = this.setStringValue(context, name, value);
        }
        return result;
    }

    /**
     * Registers the two built-in listeners through addListener; the version goes only to the
     * device-info listener.
     */
    public void registerDefaultListeners(final Context context, final String version) {
        this.addListener(new DeviceInfoParamListener(context, version));
        this.addListener(new BusinessUnitParamListener(context));
    }

    /**
     * Removes an existing listener whose getName() is == to the new one's (the last one found if
     * several match) and appends the new one, so it is called after those already present.
     */
    public void addListener(final StateCallback newListener) {
        final int nListeners = this.listeners.size();
        StateCallback duplicate = null;
        for (int k = 0; k < nListeners; ++k) {
            final StateCallback listener = (StateCallback) this.listeners.get(k);
            if (listener.getName() == newListener.getName()) {
                duplicate = listener;
            }
        }
        if (duplicate != null) {
            FieldDiagnosticLog.debug(this.tag, duplicateListenerMessage + duplicate.getName());
            this.listeners.remove(duplicate);
        }
        this.listeners.add(newListener);
    }

    /**
     * Calls onChanged on each listener in registration order; the count is read once, and a
     * listener that throws stops the rest.
     */
    public void notifyChanged(String name) {
        int nListeners = this.listeners.size();
        for (int i = 0; i < nListeners; ++i) {
            StateCallback listener = (StateCallback) this.listeners.get(i);
            listener.onChanged(name);
        }
    }

    /**
     * onError receives the text passed in, which callers in this class set to "-1".
     */
    public void notifyError(String name) {
        // The new Exception only records the stack of the failing call for the log.
        FieldDiagnosticLog.error("NMS:MeterSdkParams", onErrorTag, new Exception());
        int k = this.listeners.size();
        for (int i = 0; i < k; ++i) {
            StateCallback listener = (StateCallback) this.listeners.get(i);
            listener.onError(name);
        }
    }
}
