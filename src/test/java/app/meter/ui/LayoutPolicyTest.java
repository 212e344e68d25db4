package app.meter.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LayoutPolicyTest {

    private int orientationAfterLock() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutPolicyFactory.getInstance().getPolicy(activity).lockOrientation(activity);
        return activity.getRequestedOrientation();
    }

    @Test
    public void phoneIsLockedToPortrait() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, orientationAfterLock());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletKeepsItsOrientation() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, orientationAfterLock());
    }
}
