/*
 * Carries out the platform work that NoodleXBridge forwards: key-value storage, zipping and
 * unzipping the save directory, package and screen queries, view and share intents, dialogs,
 * runtime permissions and the license check. All state is static. The preferences field is filled
 * only by init, and every other method looks up the activity again on each call. Work on the
 * window or on dialogs is posted with runOnUiThread, so callers may be on any thread. Answers that
 * arrive later (permission results, license results, button clicks) are handed back through stored
 * Callables that call() runs, logging any exception a Callable throws instead of passing it on.
 */
package com.obvilor.NoodleX;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Platform calls of NoodleXBridge: preferences, save files, device information, popups,
 * permissions and the license check. Works on NoodleXBridge.mActivity, so init must run first.
 */
public class NoodleXNative {

    private static final String TAG = "NoodleX";
    /**
     * Subdirectory of the app's internal files directory; compressSaveDirectory and
     * extractSaveDirectory both work relative to it.
     */
    private static final String saveDirectoryName = "saves";

    /**
     * Set only by init; every preference method dereferences it, so calling one before init throws
     * NullPointerException.
     */
    private static SharedPreferences preferences;

    /**
     * Run by onRequestPermissionsResult for every answer, granted or not; null means nothing runs.
     */
    private static Callable<Void> permissionCompleteCallback = null;
    /**
     * Takes no arguments, so it has to read the outcome through applicationHasPassedLicenseCheck.
     */
    private static Callable<Void> licenseCheckCallback = null;
    /**
     * False until an answer arrives, and a refusal or error also stores false, so a check still
     * under way reads the same as a failed one.
     */
    private static boolean passedLicenseCheck = false;

    public static void init() {
        Log.d(TAG, "Initializing NoodleXNative...");

        // The activity's private preferences, the file that also holds NumberOfLaunches.
        preferences = NoodleXBridge.mActivity.get().getPreferences(Context.MODE_PRIVATE);

        Log.d(TAG, "NoodleXNative initialization complete!");
    }

    public static void onResume() {
        // Reapplies the immersive flags on every resume, so they hold again once the activity
        // comes back to the front.
        setImmersiveMode();
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
        // Native code hears about focus only when NoodleXBridge.jni is set; the immersive flags
        // are restored on gaining focus, and losing focus leaves them alone.
        if (NoodleXBridge.jni) {
            NoodleXBridge.onWindowFocusChangedJNI(hasFocus);
        }

        if (hasFocus) {
            setImmersiveMode();
        }
    }

    private static void call(Callable<Void> callable) {
        // A null callback is skipped. A throwing one is logged and swallowed, so it cannot break
        // the dialog, permission or license flow that ran it.
        try {
            if (callable != null)
                callable.call();
        } catch (Exception e) {
            Log.e(TAG, "Callback exception: " + e.toString());
        }
    }

    //// PREFERENCES ////

    public static boolean doesSharedPreferenceExist(String prefName) {
        // The getters below fall back to a fixed default for an absent key, so use this to tell a
        // stored false, 0 or null from a missing key.
        return preferences.contains(prefName);
    }

    public static void removeSharedPreference(String prefName) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // read right after it in this process already sees the change.
        preferences.edit().remove(prefName).apply();
    }

    public static void setSharedPreferenceBool(String prefName, boolean prefBool) {
        preferences.edit().putBoolean(prefName, prefBool).apply();
    }

    public static boolean getSharedPreferencesBool(String prefName) {
        // Absent keys read as false here; the int, long and float getters give zero and the string
        // getter null. A key stored with a different type makes SharedPreferences throw
        // ClassCastException.
        return preferences.getBoolean(prefName, false);
    }

    public static void setSharedPreferencesInt(String prefName, int prefInt) {
        preferences.edit().putInt(prefName, prefInt).apply();
    }

    public static int getSharedPreferencesInt(String prefName) {
        return preferences.getInt(prefName, 0);
    }

    public static void setSharedPreferencesLong(String prefName, long prefLong) {
        preferences.edit().putLong(prefName, prefLong).apply();
    }

    public static long getSharedPreferencesLong(String prefName) {
        return preferences.getLong(prefName, 0L);
    }

    public static void setSharedPreferencesFloat(String prefName, float prefFloat) {
        preferences.edit().putFloat(prefName, prefFloat).apply();
    }

    public static float getSharedPreferencesFloat(String prefName) {
        return preferences.getFloat(prefName, 0f);
    }

    public static void setSharedPreferencesString(String prefName, String prefString) {
        preferences.edit().putString(prefName, prefString).apply();
    }

    public static String getSharedPreferencesString(String prefName) {
        return preferences.getString(prefName, null);
    }

    public static void setSharedPreferencesStringSet(String prefName, Set<String> prefStringSet) {
        preferences.edit().putStringSet(prefName, prefStringSet).apply();
    }

    // A copy, since the set SharedPreferences returns must not be changed and callers add to it.
    public static Set<String> getSharedPreferencesStringSet(String prefName) {
        // An absent key yields a new empty set, never null.
        return new HashSet<String>(preferences.getStringSet(prefName, new HashSet<String>()));
    }

    //// SAVE FILES ////

    public static String getSaveDirectory() {
        // Lives under getFilesDir, the app's internal storage. mkdirs creates the directory on the
        // first call and later calls leave it as it is, so every caller gets the same absolute
        // path.
        File saveDirectory = new File(NoodleXBridge.mActivity.get().getFilesDir(), saveDirectoryName);
        saveDirectory.mkdirs();
        return saveDirectory.getAbsolutePath();
    }

    // Every file under the save directory, zipped with its relative path. Null on failure.
    public static byte[] compressSaveDirectory() {
        try {
            // The whole archive is built in memory and returned as one array, so its size grows
            // with the saves.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            // The empty starting prefix makes entry names relative to the save directory, for
            // example game.sav or slots/slot1.sav.
            addToZip(zip, new File(getSaveDirectory()), "");
            // Closing writes the zip's central directory; bytes taken before close would not form
            // a complete archive.
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Failed to compress save directory: " + e.toString());
            return null;
        }
    }

    private static void addToZip(ZipOutputStream zip, File directory, String path) throws IOException {
        // Walks the tree depth first. Each subdirectory adds its name and "/" to the prefix, and
        // only files become entries, so an empty directory leaves nothing in the archive.
        for (File file : directory.listFiles()) {
            if (file.isDirectory()) {
                addToZip(zip, file, path + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(path + file.getName()));
                InputStream in = new FileInputStream(file);
                // copy writes into the entry just opened, and closeEntry ends it before the next
                // putNextEntry.
                copy(in, zip);
                in.close();
                zip.closeEntry();
            }
        }
    }

    /**
     * Unpacks over the current saves. Entries overwrite files with the same path, and files not in
     * the archive stay. An IOException stops the loop and is logged, leaving the entries already
     * written in place.
     */
    public static void extractSaveDirectory(byte[] saveFile) {
        try {
            File saveDirectory = new File(getSaveDirectory());
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saveFile));
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(saveDirectory, entry.getName());
                // Parent directories are created here because addToZip stores no directory
                // entries; for slots/slot1.sav this creates saves/slots.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                // On a ZipInputStream, read reports the end of stream when the current entry ends,
                // so copy takes only this entry and getNextEntry then moves on.
                copy(zip, out);
                out.close();
            }
            zip.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to extract save directory: " + e.toString());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8192-byte chunks until read reports no more data. Neither stream is closed
        // here; the caller owns both.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    //// DEVICE ////

    private static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        // Looks up the app's own package with flags 0, which is enough for versionName and
        // versionCode.
        Activity activity = NoodleXBridge.mActivity.get();
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    }

    public static String getVersionNumber() {
        try {
            return getPackageInfo().versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Version name not found: " + e.toString());
            return null;
        }
    }

    public static int getVersionCode() {
        try {
            return getPackageInfo().versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Version code not found: " + e.toString());
            return 0;
        }
    }

    private static DisplayMetrics getDisplayMetrics() {
        // Read fresh on every call rather than cached, so the screen getters reflect the resources
        // as they are now.
        return NoodleXBridge.mActivity.get().getResources().getDisplayMetrics();
    }

    public static int getScreenHeightPixels() {
        return getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthPixels() {
        return getDisplayMetrics().widthPixels;
    }

    public static float getScreenHeightDPI() {
        return getDisplayMetrics().ydpi;
    }

    public static float getScreenWidthDPI() {
        return getDisplayMetrics().xdpi;
    }

    public static float getScreenHeightInches() {
        // Inches are pixels divided by dots per inch along the same axis, for example 1920 px at
        // 480 dpi gives 4.0; height uses ydpi and width uses xdpi.
        return getScreenHeightPixels() / getScreenHeightDPI();
    }

    public static float getScreenWidthInches() {
        return getScreenWidthPixels() / getScreenWidthDPI();
    }

    public static boolean isAndroidTV() {
        UiModeManager uiModeManager = (UiModeManager) NoodleXBridge.mActivity.get()
                .getSystemService(Context.UI_MODE_SERVICE);
        // True only for the television UI mode type; every other mode reads false.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static void sendAppToBackground() {
        // With true, the task moves back even when this activity is not its root; the activity is
        // not finished.
        NoodleXBridge.mActivity.get().moveTaskToBack(true);
    }

    public static void keepScreenOn() {
        final Activity activity = NoodleXBridge.mActivity.get();
        // Window flags are changed on the UI thread, hence the posted Runnable. Nothing here ever
        // clears the flag again.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static void setImmersiveMode() {
        final Activity activity = NoodleXBridge.mActivity.get();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The LAYOUT flags keep the content laid out at full size while the bars are
                // hidden. IMMERSIVE_STICKY lets a swipe show the bars briefly without clearing
                // these flags.
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }

    public static String getPhotosDirectory() {
        // The app's own external Pictures directory; shareImageWithText resolves file names
        // against it.
        return NoodleXBridge.mActivity.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath();
    }

    public static void openURL(String url) {
        NoodleXBridge.mActivity.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser with no title wraps the send intent, so the user picks the target app each
        // time and the original intent sits in the chooser's EXTRA_INTENT.
        NoodleXBridge.mActivity.get().startActivity(Intent.createChooser(intent, null));
    }

    // fileName is the name of an image in the photos directory.
    public static void shareImageWithText(String fileName, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // The stream extra is a file URI for the image inside getPhotosDirectory.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getPhotosDirectory(), fileName)));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        NoodleXBridge.mActivity.get().startActivity(Intent.createChooser(intent, null));
    }

    public static void getAdvertisingID() {
        // The application context is captured rather than the activity, for use on the background
        // thread. The ID goes only to NoodleXFlurry.setUserId; the caller gets nothing back, and a
        // failure is only logged.
        final Context context = NoodleXBridge.mActivity.get().getApplicationContext();

        // The advertising ID client must not be called on the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    NoodleXFlurry.setUserId(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
                } catch (Exception e) {
                    Log.e(TAG, "Failed to get advertising ID: " + e.toString());
                }
                return null;
            }
        }.execute();
    }

    //// POPUPS ////

    public static void showOneButtonPopup(String title, String message, String button01Text, Callable<Void> button01Callable) {
        // Texts and callables keep the same order, so button i runs callable i.
        showPopup(title, message, new String[] { button01Text }, Arrays.asList(button01Callable));
    }

    public static void showTwoButtonPopup(String title, String message, String button01Text, String button02Text, Callable<Void> button01Callable, Callable<Void> button02Callable) {
        showPopup(title, message, new String[] { button01Text, button02Text }, Arrays.asList(button01Callable, button02Callable));
    }

    public static void showThreeButtonPopup(String title, String message, String button01Text, String button02Text, String button03Text, Callable<Void> button01Callable, Callable<Void> button02Callable, Callable<Void> button03Callable) {
        showPopup(title, message, new String[] { button01Text, button02Text, button03Text }, Arrays.asList(button01Callable, button02Callable, button03Callable));
    }

    // Buttons one, two and three are the dialog's positive, negative and neutral buttons.
    private static void showPopup(final String title, final String message, final String[] buttonTexts,
                                  final List<Callable<Void>> buttonCallables) {
        final Activity activity = NoodleXBridge.mActivity.get();
        // Text i maps to buttons[i]: one text gives only a positive button, two add a negative
        // one, three add a neutral one. At most three texts fit this array.
        final int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Because it is not cancelable, Back and taps outside do not dismiss the dialog,
                // so it closes only through a button.
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title)
                        .setMessage(message).setCancelable(false).create();

                for (int i = 0; i < buttonTexts.length; i++) {
                    // Copied into a final local so each listener keeps its own callable. A null
                    // callable makes a button that just closes the dialog.
                    final Callable<Void> callable = buttonCallables.get(i);
                    dialog.setButton(buttons[i], buttonTexts[i], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            call(callable);
                        }
                    });
                }

                dialog.show();
            }
        });
    }

    //// PERMISSIONS ////

    // The Android permission for a NoodleX permission id, or null for an id it doesn't know.
    private static String getPermissionName(int permission) {
        // Only NOODLEX_WRITE_EXTERNAL_STORAGE is mapped; any other id gives null, which the two
        // callers treat as refused.
        if (permission == NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE)
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;

        Log.e(TAG, "Unknown permission: " + permission);
        return null;
    }

    public static void requestPermission(int permission) {
        String permissionName = getPermissionName(permission);
        if (permissionName != null) {
            // The NoodleX id doubles as the request code, so it comes back in
            // onRequestPermissionsResult. An unknown id sends no request, and so no result or
            // callback follows.
            NoodleXBridge.mActivity.get().requestPermissions(new String[] { permissionName }, permission);
        }
    }

    public static boolean havePermission(int permission) {
        String permissionName = getPermissionName(permission);
        // An unknown id counts as not granted rather than failing.
        return permissionName != null && NoodleXBridge.mActivity.get()
                .checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    public static void setPermissionCompleteCallback(Callable<Void> permissionCompleteCallable) {
        // Replaces any earlier callback; null clears it.
        permissionCompleteCallback = permissionCompleteCallable;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs the callback for every result and ignores the request code, permissions and grant
        // results, so the callback should ask havePermission for the outcome.
        call(permissionCompleteCallback);
    }

    //// LICENSE ////

    public static void setLicenceCheckCallback(Callable<Void> licenseCheckCallback) {
        // Replaces any earlier callback; it runs on whatever thread delivers the license answer.
        NoodleXNative.licenseCheckCallback = licenseCheckCallback;
    }

    // The license client answers on its own thread; the answer is kept, then the callback runs.
    public static void checkApplicationLicense(String pubKey) {
        Activity activity = NoodleXBridge.mActivity.get();
        // With StrictPolicy, only a licensed answer from the licensing service reaches allow;
        // every other outcome ends in dontAllow or applicationError.
        LicenseChecker checker = new LicenseChecker(activity, new StrictPolicy(), pubKey);
        checker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                // All three outcomes go through licenseChecked, and allow is the only one that
                // stores true.
                licenseChecked(true);
            }

            @Override
            public void dontAllow(int reason) {
                Log.e(TAG, "License check failed: " + reason);
                licenseChecked(false);
            }

            @Override
            public void applicationError(int errorCode) {
                Log.e(TAG, "License check error: " + errorCode);
                licenseChecked(false);
            }
        });
    }

    private static void licenseChecked(boolean passed) {
        // Each answer overwrites the previous one, so a later check can turn a pass into a fail.
        passedLicenseCheck = passed;
        call(licenseCheckCallback);
    }

    public static boolean applicationHasPassedLicenseCheck() {
        return passedLicenseCheck;
    }

    public static void forceClose() {
        Log.d(TAG, "Force closing...");
        // finish starts the activity's teardown, and killProcess then ends the whole process at
        // once, so no code after this call runs.
        NoodleXBridge.mActivity.get().finish();
        Process.killProcess(Process.myPid());
    }
}
