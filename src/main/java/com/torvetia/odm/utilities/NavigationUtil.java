/*
 * Wires menu and footer views to help, feedback, privacy and rewards actions and opens links that
 * arrive from configuration. Some clicks broadcast intents for the host application's receiver.
 * Others start a background thread that polls LinkUtils.selectLink, or a ParamStore value, every
 * 250 ms until a non-empty link appears. That link is then opened with a view intent, or the
 * rewards web view activity is started. The start methods skip starting a new thread while the
 * previous poller's flag is set: the static polling field for enrollment, and the last runnable's
 * volatile flag for privacy and rewards.
 */
package com.torvetia.odm.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.diagnostics.FieldDiagnosticLog;
import app.links.LinkUtils;
import app.login.IntentActions;
import app.login.LoginHelperFactory;
import app.meter.MeterSdk;
import app.nms.PanelistValidationUtil;
import app.util2.AndroidConstants;
import app.util2.LocaleUtils;
import vpn.service.NamedThreadFactory;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.AppConfig;
import com.torvetia.odm.metersdkapplication.RewardsWebViewActivity;
import eula.EulaUtil;
import eula.PrivacyPolicyUtil;

public class NavigationUtil {
    /**
     * True while the enrollment links polling runnable is active.
     * Setting it to false stops the polling.
     */
    public static boolean polling = false;
    private final String tag = "NMS:NavigationUtil";
    /**
     * Used for selectLink, which supplies the locale-specific links the pollers wait for.
     */
    private final LinkUtils configManager = LinkUtils.getInstance();
    private final IntentActions intentActions = IntentActions.getInstance();
    /**
     * Used for startActivitySafely in openUri.
     */
    private final AndroidConstants activityLauncher = AndroidConstants.getInstance();
    /**
     * Used for the EULA locale and EULA-localised strings.
     */
    private final EulaUtil deviceId = EulaUtil.getInstance();
    private final LocaleUtils analytics = LocaleUtils.getInstance();
    /**
     * Used only for the network connectivity check before privacy polling.
     */
    private final NetworkUtil privacyConsent = NetworkUtil.getInstance();
    /**
     * isPanelistInvalid decides enrolled state for help routing and which privacy link is read.
     */
    private final PanelistValidationUtil preferences = PanelistValidationUtil.getInstance();
    /**
     * Source of the business unit override and the generic privacy URL.
     */
    private final ParamStore remoteConfig = ParamStore.getInstance();
    private final PrivacyPolicyUtil privacyPolicyUpdater = PrivacyPolicyUtil.getInstance();
    private final AppConfig appState = AppConfig.getInstance();
    private final String privacyDialogTag = "displayPrivacyDialog";
    private final String updatingPolicyMessage = "updating offline Privacy Policy...";
    private static final NavigationUtil instance = new NavigationUtil();
    /**
     * Last started privacy and rewards pollers; the start methods read their flags to avoid
     * starting a second thread.
     */
    private PrivacyPolicyRunnable privacyPolicyRunnable;
    private RewardsLinksRunnable rewardsLinksRunnable;

    public NavigationUtil() {
    }

    public static NavigationUtil getInstance() {
        return instance;
    }

    /**
     * Uses custom actions from application. The application must handle it within a broadcast receiver.
     * @param selection    gets disabled.
     * @param enrolled     adapts FEEDBACK or HELP actions.
     * @param businessUnit only NPM gets the HELP action.
     * @param context      from view.
     * @param under        the clicked view.
     */
    void sendHelpOrFeedback(View selection, boolean enrolled, String businessUnit,
                                    Context context, View under) {
        // The view is disabled here and not re-enabled in this method.
        selection.setEnabled(false);
        Intent productAction = new Intent();
        // When enrolled is true, businessUnit must be non-null because compareToIgnoreCase is
        // called on it; when it is false, && short-circuits and the feedback action is sent.
        if (enrolled && businessUnit.compareToIgnoreCase("NPM") == 0) {
            productAction.setAction("com.torvetia.intent.SHOW_NEED_HELP");
        } else {
            productAction.setAction("com.torvetia.intent.SHOW_FEEBACK");
        }
        context.sendBroadcast(productAction);
    }

    /**
     * Opens the privacy policy when the network is available,
     * otherwise asks the application to display the privacy dialog.
     * @param selection   disabled while the click is handled.
     * @param context     from view.
     * @param under       ignored.
     */
    private void onPrivacyClick(View selection, Context context, View under) {
        FieldDiagnosticLog.debug(tag, privacyDialogTag);
        selection.setEnabled(false);
        // Online: poll for the policy link and refresh the stored policy in parallel; offline: let
        // the application show its own dialog.
        if (privacyConsent.isNetworkConnectingOrConnected(context)) {
            startPrivacyPolicyPolling(context);
            updateOfflinePolicy(context);
        } else {
            String privacyIntent = "com.torvetia.intent.DISPLAY_PRIVACY_DIALOG";
            FieldDiagnosticLog.debug(tag, privacyDialogTag);
            context.sendBroadcast(new Intent(privacyIntent));
        }
        // Re-enabled right away because the polling runs on its own thread and this method does
        // not wait for it.
        selection.setEnabled(true);
    }

    private void onRewardsClick(View selection, Context context, View under) {
        selection.setEnabled(false);
        startRewardsPolling(context);
    }

    /**
     * Uses custom actions from application. The application must handle it within a broadcast receiver.
     * @param enrolled     adapts FEEDBACK or HELP actions.
     * @param businessUnit only NPM gets the HELP action.
     * @param context      from view.
     * @param under        the clicked view.
     */
    private void broadcastHelpOrFeedback(boolean enrolled, String businessUnit, Context context, View under) {
        Intent productAction = new Intent();
        if (enrolled && businessUnit.compareToIgnoreCase("NPM") == 0) {
            productAction.setAction("com.torvetia.intent.SHOW_NEED_HELP");
        } else {
            productAction.setAction("com.torvetia.intent.SHOW_FEEBACK");
        }
        context.sendBroadcast(productAction);
    }

    private void updateOfflinePolicy(Context context) {
        // Fetches new policy links only when DialogUtil reports the stored policy as out of date.
        if (!DialogUtil.getInstance().isPrivacyPolicyCurrent(context)) {
            FieldDiagnosticLog.debug(tag, updatingPolicyMessage);
            privacyPolicyUpdater.fetchPolicyLinks(context);
        }
    }

    public Intent createViewIntent(Context context, Uri link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, link);
        // NEW_TASK lets this intent start from a non-Activity context such as an application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void openUri(Context context, Uri link) {
        Intent intent = createViewIntent(context, link);
        activityLauncher.startActivitySafely(context, intent);
    }

    /**
     * Starts a thread only while the static polling flag is false; the runnable sets the flag
     * itself once it runs and clears it when it ends.
     */
    public void startEnrollmentPolling(Context context) {
        EnrollmentLinksRunnable r = new EnrollmentLinksRunnable(context);
        if (!polling) {
            Thread t = NamedThreadFactory.getInstance().newThread(r, tag);
            t.start();
        }
    }

    public void startPrivacyPolicyPolling(Context context) {
        final PrivacyPolicyRunnable r = new PrivacyPolicyRunnable(context);
        // r.polling is set before the thread starts, so a second click that arrives while the
        // thread is still starting sees an active poller.
        if (privacyPolicyRunnable == null || !privacyPolicyRunnable.polling) {
            privacyPolicyRunnable = r;
            r.polling = true;
            Thread t = NamedThreadFactory.getInstance().newThread(r, r.tag);
            t.start();
        }
    }

    public void startRewardsPolling(Context context) {
        final RewardsLinksRunnable r = new RewardsLinksRunnable(context);
        if (rewardsLinksRunnable == null || !rewardsLinksRunnable.polling) {
            rewardsLinksRunnable = r;
            r.polling = true;
            Thread t = NamedThreadFactory.getInstance().newThread(r, r.tag);
            t.start();
        }
    }

    /**
     * menu must be a ViewGroup. Each direct child is matched by id, its two TextViews are filled
     * with EULA-localised strings, and a click handler is attached. Children with other ids are
     * left as they are, unless a hidden rewards item hides a later child.
     */
    public void configureMenuItems(Context container, View menu) {
        String language = deviceId.getEulaLocale(container, false).toString();
        // Used as the enrolled flag that routes help clicks to the help or feedback action.
        boolean visible = !preferences.isPanelistInvalid(container, tag);
        // The remote config value wins; MeterSdk's business unit is only the default.
        String businessUnit = remoteConfig.getStringOrDefault(
                container,
                "x-odm-business-unit",
                MeterSdk.getBusinessUnit(container));
        // set when the rewards item is hidden; the next child with id 2131362031 is then hidden too
        boolean hideFollowing = false;
        for (int i = 0; i < ((ViewGroup) menu).getChildCount(); i++) {
            View ref = ((ViewGroup) menu).getChildAt(i);
            // These may be null for children without such views; they are only dereferenced inside
            // the matched id branches.
            TextView staticView = (TextView) ref.findViewById(2131362104);
            TextView text = (TextView) ref.findViewById(2131362006);
            if (hideFollowing && ref.getId() == 2131362031) {
                ref.setVisibility(View.GONE);
                hideFollowing = false;
            }
            if (ref.getId() == 2131362236) {
                staticView.setText(deviceId.getEulaString(container, 2131951973));
                text.setText(deviceId.getEulaString(container, 2131951730));
                ref.setVisibility(View.VISIBLE);
                ref.setOnClickListener(view -> {
                    sendHelpOrFeedback(ref, visible, businessUnit, container, view);
                });
            } else if (ref.getId() == 2131362241) {
                staticView.setText(deviceId.getEulaString(container, 2131952019));
                text.setText(deviceId.getEulaString(container, 2131951734));
                ref.setVisibility(View.VISIBLE);
                ref.setOnClickListener(view -> {
                    onPrivacyClick(ref, container, view);
                });
            } else if (ref.getId() == 2131361958) {
                // Example: an EULA locale of "ja_JP", or a login helper business unit of "NPM",
                // hides the rewards item and sets hideFollowing. This check uses the login
                // helper's business unit, not the value read above.
                if (!language.equalsIgnoreCase("ja_JP")
                        && !"NPM".equals(LoginHelperFactory.getInstance().getHelper().getBusinessUnit())) {
                    staticView.setText(deviceId.getEulaString(container, 2131951695));
                    text.setText(deviceId.getEulaString(container, 2131951696));
                    ref.setVisibility(View.VISIBLE);
                    ref.setOnClickListener(view -> {
                        onRewardsClick(ref, container, view);
                    });
                } else {
                    ref.setVisibility(View.GONE);
                    hideFollowing = true;
                }
            }
        }
    }

    /**
     * Sets up a footer with a hidden help or feedback item and a visible privacy item. The privacy
     * click follows the same branching as onPrivacyClick without disabling the view.
     */
    public void bindFooter(Context context, View footer) {
        boolean enrolled = !preferences.isPanelistInvalid(context, tag);
        String collection = remoteConfig.getStringOrDefault(
                context,
                "x-odm-business-unit",
                MeterSdk.getBusinessUnit(context));
        TextView lowerText = (TextView) footer.findViewById(2131362236);
        TextView upperText = (TextView) footer.findViewById(2131362311);
        lowerText.setText(deviceId.getEulaString(context, 2131951973));
        // Hidden but still given text and a listener, so making it visible elsewhere is enough to
        // activate it.
        lowerText.setVisibility(View.GONE);
        lowerText.setOnClickListener(view -> {
            broadcastHelpOrFeedback(enrolled, collection, context, view);
        });
        upperText.setText(deviceId.getEulaString(context, 2131952019));
        upperText.setVisibility(View.VISIBLE);
        upperText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FieldDiagnosticLog.debug(tag, privacyDialogTag);
                if (privacyConsent.isNetworkConnectingOrConnected(context)) {
                    startPrivacyPolicyPolling(context);
                    updateOfflinePolicy(context);
                } else {
                    FieldDiagnosticLog.debug(tag, privacyDialogTag);
                    String privacyIntent = "com.torvetia.intent.DISPLAY_PRIVACY_DIALOG";
                    context.sendBroadcast(new Intent(privacyIntent));
                }
            }
        });
    }

    /**
     * Polls for a rewards link; the link only decides when to start RewardsWebViewActivity, and
     * the intent carries no data.
     */
    final class RewardsLinksRunnable implements Runnable {
        public final String tag = "NMS:RewardsRunnable";
        private final Context context;
        /**
         * Volatile because it is written by this thread and read from the thread that calls
         * startRewardsPolling.
         */
        public volatile boolean polling = false;

        public RewardsLinksRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                polling = true;
                String link;
                while (polling) {
                    FieldDiagnosticLog.debug(NavigationUtil.this.tag, "onStart");
                    link = configManager.selectLink(context, "rewards_links", deviceId.getEulaLocale(context, false));
                    if (link != null && !link.isEmpty()) {
                        Uri.parse(link);
                        Intent rewardsIntent = new Intent(context, RewardsWebViewActivity.class);
                        // If this throws, the catch logs it and polling is still cleared below.
                        context.startActivity(rewardsIntent);
                        break;
                    } else {
                        Thread.sleep(250L);
                    }
                }
            } catch (Exception ex) {
                FieldDiagnosticLog.error(NavigationUtil.this.tag, "Exception", ex);
            }
            // Cleared on every exit path, including exceptions, so a later start call can launch a
            // new poller.
            polling = false;
        }
    }

    final class PrivacyPolicyRunnable implements Runnable {
        public final String tag = "NMS:PrivacyPolicyRunnable";
        private final Context context;
        public volatile boolean polling = false;

        public PrivacyPolicyRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                polling = true;
                String link;
                while (polling) {
                    FieldDiagnosticLog.debug(NavigationUtil.this.tag, "onStart");
                    // Enrolled users get the locale-specific policy link; others get the generic
                    // URL from ParamStore.
                    if (!preferences.isPanelistInvalid(context, tag)) {
                        link = configManager.selectLink(context, "privacy_policy_links", deviceId.getEulaLocale(context, false));
                    } else {
                        link = remoteConfig.getString(context, "generic_privacy_url");
                    }
                    if (link != null && !link.isEmpty()) {
                        Uri uri = Uri.parse(link);
                        openUri(context, uri);
                        break;
                    } else {
                        Thread.sleep(250L);
                    }
                }
            } catch (Exception ex) {
                FieldDiagnosticLog.error(NavigationUtil.this.tag, "Exception", ex);
            }
            polling = false;
        }
    }

    /**
     * Uses the outer static polling flag and the outer tag, unlike the other two runnables, which
     * have their own.
     */
    private final class EnrollmentLinksRunnable implements Runnable {
        private final Context context;

        public EnrollmentLinksRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                // Set only once the thread runs, and cleared at the end, so startEnrollmentPolling
                // can start another thread afterwards.
                polling = true;
                String link;
                while (polling) {
                    FieldDiagnosticLog.debug(tag, "onStart");
                    link = configManager.selectLink(context, "enrollment_links", deviceId.getEulaLocale(context, false));
                    if (link != null && !link.isEmpty()) {
                        Uri uri = Uri.parse(link);
                        openUri(context, uri);
                        break;
                    } else {
                        Thread.sleep(250L);
                    }
                }
            } catch (Exception ex) {
                FieldDiagnosticLog.error(tag, "Exception", ex);
            }
            polling = false;
        }
    }
}
