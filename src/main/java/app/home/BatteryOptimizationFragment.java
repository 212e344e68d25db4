/*
 * Shows the battery-optimization onboarding step and asks Android to exempt the app from battery
 * optimization. onAttach takes the host activity as the BatteryUsageListener, and onCreate fetches
 * the PowerManager and registers the result launcher. onCreateView fills the texts and wires the
 * button to requestBatteryOptimization. The outcome returns through handleOptimizationResult,
 * which rechecks the exemption and tells the listener.
 */
package app.home;

import com.torvetia.odm.metersdkapplication.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.ui.LayoutPolicyFactory;
import app.util2.XiaomiUtil;
import eula.EulaUtil;

public class BatteryOptimizationFragment extends OnboardingScreenFragment {
    public static String TAG = "e";
    private final String errorMessageSuffix = " must implement OnSetupFinishedListener";
    public EulaUtil resourceHelper = EulaUtil.getInstance();
    private PowerManager powerManager = null;
    /**
     * Host activity, set in onAttach; both callbacks in handleOptimizationResult skip it when
     * null.
     */
    private BatteryUsageListener listener = null;
    /**
     * Registered in onCreate; requestBatteryOptimization launches both settings intents through
     * it, so each outcome ends up in handleOptimizationResult.
     */
    private ActivityResultLauncher<Intent> permissionLauncher;

    /**
     * Decides the outcome from the PowerManager exemption state, not the returned code: a
     * RESULT_CANCELED return while the package is exempt still counts as allowed.
     */
    private void handleOptimizationResult(ActivityResult result) {
        boolean isDisabled;
        Log.d(TAG, "requestBatteryOptimization: isGranted: " + result.getResultCode());
        if (powerManager == null) {
            Log.d(TAG, "registerForActivityResult: PowerManager instance cannot be null!");
            return;
        }
        isDisabled = powerManager.isIgnoringBatteryOptimizations(requireContext().getPackageName());
        // Detect whether the device is Xiaomi
        if (!isDisabled && XiaomiUtil.getInstance().isXiaomiDevice()) {
            // Only when PowerManager still reports the app as optimized on a device XiaomiUtil
            // flags does the result code decide: RESULT_OK counts as allowed, anything else as
            // disallowed.
            isDisabled = result.getResultCode() == Activity.RESULT_OK;
        }
        Log.d(TAG, "isBatteryOptimizationDisabled: " + isDisabled);
        if (isDisabled) {
            // Battery Usage permission is granted, set status to allow
            if (listener != null) {
                listener.onBatteryUsageAllowed();
            }
        } else {
            // Battery Usage permission is not granted
            if (listener != null) {
                listener.onBatteryUsageDisallowed();
            }
        }
    }
    private void onRequestClicked(View view) {
        requestBatteryOptimization();
    }

    @SuppressLint("BatteryLife")
    private void requestBatteryOptimization() {
        FieldDiagnosticLog.debug(TAG, "requestBatteryOptimization");
        String packageName;
        Intent intent = new Intent();
        packageName = requireActivity().getPackageName();
        PowerManager pm = (PowerManager) requireActivity().getSystemService(Context.POWER_SERVICE);
        // An app that is already exempt launches nothing, so handleOptimizationResult does not run
        // and the listener hears nothing from this click.
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            return;
        }
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        try {
            permissionLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            FieldDiagnosticLog.errorWithCause(TAG, "Request Battery Optimization", e);
            // Without a handler for the per-app request, fall back to the settings list of all
            // apps, where the user must find this one by hand.
            intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // The toast after this block shows whether or not this launch succeeds, telling the
            // user to choose unrestricted battery usage in App Info.
            try {
                permissionLauncher.launch(intent);
            } catch (ActivityNotFoundException e2) {
                FieldDiagnosticLog.errorWithCause(TAG, "Request Battery Optimization", e2);
            }
            // Show toast to enable "Unrestricted" setting in App Info
            Toast.makeText(requireContext(), getString(R.string.unrestricted_battery_usage, getString(R.string.odm_app_name)), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any other launch failure is logged only; no toast appears and the listener is not
            // called.
            FieldDiagnosticLog.errorWithCause(TAG, "Request Battery Optimization", e);
        }
    }

    @Override
    public OnboardingScreen getScreenType() {
        return OnboardingScreen.BATTERY_OPTIMIZATION_SCREEN;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast runs only while listener is null, so after a later attach the first host
            // stays the listener.
            if (listener == null) {
                listener = (BatteryUsageListener) activity;
            }
        } catch (ClassCastException e) {
            // A host that lacks BatteryUsageListener fails here with its own description plus the
            // suffix.
            throw new ClassCastException(activity + errorMessageSuffix);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        powerManager = (PowerManager) requireActivity().getSystemService(Context.POWER_SERVICE);
        // Registration happens in onCreate because androidx requires launchers to be registered
        // before the fragment is started; registering later throws.
        permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleOptimizationResult(result));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate our UI resource.
        View view = inflater.inflate(R.layout.activity_battery_optimization, container, false);

        TextView txt;
        txt = view.findViewById(R.id.divider);
        txt.setText(resourceHelper.getEulaString(view.getContext(), R.string.agmt_add_ancillaryTitle));

        //TITLE
        txt = view.findViewById(R.id.title);
        txt.setText(resourceHelper.getEulaString(view.getContext(), R.string.battery_optimization_title));

        //MESSAGE
        txt = view.findViewById(R.id.message);
        txt.setText(resourceHelper.getEulaCharSequence(view.getContext(), R.string.battery_optimization_message));

        //Required Access Button.
        txt = view.findViewById(R.id.btn_required_access);
        txt.setText(resourceHelper.getEulaString(view.getContext(), R.string.btn_required_access));

        // Wire up the Required Access button with an event handler, applying the layout policy as wel.
        Button button = view.findViewById(R.id.btn_required_access);
        button.setOnClickListener(this::onRequestClicked);
        LayoutPolicyFactory.getInstance().getPolicy(requireActivity()).focusView(button);

        return view;
    }

    /**
     * Implemented by the host activity; exactly one method is called per handled result, depending
     * on whether the exemption is in effect.
     */
    public interface BatteryUsageListener {
        /**
         * Call this method when battery optimization is allowed.
         */
        void onBatteryUsageAllowed();

        /**
         * Call this method when battery optimization is disallowed.
         */
        void onBatteryUsageDisallowed();
    }
}
