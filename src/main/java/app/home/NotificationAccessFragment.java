/*
 * Guides the user through enabling notification access during setup. It fills a title, an intro,
 * three steps and a status block from localized strings, and shows a single OK button. The host
 * must implement OnNotificationAccessAcceptedListener, which onAttach casts and keeps together
 * with the activity. Clicking OK runs onAcceptClicked in this order: it may write acceptance flags
 * to ParamStore, then notifies the listener, then asks MediaSessionManagerUtil to open the
 * notification access settings.
 */
package app.home;

import com.torvetia.odm.metersdkapplication.R;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.media.session.MediaSessionManagerUtil;
import app.meter.MeterSdk;
import app.meter.ui.LayoutPolicyFactory;
import app.util2.ParamStore;
import com.torvetia.odm.utilities.TypefaceManager;
import eula.EulaUtil;

// Notification Access Configuration
/**
 * Fragment shown during initial setup to request and guide user through enabling Notification
 * Access Permission.
 */
public final class NotificationAccessFragment extends Fragment {
    private OnNotificationAccessAcceptedListener listener;
    /**
     * Passed along with the activity when the settings screen is opened, so calls from this
     * fragment carry an "NMS:"-prefixed class name.
     */
    private final String logTag = "NMS:"+NotificationAccessFragment.class.getSimpleName();
    private Activity activity;
    private final EulaUtil strings = EulaUtil.getInstance();
    /**
     * Used only to open the notification access settings after OK is clicked.
     */
    private final MediaSessionManagerUtil analytics = MediaSessionManagerUtil.getInstance();

    private final String errorMessage = " must implement OnNotificationAccessAcceptedListener";

    public NotificationAccessFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity field is assigned only after the cast succeeds. A host without the
        // interface throws here and never gets stored.
        try {
            listener = (OnNotificationAccessAcceptedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + errorMessage);
        }

        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_access_fragment, container, false);

        TextView title = (TextView) view.findViewById(R.id.toolbar_title);
        title.setText(strings.getEulaString(this.activity, R.string.eu_label_need_help));

        ParamStore.getInstance().getStringOrDefault(activity, "x-odm-business-unit", MeterSdk.getBusinessUnit(activity))
                .compareToIgnoreCase("NPM");

        TextView introHeader = (TextView) view.findViewById(R.id.intro_header);
        introHeader.setText(strings.getEulaString(this.activity, R.string.notification_enable));

        TextView step1Text = (TextView) view.findViewById(R.id.step_1_text);
        // Step and status texts use getEulaCharSequence, while the title, header and button use
        // getEulaString.
        step1Text.setText(strings.getEulaCharSequence(this.activity, R.string.notification_access_step_1));

        TextView step1Detail = (TextView) view.findViewById(R.id.step_1_detail);
        // The first step's detail reuses vpn_text_item_2, the same string shown as the second item
        // on the VPN screen.
        step1Detail.setText(strings.getEulaCharSequence(this.activity, R.string.vpn_text_item_2));

        TextView step2Text = (TextView) view.findViewById(R.id.step_2_text);
        step2Text.setText(strings.getEulaCharSequence(this.activity, R.string.notification_access_step_2));

        TextView step2Detail = (TextView) view.findViewById(R.id.step_2_detail);
        // The second step's detail likewise reuses vpn_text_item_4 from the VPN screen.
        step2Detail.setText(strings.getEulaCharSequence(this.activity, R.string.vpn_text_item_4));

        TextView step3Text = (TextView) view.findViewById(R.id.step_3_text);
        step3Text.setText(strings.getEulaCharSequence(this.activity, R.string.notification_access_step_3));

        TextView statusViewHeader = (TextView) view.findViewById(R.id.status_label_text);
        statusViewHeader.setText(strings.getEulaCharSequence(this.activity, R.string.notification_access_status_body));

        TextView statusReponseView = (TextView) view.findViewById(R.id.status_response_text);
        statusReponseView.setText(strings.getEulaCharSequence(this.activity, R.string.notification_access_status_body_ranked_networks));

        // Looked up as a Button but held as a TextView, since only setText and a click listener
        // are needed.
        TextView okBtn = (Button) view.findViewById(R.id.accept_button);
        okBtn.setText(strings.getEulaString(this.activity, R.string.ok));
        // Every click goes to onAcceptClicked with the clicked view.
        okBtn.setOnClickListener(view1 -> onAcceptClicked(view1));

        // OK receives initial focus through the layout policy chosen for this activity.
        LayoutPolicyFactory.getInstance().getPolicy(activity).focusView(okBtn);

        TypefaceManager typeMgr = TypefaceManager.getInstance(activity);

        // All step and status texts get the secondary font. The title and intro header keep the
        // font from the layout.
        typeMgr.applyFont((TextView) view.findViewById(R.id.step_1_text), TypefaceManager.FontStyle.SECONDARY);
        typeMgr.applyFont((TextView) view.findViewById(R.id.step_1_detail), TypefaceManager.FontStyle.SECONDARY);
        typeMgr.applyFont((TextView) view.findViewById(R.id.step_2_text), TypefaceManager.FontStyle.SECONDARY);
        typeMgr.applyFont((TextView) view.findViewById(R.id.step_2_detail), TypefaceManager.FontStyle.SECONDARY);
        typeMgr.applyFont((TextView) view.findViewById(R.id.step_3_text), TypefaceManager.FontStyle.SECONDARY);
        typeMgr.applyFont((TextView) view.findViewById(R.id.status_label_text), TypefaceManager.FontStyle.SECONDARY);
        typeMgr.applyFont((TextView) view.findViewById(R.id.status_response_text), TypefaceManager.FontStyle.SECONDARY);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void onAcceptClicked(View view) {

        // The flag defaults to false, so unless it is stored as true, both acceptance flags are
        // written true here, before the settings screen even opens. When it is true, nothing is
        // written.
        if (!ParamStore.getInstance().getBooleanOrDefault(getActivity(), "is_notification_permission_mandatory", false)) {
            ParamStore.getInstance().setBooleanValue(getActivity(), "notification_access_accepted_at_initial_setup", true);
            ParamStore.getInstance().setBooleanValue(getActivity(), "notifications_access_permission", true);
        }

        // The listener is notified first, and the settings screen is requested afterwards, using
        // the activity stored in onAttach.
        listener.onNotificationAccessAccepted();
        analytics.showNotificationAccessSettings(activity, logTag);
    }

    public interface OnNotificationAccessAcceptedListener {
        void onNotificationAccessAccepted();
    }
}
