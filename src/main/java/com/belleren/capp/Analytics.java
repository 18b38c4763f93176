/*
 * Sends screen names and events to Firebase Analytics through static helpers. Callers pass a
 * Context and one of the label constants below instead of holding an analytics instance, and each
 * call looks up the shared instance again.
 */
package com.belleren.capp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    // CURRENT_SCREEN
    public static final String SCREEN_DIRECT = "Direct Chat Screen";
    public static final String SCREEN_CLONE = "Clone Screen";
    public static final String SCREEN_CLONE_BACKUP = "Backup Clone Screen";
    public static final String SCREEN_RECENT_STATUS = "Recent Status Screen";
    public static final String SCREEN_SAVED_STATUS = "Saved Status Screen";
    public static final String SCREEN_SETTINGS = "Setting Screen";
    public static final String SCREEN_STATUS_PREVIEW = "Status Preview Screen";

    public static final String EVENT_DIRECT = "Send Direct";
    public static final String EVENT_SAVE_STATUS = "Save Status";
    public static final String EVENT_DELETE_STATUS = "Delete Status";
    public static final String EVENT_SHARE_STATUS = "Share Status";
    public static final String EVENT_SHOW_RATE_APP = "Show Rate";

    public static final String EVENT_PARAM_TYPE = "Type";
    public static final String EVENT_PARAM_NUMBER = "number";
    public static final String EVENT_PARAM_MESSAGE = "message";


    /**
     * Labels the activity's current screen with screenName, such as one of the SCREEN constants.
     * Passing null as the class override keeps the activity's own class name in the report.
     */
    public static void setCurrentScreen(Activity activity, String screenName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.setCurrentScreen(activity, screenName, null /* class override */);
    }

    public static void sendEvent(Context context, String event) {
        // An empty Bundle logs the event with no parameters, the same as calling the
        // three-argument overload with an empty bundle.
        Bundle bundle = new Bundle();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * Logs the event with whatever parameters the caller put in the bundle, passed on unchanged.
     */
    public static void sendEvent(Context context, String event, Bundle bundle) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(event, bundle);
    }
}
