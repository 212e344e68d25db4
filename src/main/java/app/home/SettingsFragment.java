/*
 * Shows the settings screen: a title, a version label with the installed version text, and a
 * container of menu entries that NavigationUtil sets up. onCreateView keeps the container in a
 * field so that onResume can re-enable its direct children every time the screen comes back.
 */
package app.home;

import com.torvetia.odm.metersdkapplication.R;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.meter.MeterSdk;
import app.util2.ParamStore;
import com.torvetia.odm.utilities.NavigationUtil;
import eula.EulaUtil;

public class SettingsFragment extends OnboardingScreenFragment {
	private Activity activity;
    private final EulaUtil strings = EulaUtil.getInstance();
    /**
     * Null until onCreateView runs, which is why enableChildViews checks it first.
     */
    View settingsContainer;

	private void enableChildViews() {
		if (settingsContainer != null) {
			// Only direct children are enabled, not nested views, and the container must be a
			// ViewGroup for the cast to hold.
			for (int i = 0; i < ((ViewGroup) settingsContainer).getChildCount(); i++) {
				((ViewGroup)settingsContainer).getChildAt(i).setEnabled(true);
			}
		}
	}

	@Override
	public OnboardingScreen getScreenType() {
		return OnboardingScreen.SETTINGS_SCREEN;
	}

	public SettingsFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_fragment, container, false);
        TextView title = (TextView) view.findViewById(R.id.toolbar_title);
        title.setText(strings.getEulaString(this.activity, R.string.eu_label_need_help));

        ParamStore.getInstance().getStringOrDefault(activity, "x-odm-business-unit", MeterSdk.getBusinessUnit(activity))
                .compareToIgnoreCase("NPM");

		TextView versionText = (TextView) view.findViewById(R.id.app_version_text);
		versionText.setText(strings.getEulaString(view.getContext(), R.string.settings_version_name));

		TextView version = (TextView) view.findViewById(R.id.app_version);
		// The version is read for a fixed package name through MeterSdk.
		String versionName = MeterSdk.getMeterVersion(activity, "com.torvetia.odm");
		// If the version is null or empty, the version view keeps its layout text.
		if (!TextUtils.isEmpty(versionName)) {
			String str = strings.getEulaStringWithDefault(activity, R.string.settings_version, versionName);
			version.setText(str);
		}

		settingsContainer = view.findViewById(R.id.container);
		// The container is captured first, then NavigationUtil configures the menu items inside
		// it.
		NavigationUtil.getInstance().configureMenuItems(activity, settingsContainer);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so each direct child of the container is set enabled again.
		enableChildViews();
	}

}
