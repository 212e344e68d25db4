package startup;

import android.app.Application;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ParamStore;

/**
 * The first step of the application's start: the field diagnostic log is enabled with the size and
 * diagnostic mode kept in the params, so everything that runs after it is logged.
 */
public class AppInitializer {

    private AppInitializer() {
    }

    public static void init(Application application) {
        ParamStore params = ParamStore.getInstance();
        // 40 units and no diagnostic mode are the values used while nothing was configured.
        int logSize = params.getIntOrDefault(application, "max_debug_log_size", 40);
        boolean diagnosticMode = params.getBooleanOrDefault(application, "diagnostic_mode", false);
        FieldDiagnosticLog.enableWithSize(application, logSize, diagnosticMode);
    }
}
