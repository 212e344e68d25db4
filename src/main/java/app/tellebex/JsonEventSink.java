package app.tellebex;

import android.content.Context;

import org.json.JSONObject;

/**
 * Sees every parameter of an applied configuration before it is stored. The shared sink is the
 * EULA change listener, which records changed EULA links during an upgrade.
 */
public class JsonEventSink {

  public static JsonEventSink getInstance() {
    return EulaConfigChangeListener.getInstance();
  }

  /**
   * Does nothing by default.
   */
  public void onJsonEvent(Context context, String key, JSONObject json) {
  }
}
