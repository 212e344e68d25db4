/*
 * Abstract ViewGroup with an empty listener marker and a listener base whose slide and
 * state-change callbacks do nothing by default.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

public abstract class DrawerContainer extends ViewGroup {

    public interface DrawerListener {
    }

    public static abstract class SimpleDrawerListener implements DrawerListener {
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        public void onDrawerStateChanged(int newState) {
        }
    }

    protected DrawerContainer() {
        super(null);
    }
}
