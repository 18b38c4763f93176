/*
 * Hosts the navigation graph. On each resume it refreshes Remote Config, copies three of its
 * values into shared preferences through Utils, and then moves between the clone and main screens
 * by the clone flag. The same resume may show the rate dialog when a stored flag asks for it and
 * enough time has passed since the last showing. Utils is created in contentView, which must run
 * before onResume uses it.
 */
package com.belleren.capp;

import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.belleren.capp.utils.RateTheApp;

import static com.belleren.capp.AppConstantsKt.NEVER_SHOW_RATE_AGAIN;
import static com.belleren.capp.AppConstantsKt.OPEN_RATING_DIALOG;
import static com.belleren.capp.AppConstantsKt.TIME_OF_RATING;
import static com.belleren.capp.AppConstantsKt.WHATS_URL;
import static com.belleren.capp.AppConstantsKt.WHATS_USER_AGENT;

public class MainActivity extends BaseActivity {

    private Utils utils;
    FirebaseRemoteConfig mFirebaseRemoteConfig;


    @Override
    protected int contentView() {
        utils = new Utils(this);
        return R.layout.activity_main;
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* Firebase Remote Config */
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // A zero minimum interval lets every resume fetch fresh values instead of reusing a cached
        // result.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        //fetching remote config data
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    // The listener runs whether the fetch succeeded or failed. On failure the
                    // getters return the last activated values or the XML defaults, and those are
                    // still saved below.
                    final boolean showClone = mFirebaseRemoteConfig.getBoolean("show_clone_messenger_7");
                    String userAgent = mFirebaseRemoteConfig.getString(WHATS_USER_AGENT);
                    String whatsApp = mFirebaseRemoteConfig.getString(WHATS_URL);
                    // Saved to preferences so the values outlast this callback and can be read
                    // without Remote Config.
                    utils.saveToSharedPreferencesString(WHATS_USER_AGENT, userAgent);
                    utils.saveToSharedPreferencesString(WHATS_URL, whatsApp);
                    utils.saveToSharedPreferencesBoolean("show_clone_messenger_7", showClone);

                    // Null if the layout has no host with this id; then no navigation happens, but
                    // the values above are still saved.
                    NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_container);
                    if (navHostFragment != null) {
                        NavController navController = navHostFragment.getNavController();
                        // Clone is shown when it is not enabled locally and the remote flag is on.
                        // Otherwise the clone or main screen gives way to one main screen, which
                        // goes back up to clone when the flag is on; any other screen stays.
                        // Navigation errors are printed rather than thrown, so a resume never
                        // crashes here.
                        if (!utils.isCloneEnabled() && showClone) {
                            try {
                                navController.getCurrentBackStackEntry();
                                navController.navigate(R.id.cloneMessengerFragment);
                                if (navController.getCurrentDestination() != null && navController.getCurrentDestination().getId() == R.id.mainFragment)
                                    navController.navigateUp();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                navController.getCurrentBackStackEntry();
                                int current = navController.getCurrentDestination() != null ? navController.getCurrentDestination().getId() : 0;
                                if (current == R.id.cloneMessengerFragment || current == R.id.mainFragment)
                                    navController.navigate(R.id.mainFragment, null, new NavOptions.Builder().setLaunchSingleTop(true).build());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        /* Rate app */
        if (!utils.readFromSharedPreferencesBoolean(NEVER_SHOW_RATE_AGAIN, false)) {
            boolean openRateDialog = utils.readFromSharedPreferencesBoolean(OPEN_RATING_DIALOG, false);
            if (openRateDialog) {
                int rateInterval = getResources().getInteger(R.integer.app_rater_remind_me_milliseconds);
                long timeOfRating = utils.readFromSharedPreferencesLong(TIME_OF_RATING);

                // Shown only when the last showing is older than the interval. For example, with
                // an interval of 60000 ms, a stored time of 1000000 and a current time of 1070000,
                // 1000000 < 1010000, so the dialog appears.
                if (timeOfRating < System.currentTimeMillis() - rateInterval) {
                    RateTheApp rateTheApp = new RateTheApp();
                    rateTheApp.show(getSupportFragmentManager(), "RateTheApp");
                    Analytics.sendEvent(this, Analytics.EVENT_SHOW_RATE_APP);
                    // Clearing the flag and stamping the time means the dialog waits until
                    // OPEN_RATING_DIALOG is set again and the interval has passed once more.
                    utils.saveToSharedPreferencesBoolean(OPEN_RATING_DIALOG, false);
                    utils.saveToSharedPreferencesLong(TIME_OF_RATING, System.currentTimeMillis());
                }
            }
        }

    }
}
