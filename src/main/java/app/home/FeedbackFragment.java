/*
 * Builds a help screen for the onboarding flow. It fills its labels from localized strings,
 * applies fonts and wires three buttons. The host activity must implement OnSendFeedbackListener:
 * onAttach keeps both the listener and the activity, and onCreateView later relies on both. The
 * send button forwards to onSendFeedbackReport, and the "no" button finishes the host activity.
 * Initial focus goes to the "yes" button through the layout policy chosen for the activity.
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
import com.torvetia.odm.utilities.TypefaceManager;
import eula.EulaUtil;

public final class FeedbackFragment extends OnboardingScreenFragment {
	private OnSendFeedbackListener listener;
	private Activity activity;
    private final EulaUtil strings = EulaUtil.getInstance();
	/**
	 * Appended to the activity's toString() to form the ClassCastException message when the host
	 * lacks the listener interface.
	 */
	private final String errorMessage = " must implement OnSendFeedbackListener";

	@Override
	public OnboardingScreen getScreenType() {
		// Tells OnboardingScreenFragment which onboarding step this fragment stands for.
		return OnboardingScreen.NEED_HELP_TAM_SCREEN;
	}

	public FeedbackFragment() {
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored before the cast. onCreateView uses this field as the context for every string and
		// font lookup and as the target of finish().
		this.activity = activity;

		// A failed cast is rethrown with the activity named in the message, so a host without the
		// interface fails at attach time rather than later, when send is clicked.
		try {
			this.listener = (OnSendFeedbackListener) activity;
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
		View view = inflater.inflate(R.layout.feedback_fragment, container, false);
		TextView title = (TextView) view.findViewById(R.id.toolbar_title);
        // Every label is resolved through EulaUtil with the activity as context, not read straight
        // from resources.
        title.setText(strings.getEulaString(this.activity, R.string.eu_label_need_help));

        ParamStore.getInstance().getStringOrDefault(activity, "x-odm-business-unit", MeterSdk.getBusinessUnit(activity))
                .compareToIgnoreCase("NPM");

		TextView msg = (TextView) view.findViewById(R.id.msg);
        msg.setText(strings.getEulaString(activity, R.string.eu_label_need_help_body));
        
        TextView msg2 = (TextView) view.findViewById(R.id.msg2);
        msg2.setText(strings.getEulaString(activity,R.string.eu_label_need_help_clicking_send_body_1));
        
        TextView msg3 = (TextView) view.findViewById(R.id.msg3);
        msg3.setText(strings.getEulaString(activity,R.string.eu_label_need_help_clicking_send_body_2));
        
        TextView msg4 = (TextView) view.findViewById(R.id.msg4);
        msg4.setText(strings.getEulaString(activity,R.string.eu_label_need_help_clicking_send_body_3));
        
        // feedback2_continue is the same view that is later wired as continueBtn, so this "yes"
        // text is that button's label.
        TextView msg5 = (TextView) view.findViewById(R.id.feedback2_continue);
        msg5.setText(strings.getEulaString(activity,R.string.button_yes));
        
        TextView msg6 = (TextView) view.findViewById(R.id.feedback2_send);
        msg6.setText(strings.getEulaString(activity,R.string.eu_action_report_problem));
        
        // continue_btn gets the "no" label, and below it is wired as cancelBtn, which closes the
        // activity.
        TextView msg7 = (TextView) view.findViewById(R.id.continue_btn);
        msg7.setText(strings.getEulaString(activity,R.string.button_no));
        
		Button continueBtn = (Button) view.findViewById(R.id.feedback2_continue);
		continueBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		Button sendButton = (Button) view.findViewById(R.id.feedback2_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is set in onAttach, which runs before onCreateView, so it is
				// non-null by the time this button exists.
				listener.onSendFeedbackReport();
			}

		});

		Button cancelBtn = (Button) view.findViewById(R.id.continue_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes the whole host activity, not just this fragment.
				activity.finish();
			}
		});

		// Initial focus goes to the "yes" button, through whatever policy the factory returns for
		// this activity.
		LayoutPolicyFactory.getInstance().getPolicy(activity).focusView(continueBtn); 
		
		TypefaceManager typeMgr = TypefaceManager.getInstance(activity);

		// The first body line uses the semi-bold primary font and the three follow-up lines use
		// the secondary font. The title and button labels keep the font from the layout.
		typeMgr.applyFont((TextView) view.findViewById(R.id.msg), TypefaceManager.FontStyle.PRIMARY_SEMI_BOLD);
		
		typeMgr.applyFont((TextView) view.findViewById(R.id.msg2), TypefaceManager.FontStyle.SECONDARY);
		typeMgr.applyFont((TextView) view.findViewById(R.id.msg3), TypefaceManager.FontStyle.SECONDARY);
		typeMgr.applyFont((TextView) view.findViewById(R.id.msg4), TypefaceManager.FontStyle.SECONDARY);

		return view;
	}

	public interface OnSendFeedbackListener {
		void onSendFeedbackReport();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
