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

import app.meter.MeterSdk;
import app.meter.ui.LayoutPolicyFactory;
import app.util2.ParamStore;
import eula.EulaUtil;

/**
 * Enables the user to agree with the Disclaimer.
 */
public final class DisclaimerFragment extends Fragment {
    /**
     * Host activity must implement DisclaimerAcceptedListener, or attaching fails with
     * ClassCastException.
     */
    private DisclaimerAcceptedListener listener;
    private final String errorMessageSuffix = " must implement OnDisclaimerAcceptedListener";

    /**
     * App resources are fetched using this helper.
     */
    private final EulaUtil resourceHelper = EulaUtil.getInstance();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Reassigned on every attach, so a new host replaces the previous listener.
            listener = (DisclaimerAcceptedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + errorMessageSuffix);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate our UI resource.
        View view = inflater.inflate(R.layout.activity_disclaimer, container, false);

        TextView txt = view.findViewById(R.id.divider);
        txt.setText(resourceHelper.getEulaString(view.getContext(), R.string.agmt_add_ancillaryTitle));

        ParamStore pm = ParamStore.getInstance();
        // A stored business unit takes precedence over the SDK value, and the comparison below
        // ignores case.
        String businessUnit = pm.getStringOrDefault(view.getContext(), "x-odm-business-unit", MeterSdk.getBusinessUnit(view.getContext()));
        boolean isOptOut = (businessUnit.compareToIgnoreCase("NPM") == 0);

        //INTRO1
        txt = view.findViewById(R.id.intro1);
        txt.setText(resourceHelper.getEulaString(view.getContext(), R.string.disclaimer_intro_1));

        //INTRO2
        txt = view.findViewById(R.id.intro2);
        txt.setText(resourceHelper.getEulaString(view.getContext(), R.string.disclaimer_intro_2));

        //Agree Button.
        txt = view.findViewById(R.id.btn_continue);
        txt.setText(resourceHelper.getEulaString(view.getContext(), R.string.btn_continue));

        // Wire up the Agree button with an event handler, applying the layout policy as wel.
        Button button = view.findViewById(R.id.btn_continue);
        // The click only forwards to the host. This fragment records no acceptance itself.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDisclaimerAccepted();
            }
        });
        // Resolved from the host activity, so this runs only while the fragment is attached.
        LayoutPolicyFactory.getInstance().getPolicy(getActivity()).focusView(button);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public interface DisclaimerAcceptedListener {
        /**
         * Call this method when the user agrees with disclaimer.
         */
        void onDisclaimerAccepted();
    }
}
