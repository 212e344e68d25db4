/*
 * Base for onboarding fragments: each subclass reports its OnboardingScreen through getScreenType,
 * which returns SPLASH_SCREEN unless overridden.
 */
package app.home;

import androidx.fragment.app.Fragment;

public abstract class OnboardingScreenFragment extends Fragment {
    public OnboardingScreen getScreenType() {
        return OnboardingScreen.SPLASH_SCREEN;
    }

    public enum OnboardingScreen {
        VPN_SCREEN, CONGRATULATIONS_SCREEN, HOME_SCREEN, NOTIFICATIONS_SCREEN, SETTINGS_SCREEN, SPLASH_SCREEN, NEED_HELP_TAM_SCREEN, SURVEYS_SCREEN, BATTERY_OPTIMIZATION_SCREEN
    }
}
