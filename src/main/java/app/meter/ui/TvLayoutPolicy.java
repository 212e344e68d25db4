/*
 * Layout policy for leanback devices, handed out by LayoutPolicyFactory. It fixes orientation to
 * landscape, lets list rows take focus so D-pad navigation reaches views inside them, and requests
 * focus on views explicitly.
 */
package app.meter.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;

public class TvLayoutPolicy extends LayoutPolicy {
    private static final TvLayoutPolicy instance = new TvLayoutPolicy();

    public static TvLayoutPolicy getInstance() {
        return instance;
    }

    @Override
    public void configureList(ListView listView) {
        listView.setItemsCanFocus(true);
    }

    @Override
    public void lockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void focusView(View view) {
        view.requestFocus();
    }
}
