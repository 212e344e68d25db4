/*
 * Adds a custom text label under an item of a BottomNavigationView by inflating a small layout
 * into that item's view, through one shared instance.
 */
package app.ui2;

import com.torvetia.odm.metersdkapplication.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;


public class BottomNavHelper {
    private static final BottomNavHelper instance = new BottomNavHelper();
    private final String tag = "NMS:BottomNavigationViewHelper";

    public static BottomNavHelper getInstance() {
        return instance;
    }

    /**
     * An item view with exactly three children is taken to carry an added label at index 2, which
     * is removed; with fewer children nothing changes.
     */
    public void removeExtraChild(BottomNavigationView bottomNavigationView, int itemID) {
        if (bottomNavigationView != null) {
            final BottomNavigationItemView view = bottomNavigationView.findViewById(itemID);
            if (view.getChildCount() == 3) {
                view.removeViewAt(2);
            }
        }
    }

    public void addTextItem(Context context, BottomNavigationView bottomNavigationView, int itemID, String text) {
        // Clearing first means that calling this again for the same item replaces the label
        // instead of stacking a second one.
        removeExtraChild(bottomNavigationView, itemID);
        final BottomNavigationItemView view = bottomNavigationView.findViewById(itemID);
        View container = LayoutInflater.from(context).inflate(R.layout.ns_tab_section, bottomNavigationView, false);
        TextView tab = container.findViewById(R.id.navigation_title);
        tab.setText(text);
        view.addView(container);
    }
}
