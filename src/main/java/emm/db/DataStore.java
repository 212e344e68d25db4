package emm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.battery.DeviceInfoMeter;
import app.events2.DeviceInfo;

/**
 * The meter's local database, "chimera.db": sensor readings, and the device info last collected.
 */
public class DataStore extends SQLiteOpenHelper {
    protected final Context context;
    private DeviceInfo deviceInfo;

    protected DataStore(Context context) {
        super(context, "chimera.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sensor_log (type INTEGER, value TEXT, device_time INTEGER)");
        db.execSQL("CREATE TABLE permission (topic TEXT, name TEXT, granted INTEGER, device_time INTEGER)");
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
}
