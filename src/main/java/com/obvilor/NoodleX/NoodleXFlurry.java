/*
 * Wraps FlurryAgent analytics: the agent is built once with the activity held in
 * NoodleXBridge.mActivity, and every public method builds it first if that hasn't happened yet.
 * Calls arriving before NoodleXBridge.init therefore still work as long as mActivity has been set.
 */
package com.obvilor.NoodleX;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class NoodleXFlurry {

    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    /**
     * Set after the builder runs and never cleared, so the agent is built at most once here.
     */
    private static boolean initialized = false;

    public static void init() {
        if (!initialized) {
            Log.d("NoodleX", "Initializing NoodleXFlurry...");
            new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .build(NoodleXBridge.mActivity.get(), FLURRY_API_KEY);
            initialized = true;
            Log.d("NoodleX", "NoodleXFlurry initialization complete!");
        }
    }

    public static void onStart() {
        if (!initialized)
            init();
        FlurryAgent.onStartSession(NoodleXBridge.mActivity.get());
    }

    public static void onStop() {
        if (!initialized)
            init();
        FlurryAgent.onEndSession(NoodleXBridge.mActivity.get());
    }

    public static void setUserId(String userID) {
        if (!initialized)
            init();
        FlurryAgent.setUserId(userID);
    }

    public static void logEvent(String event, Map<String,String> params) {

        if (!initialized)
            init();
        
        // A null map logs the bare event instead of handing null to Flurry.
        if (params == null) {
            FlurryAgent.logEvent(event);
        } else {
           FlurryAgent.logEvent(event, params);
        }

    }

}
