/*
 * Presents a VPN explanation screen in the onboarding flow: a heading, seven text items from
 * localized strings, and an OK button that gets initial focus. The host must implement
 * OnVpnAcceptedListener, which onAttach casts and stores. The OK button only calls onVpnAccepted,
 * leaving any follow-up to the host. Unlike the other screens in this package, this one keeps no
 * activity field and takes its context from the inflated view.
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

import app.meter.MeterSdk;
import app.meter.ui.LayoutPolicyFactory;
import app.util2.ParamStore;
import eula.EulaUtil;

public final class VpnFragment extends OnboardingScreenFragment {

	/**
	 * Public, but normally set by onAttach from the host activity.
	 */
	public OnVpnAcceptedListener listener;
    private final EulaUtil strings = EulaUtil.getInstance();

    private final String errorMessage = " must implement OnVpnAcceptedListener";

	public VpnFragment() {
	}

	@Override
	public OnboardingScreen getScreenType() {
		return OnboardingScreen.VPN_SCREEN;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A host without the interface fails here with a ClassCastException that names the
		// activity.
		try {
			this.listener = (OnVpnAcceptedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + errorMessage);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vpn_fragment, container, false);

		TextView title = (TextView) view.findViewById(R.id.toolbar_title);
        // Each string lookup uses the inflated view's context rather than a stored activity.
        title.setText(strings.getEulaString(view.getContext(), R.string.eu_label_need_help));

        ParamStore.getInstance().getStringOrDefault(view.getContext(), "x-odm-business-unit", MeterSdk.getBusinessUnit(view.getContext()))
                .compareToIgnoreCase("NPM");

		TextView introHeader = (TextView) view.findViewById(R.id.intro_header);
        introHeader.setText(strings.getEulaString(view.getContext(), R.string.vpn_subheading));

        TextView item1 = (TextView) view.findViewById(R.id.vpn_item_1);
        item1.setText(strings.getEulaCharSequence(view.getContext(), R.string.vpn_text_item_1));

        TextView item2 = (TextView) view.findViewById(R.id.vpn_item_2);
        item2.setText(strings.getEulaCharSequence(view.getContext(), R.string.vpn_text_item_2));

        TextView item3 = (TextView) view.findViewById(R.id.vpn_item_3);
        item3.setText(strings.getEulaCharSequence(view.getContext(), R.string.vpn_text_item_3));

        TextView item4 = (TextView) view.findViewById(R.id.vpn_item_4);
        item4.setText(strings.getEulaCharSequence(view.getContext(), R.string.vpn_text_item_4));

        TextView item5 = (TextView) view.findViewById(R.id.vpn_item_5);
        item5.setText(strings.getEulaCharSequence(view.getContext(), R.string.vpn_text_item_5));

        TextView item6 = (TextView) view.findViewById(R.id.vpn_item_6);
        // The sixth item shows notification_access_status_body, the same string used as the status
        // header on the notification access screen.
        item6.setText(strings.getEulaCharSequence(view.getContext(), R.string.notification_access_status_body));

        TextView item7 = (TextView) view.findViewById(R.id.vpn_item_7);
        item7.setText(strings.getEulaCharSequence(view.getContext(), R.string.vpn_text_item_7));

        TextView okBtn = (Button) view.findViewById(R.id.accept_button);
		okBtn.setText(strings.getEulaString(view.getContext(), R.string.ok));
		// The click forwards to onAcceptClicked.
		okBtn.setOnClickListener(view1 -> onAcceptClicked(view1));
		
		// requireActivity throws IllegalStateException when detached, but during onCreateView the
		// fragment is attached.
		LayoutPolicyFactory.getInstance().getPolicy(requireActivity()).focusView(okBtn);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void onAcceptClicked(View view) {
		// Uses the listener captured in onAttach and does nothing else.
		listener.onVpnAccepted();
	}

    public interface OnVpnAcceptedListener {

        void onVpnAccepted();

    }
}
