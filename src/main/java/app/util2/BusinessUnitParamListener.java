package app.util2;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Logs the new business unit when the server changes the "x-odm-business-unit" param.
 */
public class BusinessUnitParamListener implements StateCallback {
    private final Context context;

    public BusinessUnitParamListener(Context context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "NMS:BusinessUnitOnMeterSdkParamChangeListener";
    }

    @Override
    public void onChanged(String key) {
        if ("x-odm-business-unit".equals(key)) {
            FieldDiagnosticLog.debug(getName(), "onChange - business unit: " + ParamStore.getInstance().getString(context, key));
        }
    }

    @Override
    public void onError(String error) {
    }
}
