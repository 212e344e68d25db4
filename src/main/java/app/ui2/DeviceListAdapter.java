/*
 * Shows a list of DeviceItem rows in which at most one row can be selected, and ties an optional
 * action button to that selection. Taps on a row go to a listener created in getView, which
 * updates the selected position and item, enables or disables the button, and asks the list to
 * redraw. getView then paints the selected row in its highlighted style. The first row also gets
 * focus through the context's LayoutPolicy.
 */
package app.ui2;

import com.torvetia.odm.metersdkapplication.R;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.ui.LayoutPolicy;
import app.meter.ui.LayoutPolicyFactory;
import devices.DeviceItem;

import java.util.List;

public class DeviceListAdapter extends ArrayAdapter {
    private final Activity activity;
    private final String tag = "setTag: ";
    /**
     * -1 means no row is selected; otherwise this is the position of the selected row, checked in
     * getView to choose its look.
     */
    private int selectedPosition = -1;
    /**
     * Captured from the list at tap time and returned by getSelectedItem; null whenever
     * selectedPosition is -1.
     */
    private DeviceItem selectedItem = null;
    private final Button actionButton;
    private static class ViewHolder {

        private final LinearLayout row;
        private final FrameLayout frame;
        private final ImageView icon;
        private final TextView title;

        public ViewHolder(View view) {
            row = view.findViewById(R.id.row);
            frame = view.findViewById(R.id.frame);
            icon = view.findViewById(R.id.rowImageView);
            title = view.findViewById(R.id.rowTitleText);
        }
    }

    public DeviceListAdapter(Activity activity, Button button, int id, List items) {
        super(activity, id, items);
        this.activity = activity;
        this.actionButton = button;
    }

    /**
     * The listener captures position, so it must be made anew on each bind, because a recycled row
     * shows a different position. Example: with nothing selected, tapping row 2 sets position 2,
     * stores its item and enables the button; tapping row 2 again resets to -1, null and a
     * disabled button.
     */
    private View.OnClickListener createClickListener(final ViewHolder holder, final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               //tapping the selected row clears the selection, any other row becomes selected
                if (position == selectedPosition) {
                    selectedPosition = -1;
                    selectedItem = null;
                    if (actionButton != null) {
                        actionButton.setEnabled(false);
                    }
                } else {
                    selectedPosition = position;
                    selectedItem = (DeviceItem)getItem(position);
                    if (actionButton != null) {
                        actionButton.setEnabled(true);
                    }
                }
                // Redraws every visible row so the old selection loses its highlight and the new
                // one gains it.
                notifyDataSetChanged();
            }
        };
    }

    public DeviceItem getSelectedItem() {
        //return the selected item if found otherwise null
        return selectedItem;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView;
        ViewHolder viewHolder;
            // Holder pattern: a new row is inflated and its views are found once, then stored as
            // the tag; a recycled row reuses that holder.
            if (convertView == null) {
                rootView = inflater.inflate(R.layout.ns_row_layout, parent, false);
                viewHolder = new ViewHolder(rootView);
                rootView.setTag(viewHolder);
            } else {
                rootView = convertView;
                viewHolder = (ViewHolder) rootView.getTag();
            }
        FieldDiagnosticLog.debug("NMS:DeviceListAdapter", tag + position);
            // Only the first row is handed to the layout policy for focus.
            if(position==0){
                LayoutPolicy policy = LayoutPolicyFactory.getInstance().getPolicy(getContext());
                policy.focusView(viewHolder.title);
            }
            // Every branch below sets all four views, so a recycled row never keeps the look of
            // its previous position.
            final DeviceItem item = (DeviceItem) getItem(position);
            //set the device item title to the title view
            viewHolder.title.setText(item.name);
            //set the row background, device image, and device title text color
            if (position == selectedPosition) {
                // This branch is checked first, so a selected row shows this style whether or not
                // its item is metered.
                viewHolder.row.setBackgroundResource(R.drawable.ns_button_lightblue_selected);
                viewHolder.frame.setBackgroundResource(R.drawable.ns_device_selected_background);
                viewHolder.icon.setImageResource(R.drawable.ns_ic_checked);
                viewHolder.title.setTextColor(activity.getResources().getColor(R.color.ns_white));
            } else if(item.metered){
                viewHolder.row.setBackgroundResource(R.drawable.ns_p2p_tablehead_button);
                viewHolder.frame.setBackgroundResource(R.drawable.ns_modal_icon_frame);
                viewHolder.icon.setImageResource(R.drawable.ns_ic_checked);
                viewHolder.title.setTextColor(activity.getResources().getColor(R.color.ns_p2p_button_text_color));
            } else {
                viewHolder.row.setBackgroundResource(R.drawable.ns_p2p_tablehead_auto_button);
                viewHolder.frame.setBackgroundResource(R.drawable.ns_p2p_icon_frame);
                viewHolder.icon.setImageResource(R.drawable.ns_p2p_autoclock);
                viewHolder.title.setTextColor(activity.getResources().getColor(R.color.ns_p2p_button_text_color));
            }

            //makes selectable when the user taps the row
            viewHolder.row.setOnClickListener(createClickListener(viewHolder, position));
        return rootView;
    }
}
