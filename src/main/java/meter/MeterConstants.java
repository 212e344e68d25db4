/*
 * A singleton holding fixed string labels for meters and event fields. Each value is set once in
 * the constructor and never changes. Some are upper-cased from lower-case literals and the rest
 * are written as upper-case literals.
 */
package meter;

import app.util2.AppConfig2;

import java.util.Objects;

public class MeterConstants {

    /**
     * This is created during class initialization, so a null from AppConfig2.getInstance() in the
     * constructor makes loading MeterConstants itself fail.
     */
    private static final MeterConstants instance = new MeterConstants();

    public final String unknownName;
    public final String allType;
    public final String appUsageMeter;

    public final String activeDataConnection;

    public final String appOdMeter;

    public final String simNetworkMeter;
    public final String appStatus;
    public final String multimediaMeter;
    public final String advancedDataUsageAppMeter;
    public final String advancedDataUsageMeter;

    public final String eventStats;

    public final String events;
    public final String params;

    public MeterConstants() {
        // Throws NullPointerException if AppConfig2.getInstance() returns null; the result is
        // otherwise unused.
        Objects.requireNonNull(AppConfig2.getInstance());
        this.unknownName = "Unknown";
        this.allType = "ALL";
        this.appUsageMeter = "APP_USAGE_METER";

        // toUpperCase() uses the default locale, so under an English locale this gives
        // ACTIVE_DATA_CONNECTION.
        this.activeDataConnection = "active_data_connection".toUpperCase();

        this.appOdMeter = "APP_OD_METER";

        this.simNetworkMeter = "SIM_NETWORK_METER";
        this.appStatus = "app_status".toUpperCase();
        this.multimediaMeter = "MULTIMEDIA_METER";
        this.advancedDataUsageAppMeter = "ADVANCED_DATA_USAGE_APP_METER(M+)";
        this.advancedDataUsageMeter = "ADVANCED_DATA_USAGE_METER(M+)";
        this.eventStats = "EVENT STATS";

        this.events = "events".toUpperCase();
        this.params = "params".toUpperCase();
    }

    public static final MeterConstants getInstance() {
        return instance;
    }

}
