/*
 * Drives NoodleNews promotions: init creates the single delegate, loads the native library, counts
 * the launch in the activity's preferences, starts a session and registers the delegate.
 * showNoodleNewsCreative shows a pending creative after 3000 ms or retries on timer threads, and
 * the delegate callbacks then silence and restore game audio through NoodleXBridge.handleCreative
 * or a Java callable, chosen by NoodleXBridge.jni. Most entry points return early on Android TV.
 */
package com.obvilor.NoodleX;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obvilor.noodlenews.INoodleNewsClientDelegate;
import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.promotion.Creative;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class NoodleXNews implements INoodleNewsClientDelegate {

    /**
     * Non-null after the first init, which makes later init calls return early; it is also the
     * object NoodleNewsClient calls back.
     */
    private static NoodleXNews mInstance;

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor prefEditor;
    private static String launchCount = "NumberOfLaunches";

    private static Callable<Void> creativeAudioCallable;
    private static boolean muteAudio;

    /**
     * Audio states from the last showNoodleNewsCreative call, reused by the retry timer and
     * restored on dismiss.
     */
    private static boolean musicEnabled = false;
    private static boolean effectsEnabled = false;

    /**
     * Launch gate for canShowCreative; at 0 it passes for any count that isn't negative.
     */
    private static int minLaunches = 0;

    //Timer and number of attempts variables
    private static int showAttempts;
    /**
     * Retries run while showAttempts is below this, so with 2 one request checks up to three
     * times, now and after 3 and 6 seconds. showAttempts is only reset in init, so spent retries
     * are not given back to later requests.
     */
    private static int maxAttempts = 2;

    public static void init() {

        Log.d("NoodleX", "NEWS~ Initializing NoodleXNews...");

        if (mInstance != null) {
            Log.d("NoodleX", "NEWS~ NoodleXNews already initialized.");
            return;
        }

        mInstance = new NoodleXNews();

        //Load native library
        System.loadLibrary("nativeNoodleNews");

        //Pulling preferences from activity
        preferences = NoodleXBridge.mActivity.get().getPreferences(Context.MODE_PRIVATE);
        // Preferences are loaded before incrementLaunchCounter, which returns early while they are
        // null.
        prefEditor = preferences.edit();

        //Incrementing launch counter
        incrementLaunchCounter();

        showAttempts = 0;

        //Start NoodleNews session
        startNoodleNewsSession(NoodleXBridge.mActivity.get());

        //Set delegate
        NoodleNewsClient.setDelegate(mInstance);

        Log.d("NoodleX", "NEWS~ NoodleXNews initialization complete!");

    }

    ////EXPOSURE, INCREMENTING LAUNCHES, AND TIMERS///

    public static void incrementLaunchCounter() {

        if (preferences == null) {
            Log.d("NoodleX", "NEWS~ Cannot show increment launch counter, preferences not initialized..");
            return;
        }

        if (NoodleXBridge.debug) {
            Log.d("NoodleX", "NEWS~ Incrementing launch counter");
        }

        //Incrementing launch counter
        int launches = preferences.getInt(launchCount, 0);
        // Read, add one, store with apply: a stored 4 becomes 5, the same value NoodleXBridge.init
        // already put in numberOfLaunches.
        prefEditor.putInt(launchCount, (launches + 1));
        prefEditor.apply();

        if (NoodleXBridge.debug) {
            Log.d("NoodleX", "NEWS~ Number of launches: " + preferences.getInt(launchCount, 0));
        }

    }

    /// noodlenews stuff ///
    ////////////////////////////////////////
    //no NoodleNews session is started on Android TV devices
    public static void startNoodleNewsSession(Activity activity) {
        if (NoodleXBridge.isAndroidTV())
            return;

        NoodleNewsClient.startSession(activity, "google");
    }

    ///CREATIVE LOGIC///

    public static boolean noodlenewsMuteAudio() {
        return muteAudio;
    }

    public static void setCreativesCallable(Callable<Void> function) {
        creativeAudioCallable = function;
    }

    /**
     * Called from NoodleXBridge.showCreative and again by itself from a timer thread on each
     * retry.
     */
    public static void showNoodleNewsCreative(boolean musicState, boolean effectsState) {
        if (NoodleXBridge.isAndroidTV())
            return;

        musicEnabled = musicState;
        effectsEnabled = effectsState;

       if (canShowCreative()) {
            Log.d("NoodleX", "NEWS~ Showing Creative.");
            //This timer lets a creative show up after the specified delay
            final Timer showCreativeTimer = new Timer();
            showCreativeTimer.schedule(new TimerTask() {
                public void run() {
                    // Ends the timer's thread once this one task has run.
                    showCreativeTimer.cancel();
                    NoodleNewsClient.showCreative();
                }
            }, 3000);
        } else {
            Log.d("NoodleX", "NEWS~ Creative unavailable, waiting 3 seconds to try again...");
            // With showAttempts and maxAttempts both 2, no timer is scheduled and the request is
            // dropped.
            if(showAttempts >= maxAttempts) {
                return;
            }
            //This timer retries to show a creative after the specified amount of seconds
            final Timer showCreativeTimer = new Timer();
            showCreativeTimer.schedule(new TimerTask() {
                public void run() {
                    // Ends the timer's thread once this one task has run.
                    showCreativeTimer.cancel();
                    // Counted on the timer thread before the retry, which reuses the stored audio
                    // states rather than new arguments.
                    showAttempts++;
                    showNoodleNewsCreative(musicEnabled, effectsEnabled);
                }
            }, 3000);
        }
    }

    /**
     * False on Android TV or before init; otherwise true only when NoodleNews has a pending
     * creative and the launch count reaches minLaunches.
     */
    public static boolean canShowCreative() {
        if (NoodleXBridge.isAndroidTV())
            return false;

        if (preferences == null) {
            Log.d("NoodleX", "NEWS~ Cannot show exposure, preferences not initialized..");
            return false;
        }

        boolean canShow = NoodleNewsClient.hasPendingCreative();

        int launches = preferences.getInt(launchCount, 0);

        //Check launches
        if (launches < minLaunches) {
            canShow = false;
        }

        return canShow;
    }

    ///DELEGATES///
    //Gets called before a creative is shown
    @Override
    public void willShowCreative(Creative aCreative, final boolean muteAudio) {
        if (NoodleXBridge.isAndroidTV())
            return;
        if (NoodleXBridge.debug) {
            Log.d("NoodleX", "NEWS~ showing creative, shouldMute: " + muteAudio);
        }
        // Qualified because the parameter hides the static field; set before the calls below so a
        // callable reading noodlenewsMuteAudio sees the new value.
        NoodleXNews.muteAudio = muteAudio;

        try {
            if (NoodleXBridge.jni) {
                if (NoodleXBridge.debug) {
                    Log.d("NoodleX", "NEWS~ will show creative JNI callback...");
                }
                // Game audio is silenced only when muting is asked for and music or effects is on;
                // the Java callable, by contrast, runs on every show.
                if (muteAudio && (musicEnabled || effectsEnabled)) {
                    NoodleXBridge.handleCreative(false, false);
                }
            } else {
                if (creativeAudioCallable != null) {
                    creativeAudioCallable.call();
                }
            }
        } catch (Exception e) {
            Log.d("NoodleX", "NEWS~ Exception in dismiss creative callable: " + e.toString());
        }
    }

    @Override
    public void didDismissCreative(Creative aCreative, boolean shouldMute) {
        if (NoodleXBridge.isAndroidTV())
            return;
        if (NoodleXBridge.debug) {
            Log.d("NoodleX", "NEWS~ dismissing creative.");
        }
        muteAudio = shouldMute;
        NoodleXBridge.setImmersiveMode();

        try {
            if (NoodleXBridge.jni) {
                // Always sends the recorded states, even if nothing was silenced on show; with
                // music on and effects off this is handleCreative(true, false).
                NoodleXBridge.handleCreative(musicEnabled, effectsEnabled);
            } else {
                if (creativeAudioCallable != null) {
                    creativeAudioCallable.call();
                }
            }
        } catch (Exception e) {
            Log.d("NoodleX", "NEWS~ Exception in dismiss creative callable: " + e.toString());
        }
    }

    @Override
    public void willShowMoreGames() {
        if (NoodleXBridge.isAndroidTV())
            return;
        // Logged on every call, not only in debug mode.
        Log.d("NoodleX", "NEWS~ noodlenews ID: " + NoodleNewsClient.getSupportIdentifier());

        if (NoodleXBridge.debug) {
            Log.d("NoodleX", "NEWS~ WillShowMoreGames delegate called.");
        }

    }

    @Override
    public void didDismissMoreGames() {
        if (NoodleXBridge.isAndroidTV())
            return;
        if (NoodleXBridge.debug) {
            Log.d("NoodleX", "NEWS~ Dismissing More Games, and setting immersive mode");
        }
        NoodleXBridge.setImmersiveMode();

    }

	/// more games ///
    public static void showMoreGames() {
        if (NoodleXBridge.isAndroidTV())
            return;
        NoodleNewsClient.showMoreGames();
    }

}
