/*
 * Watches a fixed set of device settings (Wi‑Fi, Bluetooth, mobile data, roaming, airplane mode,
 * screen and lock timeouts, brightness, location providers, Android ID) and saves a SettingsData
 * snapshot when any of them changes. onStart builds a SettingsAccess that registers one
 * ContentObserver on the Secure, System and, when loadable, Global settings URIs, creates a
 * Preference for each setting, and starts a looper worker thread. The observer posts message 1 to
 * the worker's handler, and the worker then refreshes every entry of settingsArray and saves only
 * if some value changed. onStop unregisters the observer and posts message 2 to quit the loop. The
 * thread and handler fields, guarded by the instance monitor, tie each worker to the start that
 * created it.
 */
package app.battery;

import app.events2.SettingsData;
import app.events2.UsageMeter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import app.util2.AppConfig2;
import app.util2.ClientIdentity;
import app.util2.CrashlyticsUtil;
import vpn.service.NamedThreadFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

public class EventMeterSettings extends UsageMeter {

	/**
	 * Supplies EMPTY_STRING_VALUE, which every Preference starts from and which null readings are
	 * mapped to.
	 */
	private static final AppConfig2 appConfig = AppConfig2.getInstance();
	/**
	 * Supplies the TRUE_VALUE, FALSE_VALUE and ZERO_VALUE strings that boolean, location and int
	 * settings are normalised to.
	 */
	private final ClientIdentity clientIdentity = ClientIdentity.getInstance();

    /**
     * Recreated on each onStart; onStop calls its unregister, so onStop relies on a preceding
     * onStart.
     */
    private SettingsAccess settings;
    private Preference wifiOn;
    private Preference wifiNetworksNotification;
    private Preference wifiSleepPolicy;
    private Preference bluetoothOn;
    private Preference mobileData;
    private Preference dataRoaming;
    private Preference airplaneMode;
    private Preference screenOffTimeout;
    private Preference screenBrightness;
    private Preference brightnessMode;
    private Preference lockScreenTimeout;
    private Preference gpsSetting;
    private Preference networkSetting;
    private Preference androidId;

    private Preference[] settingsArray;
	/**
	 * Current worker; written only under this object's monitor and cleared by onStop, or by the
	 * worker itself when it quits.
	 */
	private Thread thread = null;
	/**
	 * Volatile because the observer reads it from a framework thread without the monitor; null
	 * until the worker's looper is ready and again after onStop.
	 */
	private volatile Handler handler;
	private final Runnable workerRunnable = new Runnable() {
        private final String tag = "NMS:EventMeterSettings:Runnable";
		
		@Override
		public void run() {
			try {
		    	// Must come before new Handler() below, which binds to the calling thread's
		    	// looper.
		    	Looper.prepare(); // to create an event loop
		    	final Handler h = new Handler() {
		            @Override
		            public void handleMessage(Message msg) {
		            	try {
		        			switch (msg.what) {
		        			case 1:
		        				boolean changed = false;
		                        int count = settingsArray.length;
		        				// refresh() is written before || so the expression never
		        				// short-circuits: every entry is refreshed on each pass, even
		        				// after one has already reported a change.
		        				for (int i=0; i < count; i++)
		                            changed = settingsArray[i].refresh() || changed;
		        				// A notification for an unrelated setting still triggers a full
		        				// pass, but if no tracked value differs nothing is written.
		        				if (changed) {
                                    SettingsData data = new SettingsData();
		        					data.wifiOn = wifiOn.getValue();
		        					data.wifiNotificationOn = wifiNetworksNotification.getValue();
		        					data.wifiSleepPolicy = wifiSleepPolicy.getValue();
		        					data.bluetoothOn = bluetoothOn.getValue();
		        					data.dataEnabled = mobileData.getValue();
		        					data.dataRoaming = dataRoaming.getValue();
		        					data.airplaneMode = airplaneMode.getValue();
		        					data.screenOffTimeout = screenOffTimeout.getValue();
		        					data.screenBrightness = screenBrightness.getValue();
		        					data.screenBrightnessMode = brightnessMode.getValue();
		        					data.securityTimeout = lockScreenTimeout.getValue();
		        					data.gpsSatellites = gpsSetting.getValue();
		        					data.wifiMobile = networkSetting.getValue();
		        					data.androidId = androidId.getValue();
		        					data.deviceTime = System.currentTimeMillis();
                                    data.saveSettings(appContext);
		        				}
		        				break;
		        			// Message 2 ends the loop.
		        			case 2:
		        				Looper loop = Looper.myLooper();
		        				if (loop != null)
		        					loop.quit();
		        				// Clears thread only if it still names this worker, because onStop
		        				// followed by onStart may already have stored a newer thread.
		        				synchronized (EventMeterSettings.this) {
		        					if (thread == Thread.currentThread())
		        						thread = null;
		        				}
		        				break;
		        			}
		        		} catch (Exception e) {
                            CrashlyticsUtil.getInstance().logError(tag, "Exception", e);
		        		}
		            }
		        };
                // onStop may run before this point, while handler was still null and no quit
                // message could be sent; because onStop nulls thread, this check ends the worker
                // without entering the loop.
                synchronized (EventMeterSettings.this) {
                    if (thread != Thread.currentThread())
                        return; // stopped before the handler was ready
                    handler = h;
                }
                // Takes the first snapshot at once rather than waiting for an observer
                // notification.
                h.sendEmptyMessage(1);
                Looper.loop(); // loop the event queue until #quit() was called
			} catch (Exception e) {
                CrashlyticsUtil.getInstance().logError(tag, "Exception", e);
			}
		}
	};

	public EventMeterSettings(Context context) {
		super("NMS:EventMeterSettings", context, null);
	}

	@Override
	protected void onConfigChanged() {
		super.onConfigChanged();
	}

	@Override
	protected void onStart() {
		super.onStart();
		settings = new SettingsAccess(appContext.getContentResolver());
        String constant;

        // Global settings are tried first; the Secure fallback is taken only when newGlobalSetting
        // returns null, which happens when Settings$Global was not loaded, not when the constant
        // lookup returns null.
        if ((wifiOn = settings.newGlobalSetting(settings.readSystemConstant("WIFI_ON"), ValueType.BOOLEAN)) == null)
			wifiOn = settings.newSecureSetting("wifi_on", ValueType.BOOLEAN);

        constant = settings.readSystemConstant("WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON");
		if ((wifiNetworksNotification = settings.newGlobalSetting(constant, ValueType.BOOLEAN)) == null)
			wifiNetworksNotification = settings.newSecureSetting("wifi_networks_available_notification_on", ValueType.BOOLEAN); 

        constant = settings.readSystemConstant("BLUETOOTH_ON");
		if ((bluetoothOn = settings.newGlobalSetting(constant, ValueType.BOOLEAN)) == null)
			bluetoothOn = settings.newSecureSetting("bluetooth_on", ValueType.BOOLEAN);

		// These dedicated readers do not read on construction, so they hold EMPTY_STRING_VALUE
		// until the worker's first pass.
		wifiSleepPolicy = settings.newWifiSleepSetting();
		mobileData = settings.newSecureSetting("mobile_data", ValueType.BOOLEAN);

        constant = settings.readSystemConstant("DATA_ROAMING");
		if ((dataRoaming = settings.newGlobalSetting(constant, ValueType.BOOLEAN)) == null)
			dataRoaming = settings.newSecureSetting("data_roaming", ValueType.BOOLEAN);

        constant = settings.readSystemConstant("AIRPLANE_MODE_ON");
		if ((airplaneMode = settings.newGlobalSetting(constant, ValueType.BOOLEAN)) == null)
			airplaneMode = settings.newSystemSetting("airplane_mode_on", ValueType.BOOLEAN);

		// Divisor 1000 turns stored milliseconds into seconds, e.g. 30000 becomes "30". The
		// constructor already read the value with divisor 1, so the first worker pass rescales it
		// and reports a change.
		TypedSetting typedSetting = settings.newSystemSetting("screen_off_timeout", ValueType.INT);
		typedSetting.setDivisor(1000);
		screenOffTimeout = typedSetting;

		screenBrightness = settings.newSystemSetting("screen_brightness", ValueType.INT);
		brightnessMode = settings.newBrightnessModeSetting();
		typedSetting = settings.newSecureSetting("lock_screen_lock_after_timeout", ValueType.INT);
		typedSetting.setDivisor(1000);
		lockScreenTimeout = typedSetting;

		gpsSetting = settings.newLocationSetting(LocationManager.GPS_PROVIDER);
		networkSetting = settings.newLocationSetting(LocationManager.NETWORK_PROVIDER);
		androidId = settings.newSecureSetting(Settings.Secure.ANDROID_ID, ValueType.STRING);
		// Order of refresh on each pass. brightnessMode is listed twice, so it is refreshed twice
		// per pass.
		settingsArray  = new Preference[] { 
			wifiOn,
			wifiNetworksNotification,
			wifiSleepPolicy,
			bluetoothOn,
			brightnessMode,
			mobileData,
			dataRoaming,
			airplaneMode,
			screenOffTimeout,
			screenBrightness,
			brightnessMode,
			lockScreenTimeout,
			gpsSetting,
			networkSetting,
			androidId
		};
		// Starts at most one worker; thread is cleared again by onStop.
		synchronized (this) {
			if (thread == null) {
				thread = NamedThreadFactory.getInstance().newThread(workerRunnable, "NMS:EventMeterSettings");//$NON-NLS-1$
				thread.start();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops further notifications; any that race with this method find handler null below and
		// post nothing.
		settings.unregister();
		synchronized (this) {
			// If the worker has not published its handler yet, nothing is sent; nulling thread
			// makes the worker return at its own check instead.
			if (handler != null)
				handler.sendEmptyMessage(2);
			handler = null;
			thread = null;
		}
	}

	/**
	 * Selects how TypedSetting.updateValue normalises the raw string before comparison.
	 */
	private enum ValueType { STRING, BOOLEAN, INT }

	/**
	 * Base of every tracked setting. It holds the last normalised string, and refresh reports
	 * whether that string changed.
	 */
	private abstract class Preference {
		protected String value = appConfig.EMPTY_STRING_VALUE;
		
		public Preference() { }
		
		/**
		 * Maps null to EMPTY_STRING_VALUE, so a missing setting and an empty one look the same.
		 * Returns true only on a difference; for example, the first read of an empty setting
		 * returns false because value starts empty.
		 */
		protected boolean updateValue(String raw) {
			String newValue = raw != null ? raw : appConfig.EMPTY_STRING_VALUE;
			boolean result = !newValue.equals(value);
			value = newValue;
			return result;
		}
		
		public abstract boolean refresh();
		public String getValue() { return value; }
	}

	private class LocationSetting extends Preference {
		private String providerName;
		private LocationManager locationManager;

		public LocationSetting(Context context, String provider) { 
			super();
			providerName = provider;
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		}

		@Override
		public boolean refresh() {
			// A missing LocationManager service is reported as a disabled provider.
			if ((locationManager != null) && locationManager.isProviderEnabled(providerName)) 
				return updateValue(clientIdentity.TRUE_VALUE);
			else
				return updateValue(clientIdentity.FALSE_VALUE);
		}
	}
	
	private class WifiSleepSetting extends Preference {
		private ContentResolver resolver;
		private Class globalClass;
		
		private WifiSleepSetting(ContentResolver resolver, Class globalClass) {
			super();
			this.resolver = resolver;
			this.globalClass = globalClass;
		}

		@Override
		public boolean refresh() {
			String constant;
			Method method;
			boolean available = false;
			int value = 0;
            Class[] args;
            args = new Class[2];
			args[0] = ContentResolver.class;
			args[1] = String.class;

			// Reads the policy through Settings.Global.getInt by reflection. Any failure there,
			// such as a null constant name or a missing setting, falls back to Settings.System.
			if (globalClass != null)
				try {
	        		constant = settings.readSystemConstant("WIFI_SLEEP_POLICY"); //$NON-NLS-1$
					method = globalClass.getMethod("getInt", args); //$NON-NLS-1$
					value = (Integer)method.invoke(null, resolver, constant);
					available = true;
				} catch (Exception e) { }
			if (!available)
				try {
					value = Settings.System.getInt(resolver, Settings.System.WIFI_SLEEP_POLICY);
				} catch (SettingNotFoundException snfe) { }
			// A failed lookup on both paths leaves value at 0, which matches neither named policy
			// and is reported as "always".
			switch (value) {
			case Settings.System.WIFI_SLEEP_POLICY_NEVER: return updateValue("never");
			case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED: return updateValue("whenPlugged");
			default: return updateValue("always");
			}
		}
	}
	
	private abstract class TypedSetting extends Preference {
		private ValueType valueType = ValueType.STRING;
		protected ContentResolver resolver;
		/**
		 * Applied to INT values only. It must be nonzero, since a zero divisor would throw
		 * ArithmeticException out of updateValue.
		 */
		private int divisor = 1; 
		
		public TypedSetting(ContentResolver resolver, ValueType type) {
			super();
			valueType = type;
			this.resolver = resolver;			
		}
		
		@Override
		protected boolean updateValue(String raw) {
			String cookedValue;
			switch (valueType) {
			case BOOLEAN:
				// null, ZERO_VALUE and EMPTY_STRING_VALUE count as false and anything else as
				// true, e.g. "1" becomes TRUE_VALUE.
				if ((raw != null) && (!raw.equals(clientIdentity.ZERO_VALUE)) && !raw.equals(appConfig.EMPTY_STRING_VALUE)) 
					cookedValue = clientIdentity.TRUE_VALUE;
				else
					cookedValue = clientIdentity.FALSE_VALUE;
				break;
			case INT:
				// Integer division truncates, e.g. 1500 with divisor 1000 gives "1". A null or
				// non-numeric raw makes parseInt throw, which yields ZERO_VALUE.
				try {
					int i = Integer.parseInt(raw);
					cookedValue = String.valueOf(i / divisor);
				} catch (NumberFormatException nfe) {
					cookedValue = clientIdentity.ZERO_VALUE;
				}
				break;	
			case STRING:
			default:
				// Raw passes through unchanged; the base method turns null into
				// EMPTY_STRING_VALUE.
				cookedValue = raw;
			}
			return super.updateValue(cookedValue);
		}
		
		public void setDivisor(int divisor) {
			this.divisor = divisor;
		}
	}
	
	private class GlobalSetting extends TypedSetting {
		private String key;
		private Class globalClass;
		
		public GlobalSetting(ContentResolver resolver, Class clazz, String key, ValueType type) {
			super(resolver, type);
	        this.key = key;
	        globalClass = clazz;
	        // The typed settings read their value on construction, so the worker's first pass
	        // reports a change for them only if the setting moved since then or a divisor rescaled
	        // it.
	        refresh();
		}
				
		@Override
		public boolean refresh() {
			Method method;
            Class[] args;
            args = new Class[2];
	        args[0] = ContentResolver.class;
	        args[1] = String.class;
	        // getString is looked up and invoked statically by reflection. Any exception, for
	        // example from a null key, leaves the stored value untouched and reports no change.
	        try {
	        	method = globalClass.getMethod("getString", args); //$NON-NLS-1$
	        	return updateValue((String)method.invoke(null, resolver, key));
	        } catch (Exception e) { 
                return false;
            }
		}
	}
	
	private class SecureSetting extends TypedSetting {
		private String key;

		public SecureSetting(ContentResolver resolver, String key, ValueType type) {
			super(resolver, type);
			this.key = key;
			refresh();
		}

		@Override
		public boolean refresh() {
			// A missing key yields null, which the normalisation treats as false, zero or empty
			// depending on the ValueType.
			return updateValue(Settings.Secure.getString(resolver, key));
		}
	}
	
	private class SystemSetting extends TypedSetting {
		private String key;
		
		public SystemSetting(ContentResolver resolver, String key, ValueType type) {
			super(resolver, type);
			this.key = key;
			refresh();
		}

		@Override
		public boolean refresh() {
			return updateValue(Settings.System.getString(resolver, key));
		}
	}

    private class BrightnessModeSetting extends Preference {
        private ContentResolver resolver;

        public BrightnessModeSetting(ContentResolver resolver) { 
            super();
            this.resolver = resolver;
        }

        @Override
        public boolean refresh() {
            String mode;
            try {
                // Any mode other than MANUAL counts as automatic. If the setting is missing, the
                // stored value is left unchanged and no change is reported.
                mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == 
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL ? "manual" : 
                        "automatic";                
            } catch (SettingNotFoundException e) {
                return false;
            }
            return updateValue(mode);
        }
    }

    private class SettingsAccess {
    	private ContentResolver resolver;
        /**
         * Built with a null Handler, so onChange runs on a framework thread. It copies handler
         * into a local so that a concurrent onStop cannot null it between the check and the send.
         */
        private ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                Handler h = handler;
                if (h != null)
                    h.sendEmptyMessage(1);
            }
        };
        private Class globalSettingsClass;
    	
    	public SettingsAccess(ContentResolver resolver) {
    		this.resolver = resolver;
            // notifyForDescendants is true, so a change to any key under these URIs triggers a
            // full refresh pass.
            resolver.registerContentObserver(Settings.Secure.CONTENT_URI, true, observer);
            resolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer);
            // Settings$Global may be missing; then only Secure and System settings are observed
            try {
                globalSettingsClass = Class.forName("android.provider.Settings$Global"); //$NON-NLS-1$
                // Any exception here, including one while parsing or registering the Global URI,
                // resets globalSettingsClass to null. Global-backed settings are therefore created
                // only when their URI is being observed.
                resolver.registerContentObserver(Uri.parse(readSystemConstant("CONTENT_URI")), true, observer); //$NON-NLS-1$
            } catch (Exception e) {
                globalSettingsClass = null;
            }
    	}
    	
    	public BrightnessModeSetting newBrightnessModeSetting() {
    		return new BrightnessModeSetting(resolver);
    	}
    	
    	/**
    	 * Returns the string form of a static field of Settings$Global, or null when the class is
    	 * not loaded or the field is missing. It serves both for setting names and for
    	 * CONTENT_URI.
    	 */
    	public String readSystemConstant(String constant) {
    		if (!isAvailable())
    			return null;
    		String value = null;
    		try {
    			Field field = globalSettingsClass.getDeclaredField(constant);
    			Object obj = field.get(null);
    			value = obj.toString();
    		} catch (Exception e) { }
    		return value;
    	}
    	
    	/**
    	 * A null return tells onStart to fall back to a Secure or System setting.
    	 */
    	public GlobalSetting newGlobalSetting(String key, ValueType type) { 
    		if (!isAvailable())
    			return null;
    		else
    			return new GlobalSetting(resolver, globalSettingsClass, key, type);
    	}
    	
    	public WifiSleepSetting newWifiSleepSetting() {
    		return new WifiSleepSetting(resolver, globalSettingsClass);
    	}
    	
    	public LocationSetting newLocationSetting(String provider) {
    		return new LocationSetting(appContext, provider);
    	}
    	
    	public SecureSetting newSecureSetting(String key, ValueType type) {
    		return new SecureSetting(resolver, key, type);
    	}
    	
    	public SystemSetting newSystemSetting(String key, ValueType type) {
    		return new SystemSetting(resolver, key, type);
    	}

    	public boolean isAvailable() {
    		return globalSettingsClass != null;
    	}
    	
    	/**
    	 * One call removes the observer that was registered for all three URIs.
    	 */
    	public void unregister() {
    		resolver.unregisterContentObserver(observer);
    	}
    }
}
