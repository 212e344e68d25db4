package emm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.battery.DeviceInfoMeter;
import app.diagnostics.FieldDiagnosticLog;
import app.events2.DeviceInfo;
import app.events2.EventEntry;
import app.events2.MultimediaUsage;
import app.events2.TableName;
import app.events2.WebUsage;
import app.util2.FileUtility;

/**
 * The meter's local database, "chimera.db": the recorded events, meter states, settings, usage
 * and audit rows, sensor readings, and the device info last collected. Rows of the exported
 * tables leave the database as event log files under files/chimera.
 */
public class DataStore extends SQLiteOpenHelper {
    private static final String TAG = "NMS:DataStore";
    /** The device info to show while none has been collected. */
    public static final DeviceInfo helper = new DeviceInfo();
    /** Tables whose rows go into the event log files, in file order. */
    private static final String[] EXPORTED_TABLES = {TableName.EVENTS, TableName.METER_STATE, "emm_settings",
            "factory_adu", "factory_data_usage", "permission", "audit", "battery", "web_usage",
            TableName.MEDIA_MEASUREMENT};

    protected final Context context;
    private DeviceInfo deviceInfo;

    protected DataStore(Context context) {
        super(context, "chimera.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sensor_log (type INTEGER, value TEXT, device_time INTEGER)");
        db.execSQL("CREATE TABLE permission (_id INTEGER PRIMARY KEY AUTOINCREMENT, topic TEXT, name TEXT, granted INTEGER, device_time INTEGER)");
        db.execSQL("CREATE TABLE " + TableName.EVENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_type INTEGER,"
                + " device_time INTEGER, is_secure INTEGER, action TEXT, comment TEXT, device_type TEXT, qos TEXT, with_info TEXT)");
        db.execSQL("CREATE TABLE " + TableName.METER_STATE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_type TEXT,"
                + " device_time INTEGER, stop_reason TEXT)");
        db.execSQL("CREATE TABLE " + TableName.MEDIA_MEASUREMENT + " (id INTEGER PRIMARY KEY, package_name TEXT, app_name TEXT,"
                + " version TEXT, event_type INTEGER, device_time INTEGER, name TEXT, artist_name TEXT, duration INTEGER)");
        db.execSQL("CREATE TABLE emm_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_time INTEGER, wifi TEXT,"
                + " bluetooth TEXT, mobile_data TEXT, airplane_mode TEXT, screen TEXT, location_access TEXT, android_id TEXT)");
        String usage = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, iface TEXT, rx_bytes INTEGER, tx_bytes INTEGER,"
                + " rx_tcp_bytes INTEGER, rx_udp_bytes INTEGER, rx_other_bytes INTEGER, tx_tcp_bytes INTEGER,"
                + " tx_udp_bytes INTEGER, tx_other_bytes INTEGER, cycle TEXT, day INTEGER, device_time INTEGER, ";
        db.execSQL("CREATE TABLE factory_adu" + usage + "package_name TEXT, app_name TEXT, cnt_set INTEGER)");
        db.execSQL("CREATE TABLE factory_data_usage" + usage + "month INTEGER, year INTEGER)");
        db.execSQL("CREATE TABLE audit (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT, app_name TEXT,"
                + " executable TEXT, path TEXT, type TEXT, version TEXT, install_time TEXT, update_time TEXT, event_time TEXT)");
        db.execSQL("CREATE TABLE battery (_id INTEGER PRIMARY KEY AUTOINCREMENT, level TEXT, voltage TEXT, health TEXT,"
                + " technology TEXT, temperature TEXT, charger_source TEXT, event_time TEXT)");
        db.execSQL("CREATE TABLE web_usage (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, package_name TEXT, device_time INTEGER)");
        db.execSQL("CREATE TABLE upload_time (_id INTEGER PRIMARY KEY, device_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getDatabaseFilePath() {
        return context.getDatabasePath(getDatabaseName()).getAbsolutePath();
    }

    /** The device info stored by the last collection; collected now when there is none. */
    public synchronized DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = DeviceInfoMeter.getInstance().collectDeviceInfo(context, context.getPackageName(), false);
        }
        return deviceInfo;
    }

    public synchronized void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /** The device info stored by the last collection, or {@link #helper} while there is none. */
    public synchronized DeviceInfo getHelper() {
        return deviceInfo != null ? deviceInfo : helper;
    }

    /** Adds the row; returns its row id, or -1 when it could not be added. */
    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    /** Adds the row, replacing a row with the same key. */
    public long insertOrReplace(String table, ContentValues values) {
        return getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Writes the package columns and the event columns as one row (replacing it) into each table. */
    public void updateWithArgs(ContentValues packageValues, String[] tables, ContentValues eventValues) {
        ContentValues row = new ContentValues(packageValues);
        row.putAll(eventValues);
        for (String table : tables) {
            insertOrReplace(table, row);
        }
    }

    public long countUnsentOfType(int type) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TableName.MEDIA_MEASUREMENT
                + " WHERE event_type = ?", new String[] {String.valueOf(type)})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** Records a change of a permission's state; params may add columns of the row. */
    public void storePermission(String topic, String name, boolean granted, ContentValues params) {
        ContentValues row = new ContentValues(params);
        row.put("topic", topic);
        row.put("name", name);
        row.put("granted", granted);
        row.put("device_time", System.currentTimeMillis());
        getWritableDatabase().insert("permission", null, row);
    }

    public void recordPermissionState(String topic, String name, boolean granted, ContentValues params) {
        storePermission(topic, name, granted, params);
    }

    /**
     * Appends each sensor reading, oldest first, as {"event":{"sensor_data":{type, value,
     * device_time}}}.
     */
    public void writeAll(JSONArray out) throws JSONException {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT type, value, device_time FROM sensor_log ORDER BY device_time", null)) {
            while (c.moveToNext()) {
                JSONObject data = new JSONObject().put("type", c.getInt(0)).put("value", c.getString(1))
                        .put("device_time", c.getLong(2));
                out.put(new JSONObject().put("event", new JSONObject().put("sensor_data", data)));
            }
        }
    }

    /**
     * Appends every row of the exported tables as {"event":{"package_name":packageName,
     * "<table>":{column: value, ...}}}.
     */
    public void appendEntries(JSONArray out, String packageName) throws JSONException {
        SQLiteDatabase db = getReadableDatabase();
        for (String table : EXPORTED_TABLES) {
            readRows(db, table, out, packageName);
        }
    }

    /**
     * Moves the rows of the exported tables into a new event log file under files/chimera, as
     * the given object with the rows under "events". Returns the file, or null when there were
     * no rows; the rows stay when the file could not be written.
     */
    public File exportEntries(JSONObject log, String packageName) throws JSONException, IOException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            JSONArray entries = new JSONArray();
            appendEntries(entries, packageName);
            if (entries.length() == 0) {
                return null;
            }
            File dir = new File(context.getFilesDir(), "chimera");
            dir.mkdirs();
            File file = new File(dir, FileUtility.getDeviceAndroidId(context) + "_" + FieldDiagnosticLog.fileTimestamp() + ".json");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(log.put("events", entries).toString().getBytes(StandardCharsets.UTF_8));
            }
            for (String table : EXPORTED_TABLES) {
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
            FieldDiagnosticLog.debug(TAG, "exportEntries - " + entries.length() + " rows to " + file.getName());
            return file;
        } finally {
            db.endTransaction();
        }
    }

    public void setEventLogUploadTime(long millis) {
        ContentValues row = new ContentValues();
        row.put("_id", 1);
        row.put("device_time", millis);
        insertOrReplace("upload_time", row);
    }

    public List<EventEntry> getEventEntries() {
        List<EventEntry> entries = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id, action, comment, device_time FROM " + TableName.EVENTS + " ORDER BY _id", null)) {
            while (c.moveToNext()) {
                entries.add(new EventEntry(c.getLong(0), c.getString(1), c.getString(2), c.getString(3)));
            }
        }
        return entries;
    }

    public List<WebUsage> getWebUsages() {
        List<WebUsage> usages = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT url, device_time, package_name FROM web_usage ORDER BY _id", null)) {
            while (c.moveToNext()) {
                usages.add(new WebUsage(c.getString(0), c.getString(1), c.getString(2)));
            }
        }
        return usages;
    }

    public List<MultimediaUsage> getMultimediaUsages() {
        List<MultimediaUsage> usages = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name, artist_name, duration, package_name, device_time FROM "
                + TableName.MEDIA_MEASUREMENT + " ORDER BY id", null)) {
            while (c.moveToNext()) {
                usages.add(new MultimediaUsage(c.getString(0), c.getString(1), c.getLong(2), c.getString(3), c.getString(4)));
            }
        }
        return usages;
    }

    public void readAuditRecords(JSONArray out) throws JSONException {
        readRows(getReadableDatabase(), "audit", out, null);
    }

    public void readBatteryRecords(JSONArray out) throws JSONException {
        readRows(getReadableDatabase(), "battery", out, null);
    }

    /** Copies the database file to path. */
    public void copyDB(String path) {
        try (InputStream in = new FileInputStream(getDatabaseFilePath()); OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            FieldDiagnosticLog.errorWithCause(TAG, "copyDB", e);
        }
    }

    public void exportTo(String path) {
        copyDB(path);
    }

    /**
     * Appends each row of the table as a JSON object of its non-null columns; with a package
     * name, as {"event":{"package_name":packageName,"<table>":row}}.
     */
    private static void readRows(SQLiteDatabase db, String table, JSONArray out, String packageName) throws JSONException {
        try (Cursor c = db.query(table, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(c.getColumnName(i), c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(c.getColumnName(i), c.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(c.getColumnName(i), c.getString(i));
                            break;
                        default:
                            break;
                    }
                }
                out.put(packageName == null ? row
                        : new JSONObject().put("event", new JSONObject().put("package_name", packageName).put(table, row)));
            }
        }
    }
}
