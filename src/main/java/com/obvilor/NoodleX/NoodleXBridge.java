/*
 * Static facade the game calls for platform services: most methods hand off to NoodleXNative,
 * NoodleXGPGS, NoodleXFlurry or NoodleXNews, and the lifecycle hooks pass the host activity's
 * callbacks on to those modules. onCreate with no saved state runs init, which keeps the activity
 * in a weak reference, counts the launch, brings up the modules and, when killOnFailedLicenseCheck
 * is set, starts a license check whose failure logs an event and closes the app. NoodleXFlurry and
 * NoodleXNews read the activity back from mActivity, so init or onCreate must run before other
 * calls. The three native methods have no Java body; NoodleXNews calls handleCreative to change
 * game audio around promotional creatives.
 */
package com.obvilor.NoodleX;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

public class NoodleXBridge {

    /**
     * A weak reference, so this static field does not keep the activity alive; get() returns null
     * once the activity is collected, and init, onResume, NoodleXFlurry and NoodleXNews use get()
     * directly, so the activity must still be alive when they run.
     */
    public static WeakReference<Activity> mActivity;

    /**
     * Only gates extra log lines in NoodleXNews; set through setDebug.
     */
    public static boolean debug = false;

	//block of constants needed for platform specific implementation
	public static final int NOODLEX_SUCCESS = 0;
	public static final int NOODLEX_ERROR = 1;
	public static final int NOODLEX_CANCEL = 2;
	public static final int NOODLEX_STARTING = 3;
	public static final int NOODLEX_IN_PROGRESS = 4;
	public static final int NOODLEX_PAUSED = 5;

	public static final int NOODLEX_WRITE_EXTERNAL_STORAGE = 0;

    public static final int NO_PERMISSION = -1;

    /**
     * Chooses how NoodleXNews reacts to creatives: true calls the native handleCreative, false
     * calls the Java callable set through setCreativesCallable.
     */
    public static boolean jni = true;

    /**
     * Read only inside init: when true the license callback is registered and the check started,
     * so changing it after init has no effect.
     */
    public static boolean killOnFailedLicenseCheck = true;

    /**
     * Key of the launch count in the activity's private preferences; NoodleXNews uses the same
     * string.
     */
    public static final String NUMBER_LAUNCHES = "NumberOfLaunches";
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor prefEditor;
    /**
     * Launch count including this launch, computed in init and left at 0 if init never ran. With a
     * stored count of 4, init sets this to 5 and NoodleXNews.init then stores 5.
     */
    public static int numberOfLaunches = 0;

	/**
	 * Passed unchanged to checkApplicationLicense in init, so it has to be set before init runs.
	 */
	public static String pubKey = "YOUR_LICENSE_PUBLIC_KEY";

    //Main Module
    public static final String TAG = "NoodleX";

    /**
     * Order matters: mActivity is set first because NoodleXFlurry.init and NoodleXNews.init read
     * it, and NoodleXNative.init runs before NoodleXNews.init, which reaches
     * NoodleXNative.isAndroidTV through startNoodleNewsSession. A second call recomputes
     * numberOfLaunches, while NoodleXFlurry.init and NoodleXNews.init return without doing
     * anything.
     */
    public static void init(Activity activity){
        Log.d(TAG, "Initializing NoodleXBridge...");
        mActivity = new WeakReference<>(activity);
        // The same preferences file NoodleXNews reads its launch count from under the same key.
        preferences = mActivity.get().getPreferences(Context.MODE_PRIVATE);
        prefEditor = preferences.edit();
        numberOfLaunches = preferences.getInt(NUMBER_LAUNCHES, 0);
        numberOfLaunches++;
        prefEditor.putInt(NUMBER_LAUNCHES, numberOfLaunches);
        NoodleXNative.init();
        NoodleXFlurry.init();
        NoodleXGPGS.init();
        NoodleXNews.init();

        // Check for license, if not valid then kill the app
        if (killOnFailedLicenseCheck) {
            // Registered before the check starts, so the callback is already in place whenever the
            // result arrives.
            NoodleXNative.setLicenceCheckCallback(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // On failure the event goes to Flurry with no parameters, then this thread
                    // waits 3000 ms before forceClose; a passing check just returns null.
                    if (!NoodleXNative.applicationHasPassedLicenseCheck()) {
                        logEvent("PIRATE_DETECTED",null);
                        Thread.sleep(3000);
                        forceClose();
                    }
                    return null;
                }
            });

            NoodleXNative.checkApplicationLicense(pubKey);
        }

        Log.d(TAG, "NoodleXBridge initialization complete!");
    }
	
    public static void setDebug(Boolean flag) {
        debug = flag;
    }

    /**
     * A null bundle means a fresh start and runs the full init; with a saved bundle only the
     * activity reference is refreshed, so the static state from the earlier init is kept, modules
     * are not initialized again and the launch is not counted.
     */
    public static void onCreate(Bundle savedInstanceState, Activity activity) {
        if (savedInstanceState == null) {
            Log.d(TAG, "NoodleXBridge savedInstanceState NULL");
            init(activity);
        } else {
            Log.d(TAG, "NoodleXBridge savedInstanceState not NULL");
            mActivity = new WeakReference<>(activity);
        }
    }

    public static void onSaveInstanceState(Bundle outstate) {

    }

    /**
     * Starts a NoodleNews session on every resume, in addition to the one NoodleXNews.init starts;
     * on Android TV that call returns at once.
     */
    public static void onResume(){
        NoodleXGPGS.onResume();
        NoodleXNative.onResume();
        NoodleXNews.startNoodleNewsSession(mActivity.get());
    }

    public static void onPause(){
        NoodleXGPGS.onPause();
    }

    public static void onStart(){
    	NoodleXFlurry.onStart();
    }

    public static void onStop(){
        NoodleXGPGS.onStop();
        NoodleXFlurry.onStop();
    }

    public static void onDestroy() {

    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        NoodleXGPGS.onActivityResult(requestCode,resultCode,data);
    }

    //Tell native code the results from the permission request.
    public static void onRequestPermissionsResult(int requestCode,
                                                  String[] permissions, int[] grantResults){
        NoodleXNative.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
        NoodleXNative.onWindowFocusChanged(hasFocus);
    }

    public static void findAndSetUserID() {
        NoodleXNative.getAdvertisingID();
    }

    //Flurry Module
    public static void setUserProperty(String type, String value) {
    	// Packs the single pair into a map and logs it as a USER_PROPERTY event, so
    	// setUserProperty with level and 5 logs USER_PROPERTY with {level=5}.
    	HashMap<String, String> map = new HashMap<>();
    	map.put(type, value);
    	logEvent("USER_PROPERTY", map);
    }

    /**
     * A null map is allowed, since NoodleXFlurry then logs the bare event; Flurry is built on
     * demand if init hasn't run, which still needs mActivity to be set.
     */
    public static void logEvent(String id, HashMap<String,String> parameters) {
        NoodleXFlurry.logEvent(id,parameters);
    }
    
    /**
     * Declared native with no Java body, so its behaviour lives entirely on the native side.
     */
    public native static void authenticationComplete(boolean success);

    //the device locale, e.g. "en_US", "en" and "US"
    public static String getLocalizationCode() {
        return Locale.getDefault().toString();
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static void sendAppToBackground() {
        NoodleXNative.sendAppToBackground();
    }

    //Misc
    public static boolean isAndroidTV() {
        return NoodleXNative.isAndroidTV();
    }

    public static void shareText(String text) {
        NoodleXNative.shareText(text);
    }

    public static void shareImageWithText(String fileName, String text) {
        NoodleXNative.shareImageWithText(fileName, text);
    }

    public static String getPhotosDirectory() {
        return NoodleXNative.getPhotosDirectory();
    }

    public static void openURL(String url) {
        NoodleXNative.openURL(url);
    }

    public static String getVersionNumber() {
        return NoodleXNative.getVersionNumber();
    }

    public static int getVersionCode() {
        return NoodleXNative.getVersionCode();
    }

    public static float getScreenHeightInches() {
        return NoodleXNative.getScreenHeightInches();
    }

    public static float getScreenWidthInches() {
        return NoodleXNative.getScreenWidthInches();
    }

    public static int getScreenHeightPixels() {
        return NoodleXNative.getScreenHeightPixels();
    }

    public static int getScreenWidthPixels() {
        return NoodleXNative.getScreenWidthPixels();
    }

    public static float getScreenHeightDPI() {
        return NoodleXNative.getScreenHeightDPI();
    }

    public static float getScreenWidthDPI() {
        return NoodleXNative.getScreenWidthDPI();
    }

    /**
     * Each callable is paired with the button text in the same position, and all of them are
     * passed on unchanged; the two- and three-button versions below follow the same rule.
     */
    public static void showOneButtonPopup(String title, String message, String button01Text, Callable<Void> button01Callable) {
        NoodleXNative.showOneButtonPopup(title, message, button01Text, button01Callable);
    }

    public static void showTwoButtonPopup(String title, String message, String button01Text, String button02Text, Callable<Void> button01Callable, Callable<Void> button02Callable) {
        NoodleXNative.showTwoButtonPopup(title, message, button01Text, button02Text, button01Callable, button02Callable);
    }

    public static void showThreeButtonPopup(String title, String message, String button01Text, String button02Text, String button03Text, Callable<Void> button01Callable, Callable<Void> button02Callable, Callable<Void> button03Callable) {
        NoodleXNative.showThreeButtonPopup(title, message, button01Text, button02Text, button03Text, button01Callable, button02Callable, button03Callable);
    }

    public static void requestPermission(int permission) {
        NoodleXNative.requestPermission(permission);
    }

    public static boolean havePermission(int permission) {
        return NoodleXNative.havePermission(permission);
    }

    public static void setPermissionCompleteCallback(Callable<Void> permissionCompleteCallable) {
        NoodleXNative.setPermissionCompleteCallback(permissionCompleteCallable);
    }

    public static void setImmersiveMode() {
        NoodleXNative.setImmersiveMode();
    }

    public static void keepScreenOn() {
        NoodleXNative.keepScreenOn();
    }

    /**
     * init already calls these two, in this order, when killOnFailedLicenseCheck is true.
     */
    public static void setLicenceCheckCallback(Callable<Void> licenseCheckCallback) {
        NoodleXNative.setLicenceCheckCallback(licenseCheckCallback);
    }

    public static void checkApplicationLicense(String pubKey) {
        NoodleXNative.checkApplicationLicense(pubKey);
    }

    public static boolean applicationHasPassedLicenseCheck() {
        return NoodleXNative.applicationHasPassedLicenseCheck();
    }

    /**
     * Also reached from the license callback in init after a failed check.
     */
    public static void forceClose() {
        NoodleXNative.forceClose();
    }

    //Save Files Module
    public static String getSaveDirectory() {
        return NoodleXNative.getSaveDirectory();
    }

    public static byte[] compressSaveDirectory() {
        return NoodleXNative.compressSaveDirectory();
    }

    public static void extractSaveDirectory(byte[] saveFile) {
        NoodleXNative.extractSaveDirectory(saveFile);
    }

	public static boolean doesSharedPreferenceExist(String prefName) {
        return NoodleXNative.doesSharedPreferenceExist(prefName);
    }

	public static void removeSharedPreference(String prefName) {
        NoodleXNative.removeSharedPreference(prefName);
    }

    public static void setSharedPreferenceBool(String prefName, boolean prefBool) {
        NoodleXNative.setSharedPreferenceBool(prefName, prefBool);
    }

    public static boolean getSharedPreferencesBool(String prefName) {
        return NoodleXNative.getSharedPreferencesBool(prefName);
    }

    public static void setSharedPreferencesInt(String prefName, int prefInt) {
        NoodleXNative.setSharedPreferencesInt(prefName, prefInt);
    }

    public static int getSharedPreferencesInt(String prefName) {
        return NoodleXNative.getSharedPreferencesInt(prefName);
    }

    public static void setSharedPreferencesLong(String prefName, long prefLong) {
        NoodleXNative.setSharedPreferencesLong(prefName, prefLong);
    }

    public static long getSharedPreferencesLong(String prefName) {
        return NoodleXNative.getSharedPreferencesLong(prefName);
    }

    public static void setSharedPreferencesString(String prefName, String prefString) {
        NoodleXNative.setSharedPreferencesString(prefName, prefString);
    }

    public static String getSharedPreferencesString(String prefName) {
        return NoodleXNative.getSharedPreferencesString(prefName);
    }

    public static void setSharedPreferencesStringSet(String prefName, Set<String> prefStringSet) {
        NoodleXNative.setSharedPreferencesStringSet(prefName, prefStringSet);
    }

    public static Set<String> getSharedPreferencesStringSet(String prefName) {
        return NoodleXNative.getSharedPreferencesStringSet(prefName);
    }

    public static void setSharedPreferencesFloat(String prefName, float prefFloat) {
        NoodleXNative.setSharedPreferencesFloat(prefName, prefFloat);
    }

    public static float getSharedPreferencesFloat(String prefName) {
        return NoodleXNative.getSharedPreferencesFloat(prefName);
    }

    //GPGS Module
    public static void setAuthenticateCompleteCallback(Callable<Void> authenticateCompletionHandler) {
        NoodleXGPGS.setAuthenticateCompleteCallback(authenticateCompletionHandler);
    }

    public static void authenticateGPGS(){
        NoodleXGPGS.authenticate();
    }

    /**
     * Boxed Boolean, returned straight from NoodleXGPGS.isAuthenticated.
     */
    public static Boolean isAuthenticatedGPGS(){
        return NoodleXGPGS.isAuthenticated();
    }

    public static void handleSignInSignOutGPGS(){
        NoodleXGPGS.handleSignInSignOut();
    }

    public static void handleViewAchievementsGPGS(){
        NoodleXGPGS.handleViewAchievements();
    }

    public static void handleUnlockAchievement(String achievementID) {
        NoodleXGPGS.handleUnlockAchievement(achievementID);
    }

    public static void handleIncrementAchievement(String achievementID, int incrementAmount){
        NoodleXGPGS.handleIncrementAchievement(achievementID, incrementAmount);
    }

    public static void submitScoreGPGS(String leaderboardID, int score) {
        NoodleXGPGS.submitScore(leaderboardID, score);
    }

    public static void requestLeaderboardGPGS(String leaderboardID) {
        NoodleXGPGS.requestLeaderboard(leaderboardID);
    }

    public static String getCloudSaveString() {
        return NoodleXGPGS.getCloudSaveString();
    }

    public static void setCloudLoadCallback(Callable<Void> function) {
        NoodleXGPGS.setCloudLoadCallback(function);
    }

    public static void loadFromCloud(Integer playId) {
        NoodleXGPGS.loadFromCloud(playId);
    }

    public static void backupGameDataToCloud() {
        NoodleXGPGS.backupGameDataToCloud();
    }

    public static void saveToCloud(int playId, byte[] data, boolean hasConflict) {
        NoodleXGPGS.saveToCloud(playId, data, hasConflict);
    }

    //NoodleNews Module
    //used for promotional purposes
    public native static void handleCreative(boolean musicEnabled, boolean effectsEnabled);

    /**
     * Records the music and effects states in NoodleXNews; in JNI mode willShowCreative may
     * silence audio with handleCreative(false, false), and didDismissCreative hands these recorded
     * states back through handleCreative.
     */
    public static void showCreative(boolean musicEnabled, boolean effectsEnabled) {
        NoodleXNews.showNoodleNewsCreative(musicEnabled, effectsEnabled);
    }

    public static void showMoreGames() {
        NoodleXNews.showMoreGames();
    }

    /**
     * Returns the mute flag last written by the NoodleNews delegate callbacks; false until the
     * first creative is shown or dismissed.
     */
    public static boolean noodlenewsMuteAudio() {
        return NoodleXNews.noodlenewsMuteAudio();
    }

    public native static void onWindowFocusChangedJNI(boolean hasFocus);

    /**
     * NoodleXNews runs this callable on both show and dismiss, but only while jni is false.
     */
    public static void setCreativesCallable(Callable<Void> creativeAudioCallable) {
        NoodleXNews.setCreativesCallable(creativeAudioCallable);
    }

}
