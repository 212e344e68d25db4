package com.torvetia.odm.utilities;

/**
 * Singleton for the texts the EULA screens show: language names and the detail code appended to
 * the no-connection messages (the other codes: " 00001" error page, " 01000" load error, " 02"
 * and the HTTP status, " 03000" TLS error).
 */
public class DeviceInfoDb {

    private static final DeviceInfoDb instance = new DeviceInfoDb();

    public final String code = " 00000";

    public static DeviceInfoDb getInstance() {
        return instance;
    }

    /**
     * A language name with its first letter in upper case, as "français" gives "Français".
     */
    public String format(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        int first = name.offsetByCodePoints(0, 1);
        return name.substring(0, first).toUpperCase() + name.substring(first);
    }
}
