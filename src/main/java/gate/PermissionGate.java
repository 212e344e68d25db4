package gate;

import android.app.Activity;
import android.content.Context;

/**
 * One link of a chain of permission screens: the first gate that is not satisfied names the
 * screen still needed.
 */
public abstract class PermissionGate {
    private final Class<? extends Activity> activityClass;
    private PermissionGate next;

    protected PermissionGate(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    public void setNext(PermissionGate next) {
        this.next = next;
    }

    /**
     * @return the screen of the first gate not satisfied, or null when every gate is
     */
    public Class<? extends Activity> getRequiredActivity(Context context) {
        if (!isSatisfied(context)) {
            return activityClass;
        }
        return next != null ? next.getRequiredActivity(context) : null;
    }

    protected abstract boolean isSatisfied(Context context);
}
