/*
 * Shows the closing onboarding screen with a localized Continue button. onAttach stores the host
 * activity and takes it as the SetupFinishedListener. onCreateView then uses that stored activity
 * for every text lookup, so it depends on onAttach having run first. A click tells the listener
 * that setup is finished and then asks HeartbeatUtil to report ONBOARDING_COMPLETE.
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

import app.login.HeartbeatUtil;
import app.meter.MeterSdk;
import app.meter.ui.LayoutPolicyFactory;
import app.util2.ParamStore;
import eula.EulaUtil;

public final class CongratulationsFragment extends OnboardingScreenFragment {
    private final String errorMessageSuffix = " must implement OnSetupFinishedListener";
    /**
     * Public, so a listener assigned before attach is kept; onAttach only fills it while it is
     * null.
     */
    public SetupFinishedListener listener;

    /**
     * App resources are fetched using this helper.
     */
    private final EulaUtil resourceHelper = EulaUtil.getInstance();
    /**
     * Set in onAttach and used as the Context for EulaUtil and the layout policy.
     */
    private Activity activity;

    public CongratulationsFragment() {
        super();
    }

    /**
     * The listener is told first, then the heartbeat check runs with the fragment's current
     * context.
     */
    private void onContinueClicked(View view) {
        listener.onSetupFinished();

        // Let reporting know this happened.
        HeartbeatUtil.getInstance().checkAndSendHeartbeatIfNeeded(getContext(),
                HeartbeatUtil.HeartbeatReason.ONBOARDING_COMPLETE);
    }

    @Override
    public OnboardingScreen getScreenType() {
        return OnboardingScreen.CONGRATULATIONS_SCREEN;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        try {
            if (listener == null) {
                listener = (SetupFinishedListener) activity;
            }
        } catch (ClassCastException e) {
            // A host that lacks SetupFinishedListener fails here with its own description plus the
            // suffix.
            throw new ClassCastException(activity + errorMessageSuffix);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate our UI resource.
        View view = inflater.inflate(R.layout.activity_congratulations, container, false);

        TextView txt = view.findViewById(R.id.divider);
        txt.setText(resourceHelper.getEulaString(activity, R.string.agmt_add_ancillaryTitle));

        ParamStore pm = ParamStore.getInstance();
        String businessUnit = pm.getStringOrDefault(activity, "x-odm-business-unit", MeterSdk.getBusinessUnit(activity));
        boolean isOptOut = (businessUnit.compareToIgnoreCase("NPM") == 0);

        //TITLE
        txt = view.findViewById(R.id.update1);
        // The locale is compared as text, so only the ja_JP form, in any letter case, shrinks both
        // update texts to 18sp; other locales keep the layout's size.
        String curLocale = resourceHelper.getEulaLocale(activity, false).toString();
        if (curLocale.equalsIgnoreCase("ja_JP")) {
            txt.setTextSize(18);
            txt = view.findViewById(R.id.update2);
            txt.setTextSize(18);
        }
        // Looked up again because the ja_JP branch left txt pointing at update2.
        txt = view.findViewById(R.id.update1);
        txt.setText(resourceHelper.getEulaString(activity, R.string.agreement_updates_one));

        //INTRO
        txt = view.findViewById(R.id.update2);
        txt.setText(resourceHelper.getEulaString(activity, R.string.agreement_updates_two));

        //Continue Button.
        txt = view.findViewById(R.id.btn_continue);
        txt.setText(resourceHelper.getEulaString(activity, R.string.btn_continue));

        // Wire up the Continue button with an event handler, applying the layout policy as wel.
        Button button = view.findViewById(R.id.btn_continue);
        button.setOnClickListener(this::onContinueClicked);
        LayoutPolicyFactory.getInstance().getPolicy(activity).focusView(button);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Implemented by the host activity and called once per Continue click.
     */
    public interface SetupFinishedListener {
        /**
         * Call this method when setup is finished.
         */
        void onSetupFinished();
    }
}
