/*
 * Shows the usage-access onboarding screen and sends the user to the system usage-access settings.
 * onCreateView fills the texts through EulaUtil and wires the button to requestUsageAccess. That
 * method opens the settings via DialogUtil and records acceptance in ParamStore when the
 * permission is not mandatory. It then sends an APP_USAGE heartbeat and reports nothing back to
 * the host activity.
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

import app.login.HeartbeatUtil;
import app.meter.MeterSdk;
import app.meter.ui.LayoutPolicyFactory;
import app.util2.ParamStore;
import com.torvetia.odm.utilities.DialogUtil;
import eula.EulaUtil;

public final class UsageAccessFragment extends Fragment {

    /**
     * Its only call in this class is openUsagePermissionSettings from requestUsageAccess.
     */
    public DialogUtil odmHelper = DialogUtil.getInstance();

    /**
     * App resources are fetched using this helper.
     */
    public EulaUtil resourceHelper = EulaUtil.getInstance();

    /**
     * Constructor.
     */
    public UsageAccessFragment() {
        super();
    }

    /**
     * Fires when we click on the Required Access button.
     */
    private void requestUsageAccess(View view) {
        // Take the user off to the permission page in Android to request usage access.
        odmHelper.openUsagePermissionSettings(getActivity());

        // The mandatory flag defaults to false, so when the key was never stored both acceptance
        // flags below are written.
        ParamStore pm = ParamStore.getInstance();
        boolean required = pm.getBooleanOrDefault(getActivity(), "is_app_usage_permission_mandatory", false);
        if (required == false)
        {
            ParamStore paramStore = ParamStore.getInstance();
            // Both flags are written at click time, before and regardless of what the user then
            // does in the settings screen; when the permission is mandatory neither is touched
            // here.
            paramStore.setBooleanValue(getActivity(), "app_usage_accepted_at_initial_setup", true);

            paramStore = ParamStore.getInstance();
            paramStore.setBooleanValue(getActivity(), "app_usage_permission", true);
        }

        // Let reporting know this happened.
        HeartbeatUtil.getInstance().checkAndSendHeartbeatIfNeeded(getContext(),
                HeartbeatUtil.HeartbeatReason.APP_USAGE);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate our UI resource.
        View view = inflater.inflate(R.layout.activity_permission_left_aligned, container, false);

        // Every text, including the four points, comes from EulaUtil with the view's context;
        // titles and the button use getEulaString, the rest getEulaCharSequence.
        TextView txt = view.findViewById(R.id.divider);
        txt.setText(resourceHelper.getEulaString(view.getContext(), R.string.agmt_add_ancillaryTitle));

        ParamStore store = ParamStore.getInstance();
        String businessUnit = store.getStringOrDefault(view.getContext(), "x-odm-business-unit", MeterSdk.getBusinessUnit(view.getContext()));
        boolean isOptOut = (businessUnit.compareToIgnoreCase("NPM") == 0);

        //TITLE
        txt = view.findViewById(R.id.title);
        txt.setText(resourceHelper.getEulaString(view.getContext(), R.string.usage_access));

        //INTRO
        txt = view.findViewById(R.id.intro);
        txt.setText(resourceHelper.getEulaCharSequence(view.getContext(), R.string.usage_access_intro_1));

        //POINT1
        txt = view.findViewById(R.id.point1);
        txt.setText(resourceHelper.getEulaCharSequence(view.getContext(), R.string.usage_access_intro_1_text_a));

        //POINT2
        txt = view.findViewById(R.id.point2);
        txt.setText(resourceHelper.getEulaCharSequence(view.getContext(), R.string.usage_access_intro_1_text_b));

        //POINT3
        txt = view.findViewById(R.id.point3);
        txt.setText(resourceHelper.getEulaCharSequence(view.getContext(), R.string.usage_access_intro_1_text_c));

        //POINT4
        txt = view.findViewById(R.id.point4);
        txt.setText(resourceHelper.getEulaCharSequence(view.getContext(), R.string.usage_access_intro_1_text_d));

        //NEXTSTEP
        txt = view.findViewById(R.id.next_step);
        txt.setText(resourceHelper.getEulaCharSequence(view.getContext(), R.string.usage_access_intro_2));

        //INSTRUCTION
        txt = view.findViewById(R.id.instruction);
        txt.setText(resourceHelper.getEulaCharSequence(view.getContext(), R.string.usage_access_instructions));

        //Required Access Button.
        txt = view.findViewById(R.id.btn_required_access);
        txt.setText(resourceHelper.getEulaString(view.getContext(), R.string.btn_required_access));

        // Wire up the Required Access button with an event handler, applying the layout policy as wel.
        Button button = view.findViewById(R.id.btn_required_access);
        // Each click reopens the settings, rewrites the flags when optional, and repeats the
        // heartbeat check.
        button.setOnClickListener(this::requestUsageAccess);
        // The host activity's layout policy is given the button to focus.
        LayoutPolicyFactory.getInstance().getPolicy(getActivity()).focusView(button);



        // The view is returned without any permission check; the screen shows the same content
        // whether or not usage access was already granted.
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
