package app.tellebex;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.AppConfig;
import app.util2.ParamStore;
import eula.Eula;
import eula.EulaUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * While an EULA update on upgrade is pending, compares the EULA links received
 * in a configuration with the stored ones and records whether they changed.
 */
public class EulaConfigChangeListener extends JsonEventSink {
  private static final String logTag = "NMS:EulaConfigChangeListener";

  private final AppConfig config;
  private final ParamStore prefs;
  private final EulaUtil eulaHelper;
  private final String upgradeFlagKey;
  private final String separator;
  public boolean changed;

  private static final EulaConfigChangeListener instance = new EulaConfigChangeListener();

  public EulaConfigChangeListener() {
    this.config = AppConfig.getInstance();
    this.prefs = ParamStore.getInstance();
    this.eulaHelper = EulaUtil.getInstance();
    this.upgradeFlagKey = "process_eula_update_on_upgrade";
    this.separator = " != ";
    this.changed = false;
  }

  /**
   * Reads the flag set by markEulaUpdateOnUpgrade; while it is false, every config event is
   * ignored.
   */
  private boolean isEulaUpdatePending(Context context) {
    return prefs.getBoolean(context, upgradeFlagKey);
  }

  public static EulaConfigChangeListener getInstance() {
    return instance;
  }

  /**
   * Compares the EULAs found in json under key with the stored EULA links.
   * @param context execution context
   * @param key key of the EULA array in json
   * @param json config containing the EULA array
   * @return true if the new and stored EULAs differ or they could not be compared
   */
  private boolean hasEulaChanged(Context context, String key, JSONObject json) {
    try {
      JSONArray eulas = json.getJSONArray(key);
      List<Eula> newList = eulaHelper.parseEulas(context, eulas);
      List<Eula> oldList = eulaHelper.loadEulaLinks(context);
      int size = newList.size();
      // A different count is treated as a change without comparing any entries.
      if (size != oldList.size()) {
        FieldDiagnosticLog.debug(logTag, "" + size + separator + oldList.size());
        return true;
      }

      // Entries are compared by position, so the same EULAs in a different order count as changed.
      for (int i = 0; i < size; i++) {
        Eula newEula = newList.get(i);
        Eula oldEula = oldList.get(i);
        // A pair where either version is null is skipped and treated as unchanged.
        if (newEula.getVersion() == null || oldEula.getVersion() == null) {
          continue;
        }
        if (newEula.getVersion().compareTo(oldEula.getVersion()) != 0) {
          FieldDiagnosticLog.debug(logTag, newEula.getVersion() + separator + oldEula.getVersion());
          return true;
        }
        FieldDiagnosticLog.debug(logTag, newEula.getVersion());
      }
    } catch (Exception e) {
      FieldDiagnosticLog.error(logTag, "Exception", e);
      return true;
    }
    return false;
  }

  @Override
  public void onJsonEvent(Context context, String key, JSONObject json) {
    if (!isEulaUpdatePending(context)) {
      return;
    }
    // Both spellings of the EULA array key are accepted; any other key is ignored.
    if ((key.compareTo("eula_links") != 0) &&
        (key.compareTo("eulaLinks") != 0)) {
      return;
    }
    // This class only ever sets changed to true and never resets it.
    if (hasEulaChanged(context, key, json)) {
      changed = true;
    }
  }

  void markEulaUpdateOnUpgrade(Context context) {
    prefs.setBooleanValue(context, upgradeFlagKey, true);
  }
}
