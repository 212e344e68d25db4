/*
 * Holds the fixed strings used around the main foreground service: its fully qualified class name,
 * a log prefix and several keys. The values are instance fields rather than static constants, so
 * callers read them through the single shared object returned by getInstance().
 */
package com.torvetia.odm.utilities;

public class ForegroundServiceConstants {
	/*
	 ***********************************************************************************************
	 * INSTANCE
	 ***********************************************************************************************
	 */
	// instance
	private static final ForegroundServiceConstants instance = new ForegroundServiceConstants();

	/*
	 ***********************************************************************************************
	 * VARIABLES
	 ***********************************************************************************************
	 */
	// constants
	public final String mainForegroundServiceClassName = "com.torvetia.odm.metersdkapplication.MainForegroundService";
	public final String logIsRunningPrefix = "isMainForegroundServiceRunning: ";
	public final String initializedKey = "main_foreground_service_initialized";
	public final String targetScreenKey = "target_screen";
	public final String fromNotificationKey = "from_notification";
	public final String notificationBodyKey = "notification_body";
	
	/*
	 ***********************************************************************************************
	 * GETTER/SETTERS
	 ***********************************************************************************************
	 */
	/**
	 * return the singleton instance of ForegroundServiceConstants
	 * @return ForegroundServiceConstants
	 */
	public static ForegroundServiceConstants getInstance() {
		// Returns the instance created eagerly during class initialization, so every caller gets
		// the same object and it is never null.
		return instance;
	}
}
