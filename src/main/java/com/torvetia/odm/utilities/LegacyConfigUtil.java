/*
 * Moves data kept in a legacy format into the current stores, with upgradeLegacyConfig as the
 * entry point. It first re-encrypts the field diagnostic log file in place. It then copies every
 * entry of the "eula" and "PrefConfig" shared preferences into the ParamStore singleton,
 * decrypting PrefConfig keys and string values with the legacy scheme. Finally it records the
 * business unit reported by the login helper. The steps share only that ParamStore and the Context
 * passed in, and none of them removes the source preferences.
 */
package com.torvetia.odm.utilities;

import app.login.LoginHelperFactory;

import android.content.Context;
import android.content.SharedPreferences;

import android.util.Log;
import app.util2.CrashlyticsUtil;
import app.util2.EncryptUtils;
import app.util2.ErrorReporter;
import app.util2.LegacyUtility;
import app.util2.ParamStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Set;

public class LegacyConfigUtil {
	
	// instance:
	private static final LegacyConfigUtil instance = new LegacyConfigUtil();
	// constants:
	private final String logTag = "NMS:LegacyConfigUtil";
	private final CrashlyticsUtil logger = CrashlyticsUtil.getInstance();
	private final LegacyUtility settings = LegacyUtility.getInstance();
	/**
	 * Every migrated value is written through this ParamStore singleton.
	 */
	private final ParamStore store = ParamStore.getInstance();
		
	// log:
	private final String logUpgradeLegacyStart = "upgradeLegacyConfig...";
	private final String logLegacyResultPrefix = "upgradeLegacyConfig result, commonConfig: ";
	private final String eulaResultLabel = ", eulaConfig: ";
	private final String thresholdResultLabel = ", threshold.xml: ";
	private final String logUpgradeCommonStart = "upgradeCommonLegacyConfig...";
	private final String logCommonKeyPrefix = "upgradeCommonLegacyConfig, key: ";
	private final String fdlConvertedLabel = ", FDL converted: ";
	private final String valueLabel = ", value: ";
	private final String msgCommonKeyNull = "upgradeCommonLegacyConfig - key is null !";
	private final String msgCantReadPrefsPrefix = "Can't read old shared prefs with name: ";
	private final String logUpgradeEulaStart = "upgradeEulaLegacyConfig...";
	private final String logEulaKeyPrefix = "upgradeEulaLegacyConfig, key: ";
	private final String msgEulaKeyNull = "upgradeEulaLegacyConfig - key is null !";
	private final String logThresholdTesting = "upgradeLegacyThresholdConfig - TESTING legacy file";
	private final String logThresholdsExists = "upgradeLegacyThresholdConfig - thresholds.xml exists: ";
	private final String logThresholdsAvailable = "upgradeLegacyThresholdConfig - thresholds.xml available: ";
	private final String logBackupLegacyInput = "createBackupFile - Using Legacy Input";
	private final String logSavingStringSet = "Saving string set, key: ";
	private final String tagUpgradeLegacyFdl = "upgradeLegacyFDL";
	private final String logFdlTotalBytes = "upgradeLegacyFDL - totalBytes converted: ";
	private final String logFdlDeleting = "upgradeLegacyFDL - deleting";
	
	// other:
	private final String serverPostLogKey = "server_post_log";
	/**
	 * Key under which upgradeCommonLegacyConfig writes a second copy of the server_post_log value;
	 * unlike the other keys here it is public.
	 */
	public final String serverPostLogLegacyKey = "server_post_log_legacy";
	private final boolean debugMode = false;
	private final boolean enabledFlag = false;
	private final boolean defaultFlag = true;
	private final String eulaPrefsName = "eula";
	private final String legacyFileSuffix = ".legacy";

	/*
	 ***********************************************************************************************
	 * HANDLERS
	 ***********************************************************************************************
	 */

	// GETTER/SETTERS:
	/**
	 * return the singleton instance of LegacyConfigUtil
	 * @return LegacyConfigUtil
	 */
	public static LegacyConfigUtil getInstance() {
		return instance;
	}

	/**
	 * upgrade legacy prefs configuration
	 * @param context - the app context
	 * @return boolean indicating success (or lack thereof) of operation
	 */
	public boolean upgradeLegacyConfig(Context context) {
		Log.d(logTag, logUpgradeLegacyStart);
		// convert the field diagnostic log from legacy to new:
		boolean fdlResult = upgradeLegacyFdl(context);
		// convert the eula configuration from legacy to new:
		boolean eulaOK = upgradeEulaLegacyConfig(context);
		// convert the common configuration from legacy to new:
		boolean commonOK = upgradeCommonLegacyConfig(context);
		// Written after the common copy, so this value follows any entry with the same key that
		// was migrated from PrefConfig.
		store.setStringValue(context, "x-odm-business-unit", LoginHelperFactory.getInstance().getHelper().getBusinessUnit());
		Log.d(logTag, logLegacyResultPrefix + commonOK + eulaResultLabel + eulaOK + fdlConvertedLabel + fdlResult);
		return commonOK && eulaOK;
	}

	/**
	 * method to upgrade the (previously) saved legacy common configuration store
	 * @param context - the app context
	 * @return boolean indicating success (or lack thereof) of operation
	 */
	private boolean upgradeCommonLegacyConfig(Context context) {
		Log.d(logTag, logUpgradeCommonStart);
		Object value = null;
		boolean success = false;
		SharedPreferences prefs = context.getSharedPreferences("PrefConfig", Context.MODE_PRIVATE);
		if(prefs != null) {
			Map<String, ?> allEntries = prefs.getAll();
			String key = "";
			// Each entry is handled on its own. A null key is reported and skipped, and success is
			// still set once the loop ends.
			for(Map.Entry<String,?> entry : allEntries.entrySet()) {
				key = entry.getKey();
				if(key != null) {
					// Keys may be stored encrypted. When decryptLegacy returns null the raw key is
					// kept, so plaintext keys pass through unchanged.
					String decryptedKey = EncryptUtils.decryptLegacy(context, key, true);
					if(decryptedKey != null) {
						key = decryptedKey;
					}
					// Matched against the decrypted key while ignoring case, so "METER_VERSION" is
					// skipped as well.
					if(key.equalsIgnoreCase("meter_version")) {
						//skip old saved version
						continue;
					}
					value = entry.getValue();
					// A null value stores nothing, but the key is still logged below with a null
					// value.
					if(value != null) {
						if (String.class.isInstance(value)) {
							// String values use the same fallback: if legacy decryption yields
							// null, the stored text is copied as is.
							String decryptedData = EncryptUtils.decryptLegacy(context, value.toString(), false);
							if (decryptedData != null) {
								value = decryptedData;
							}
							store.setStringValue(context, key, value.toString());
						} else if(Set.class.isInstance(value)) {
							@SuppressWarnings("unchecked")
							Set<String> copy = (Set<String>)value;
							// Only non-empty string sets are copied; an empty set leaves the key
							// absent from the store.
							if((copy != null) && (!copy.isEmpty())) {
								Log.d(logTag, logSavingStringSet + key + valueLabel + value);
								store.setStringSet(context, key, copy);
							}
						} else {
							// Other types such as Boolean, Integer, Long or Float are stored as
							// text, so an int 5 becomes "5" and true becomes "true".
							store.setStringValue(context, key, value.toString());
						}
						// The check uses the decrypted key, so an encrypted server_post_log entry
						// is also mirrored. For a String the mirror holds the decrypted text, and
						// for a set it holds the set's toString.
						if(key.equalsIgnoreCase(serverPostLogKey)) {
							// for legacy server log feature:
							store.setStringValue(context, serverPostLogLegacyKey, value.toString());
						}
					}
					Log.d(logTag, logCommonKeyPrefix + key + valueLabel + value);
				} else {
					logger.logError(logTag, msgCommonKeyNull, new Exception());
				}
			}
			success = true;
		} else {
			logger.logError(logTag, msgCantReadPrefsPrefix + "PrefConfig", new Exception());
		}
		return success;
	}

	/**
	 * method to upgrade the (previously) saved legacy eula configuration store
	 * @param context - the application context
	 * @return boolean indicating success (or lack thereof) of operation
	 */
	@SuppressWarnings("unchecked")
	private boolean upgradeEulaLegacyConfig(Context context) {
		Log.d(logTag, logUpgradeEulaStart);
		boolean success = false;
		Object value = null;
		// Unlike PrefConfig, eula keys and values are copied without any decryption.
		SharedPreferences prefs = context.getSharedPreferences(eulaPrefsName, Context.MODE_PRIVATE);
		if(prefs != null) {
			Map<String, ?> allEntries = prefs.getAll();
			String key = "";
			for(Map.Entry<String,?> entry : allEntries.entrySet()) {
				key = entry.getKey();
				if(key != null) {
					value = entry.getValue();
					if(value != null) {
						// The copy rules match the common step: non-empty sets are kept as sets,
						// any other type goes through toString, and null values are skipped.
						if(Set.class.isInstance(value)) {
							Set<String> copy = (Set<String>)value;
							if((copy != null) && (!copy.isEmpty())) {
								Log.d(logTag, logSavingStringSet + key + valueLabel + value);
								store.setStringSet(context, key, copy);
							}
						} else {
							store.setStringValue(context, key, value.toString());
						}
						Log.d(logTag, logEulaKeyPrefix + key + valueLabel + value);
					}
				} else {
					logger.logError(logTag, msgEulaKeyNull, new Exception());
				}
			}
			// success only shows that the preferences could be opened; individual entries are not
			// checked.
			success = true;
		} else {
			logger.logError(logTag, msgCantReadPrefsPrefix + eulaPrefsName, new Exception());
		}
		return success;
	}

	/**
	 * method to convert the legacy FDL file to the new encryption
	 * @param context - the app context
	 * @return boolean indicating success (or lack thereof) of operation
	 */
	private boolean upgradeLegacyFdl(Context context) {
		Log.d(logTag, tagUpgradeLegacyFdl);
		StringBuilder sb = new StringBuilder();
		// path is the live log file. The builder is cleared and reused below to build the
		// ".legacy" path.
		String path = sb.append(context.getFilesDir().getAbsolutePath()).append("/").append("FieldDiagnosticLog.txt").toString();
		BufferedReader reader = null;
		OutputStreamWriter fieldDiagnosticLogWriter = null;
		long totalBytes = 0;
		try {
			sb.delete(0, sb.length());
			String legacyPath = sb.append(context.getFilesDir().getAbsolutePath()).append("/").append("FieldDiagnosticLog.txt").append(legacyFileSuffix).toString();
			// Despite the names, legacyFile points at the live log path and fileDiag at the
			// ".legacy" path.
			File legacyFile = new File(path);
			File fileDiag = new File(legacyPath);
			// The existing log is moved aside to the ".legacy" name, then an empty file is created
			// at the live path to receive the re-encrypted lines.
			legacyFile.renameTo(fileDiag);
			legacyFile.createNewFile();
			// If no log existed, the rename does nothing and opening the ".legacy" file throws.
			// The catch then deletes the freshly created empty file and returns false.
			FileInputStream fis = new FileInputStream(fileDiag);
			FileOutputStream fos = new FileOutputStream(legacyFile);
			reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(fis)));
			fieldDiagnosticLogWriter = new OutputStreamWriter(fos);
			String line = null;
			String data = null;
			String encrypted = null;
			// Each line is decrypted with the legacy scheme, falling back to the raw line when
			// that yields null. It is then re-encrypted and written with a CRLF terminator, so the
			// output keeps one record per line.
			while ((line = reader.readLine()) != null) {
				data = EncryptUtils.decryptLegacy(context, line, false);
				if (data == null) {
					data = line;
				}
				encrypted = EncryptUtils.encrypt(context, data, false);
				fieldDiagnosticLogWriter.write(encrypted);
				fieldDiagnosticLogWriter.write("\r\n");
				// Sums the character lengths of the decrypted text, not of the encrypted output;
				// lines of 10 and 5 characters give 15.
				totalBytes += data.length();
			} // end while
			Log.d(logTag, logFdlTotalBytes + totalBytes);
			return true;
		} catch (Exception ie) {
			ErrorReporter.getInstance();
			Log.e(logTag, "Exception", ie);
			try {
				Log.d(logTag, logFdlDeleting);
				// On any failure the partly written file at the live path is deleted, while the
				// ".legacy" copy is left in place.
				new File(path).delete();
			} catch(Exception exc) {
				ErrorReporter.getInstance();
				Log.e(logTag, "Exception", exc);
			}
			return false;
		} finally {
			// Runs on both the success and failure paths.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ioe) {
					ErrorReporter.getInstance();
					Log.e(logTag, "Exception", ioe);
				}
			}
			if(fieldDiagnosticLogWriter != null) {
				try { 
					// The writer is flushed before closing so buffered encrypted lines reach the
					// file. The close sits in a nested finally, so it still runs if flush throws.
					fieldDiagnosticLogWriter.flush();
				} catch (IOException ioe) {
					ErrorReporter.getInstance();
					Log.e(logTag, "IOException", ioe);
				} finally {
					try {
						fieldDiagnosticLogWriter.close();
					} catch (IOException ioe) {
						ErrorReporter.getInstance();
						Log.e(logTag, "IOException", ioe);
					}
				}
			}
		}
	}
}
