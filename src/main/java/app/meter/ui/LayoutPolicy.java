/*
 * Default layout behaviour for non-TV devices: the list and focus hooks do nothing, and
 * orientation is locked to sensor portrait unless GUIHelper.isDeviceTablet returns 1.
 */
package app.meter.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;

import com.torvetia.odm.metersdkapplication.GUIHelper;

public class LayoutPolicy {
    public void configureList(ListView listView) {}

    public void lockOrientation(Activity activity) {
        if (GUIHelper.isDeviceTablet(activity)!= 1) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public void focusView(View view) {}
}
