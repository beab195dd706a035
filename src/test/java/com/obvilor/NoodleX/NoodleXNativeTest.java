/*
 * Exercises the platform calls through NoodleXBridge's static entry points on a running example
 * game, with Flurry calls captured by ShadowFlurryAgent and cleared before each test. record
 * builds callables that append their name to called, so a test can check which callbacks ran and
 * in what order. immersive and clearImmersive read and reset the decor view's sticky-immersive
 * flag. Most tests launch first, because the calls reach the platform through
 * NoodleXBridge.mActivity.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.obvilor.NoodleX.example.ExampleGameActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 1 to 11 and 18: the platform calls of NoodleXBridge, through the example game. */
@Config(shadows = ShadowFlurryAgent.class)
public class NoodleXNativeTest extends ExampleGameTest {

    private final List<String> called = new ArrayList<>();

    @Before
    public void clearFlurryCalls() {
        ShadowFlurryAgent.calls.clear();
    }

    private Callable<Void> record(final String name) {
        return () -> {
            called.add(name);
            return null;
        };
    }

    private static boolean immersive(ExampleGameActivity activity) {
        // Only IMMERSIVE_STICKY is checked, since setImmersiveMode always sets it together with
        // the other hiding flags.
        return (activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0;
    }

    private static void clearImmersive(ExampleGameActivity activity) {
        // Zero clears every system UI flag, so a later true from immersive proves the flags were
        // set again.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
    }

    @Test
    public void recreationOnlySwapsTheActivity() {
        launch();
        int launches = NoodleXBridge.numberOfLaunches;

        // Creating with a saved-state Bundle is how a recreation looks: NoodleXBridge must point
        // at the new activity without counting another launch.
        ExampleGameActivity recreated = Robolectric.buildActivity(ExampleGameActivity.class).create(new Bundle()).get();

        assertEquals(recreated, NoodleXBridge.mActivity.get());
        assertEquals(launches, NoodleXBridge.numberOfLaunches);
    }

    @Test
    public void refusedLicenceLogsPirateAndForceCloses() throws Exception {
        ExampleGameActivity activity = launch();
        // Waits for the check without interrupting it. In this environment the check is refused,
        // logged to Flurry as PIRATE_DETECTED, and the app is force-closed.
        joinLicenceCheck(false);

        assertFalse(NoodleXBridge.applicationHasPassedLicenseCheck());
        assertTrue(ShadowFlurryAgent.calls.contains("PIRATE_DETECTED"));
        assertTrue(activity.isFinishing());
        // ShadowProcess records the killed pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void lifecycleRunsFlurrySessionAndRestoresImmersiveMode() {
        ExampleGameActivity activity = launch();
        assertTrue(immersive(activity));
        clearImmersive(activity);

        // A full background cycle: stop ends the Flurry session, start opens a new one, and resume
        // brings back the immersive flags cleared above.
        game.pause().stop().start().resume();

        assertEquals(Arrays.asList("onStartSession", "onEndSession", "onStartSession"),
                ShadowFlurryAgent.calls.stream().filter(c -> c.endsWith("Session")).collect(Collectors.toList()));
        assertTrue(immersive(activity));
    }

    @Test
    public void debugAddsLogLines() {
        launch();
        NoodleXBridge.setDebug(true);
        game.pause().resume();
        // Debug is static state, so it is switched off again to keep the extra lines out of later
        // tests.
        NoodleXBridge.setDebug(false);

        // The GPGS module logs its onResume only in debug.
        assertTrue(logged("GPGS~ onResume called..."));
    }

    @Test
    public void permissionRequestAndItsCallback() {
        ExampleGameActivity activity = launch();
        NoodleXBridge.setPermissionCompleteCallback(record("permission"));

        // An id NoodleX doesn't know is refused.
        NoodleXBridge.requestPermission(7);
        // Nothing is requested, and havePermission reads false for the unknown id.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(NoodleXBridge.havePermission(7));

        NoodleXBridge.requestPermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Asking does not grant: the check stays denied until the shadow application grants the
        // permission.
        assertFalse(NoodleXBridge.havePermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result comes back with the NoodleX id as the request code, as requestPermission sent
        // it, and the callback runs exactly once.
        activity.onRequestPermissionsResult(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(Collections.singletonList("permission"), called);
        assertTrue(NoodleXBridge.havePermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void regainedFocusRestoresImmersiveMode() {
        ExampleGameActivity activity = launch();
        clearImmersive(activity);

        // Losing focus leaves the cleared flags alone.
        activity.onWindowFocusChanged(false);
        assertFalse(immersive(activity));

        activity.onWindowFocusChanged(true);
        assertTrue(immersive(activity));
    }

    @Test
    public void advertisingIdReachesFlurry() throws Exception {
        launch();

        NoodleXBridge.findAndSetUserID();
        // The ID is fetched on a background task, so the test polls up to 100 times at 50 ms,
        // about 5 s, for setUserId to show up.
        for (int i = 0; i < 100 && ShadowFlurryAgent.calls.stream().noneMatch(c -> c.startsWith("setUserId")); i++)
            Thread.sleep(50);

        // The ID must have the 36-character shape of a UUID: lowercase hex digits and hyphens.
        assertTrue(ShadowFlurryAgent.calls.stream().anyMatch(c -> c.matches("setUserId [0-9a-f-]{36}")));
    }

    @Test
    public void eventsAndUserPropertiesReachFlurry() {
        launch();
        HashMap<String, String> params = new HashMap<>();
        params.put("level", "3");

        // A null map logs the bare event name; with parameters, the map's text follows, as in
        // LEVEL_END {level=3}.
        NoodleXBridge.logEvent("LEVEL_START", null);
        NoodleXBridge.logEvent("LEVEL_END", params);
        NoodleXBridge.setUserProperty("age", "30");

        assertTrue(ShadowFlurryAgent.calls.containsAll(Arrays.asList("LEVEL_START", "LEVEL_END {level=3}", "USER_PROPERTY {age=30}")));
    }

    @Test
    public void localeCodesComeFromTheDevice() {
        // The codes come from the JVM's default locale: fr_CA splits into the language fr and the
        // country CA.
        Locale.setDefault(Locale.CANADA_FRENCH);

        assertEquals("fr_CA", NoodleXBridge.getLocalizationCode());
        assertEquals("fr", NoodleXBridge.getLanguageCode());
        assertEquals("CA", NoodleXBridge.getCountryCode());
    }

    @Test
    public void deviceInformationAndIntents() {
        ExampleGameActivity activity = launch();

        assertEquals("1.0", NoodleXBridge.getVersionNumber());
        assertEquals(1, NoodleXBridge.getVersionCode());
        assertFalse(NoodleXBridge.isAndroidTV());
        assertTrue(NoodleXBridge.getScreenHeightPixels() > 0 && NoodleXBridge.getScreenWidthPixels() > 0);
        // Inches must equal pixels over dpi on each axis, within 0.001.
        assertEquals(NoodleXBridge.getScreenHeightPixels() / NoodleXBridge.getScreenHeightDPI(), NoodleXBridge.getScreenHeightInches(), 0.001);
        assertEquals(NoodleXBridge.getScreenWidthPixels() / NoodleXBridge.getScreenWidthDPI(), NoodleXBridge.getScreenWidthInches(), 0.001);

        NoodleXBridge.openURL("https://example.com/more");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/more"), view.getData());

        NoodleXBridge.shareText("My score");
        // shareText wraps its intent in a chooser, so the shared text is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My score", share.getStringExtra(Intent.EXTRA_TEXT));

        NoodleXBridge.shareImageWithText("shot.png", "Look");
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The image URI must be the file's path under the photos directory.
        assertEquals(Uri.fromFile(new File(NoodleXBridge.getPhotosDirectory(), "shot.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT));

        NoodleXBridge.keepScreenOn();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        NoodleXBridge.sendAppToBackground();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void popupButtonsRunTheirCallables() {
        launch();

        // Three texts map to positive, negative and neutral in that order, so No lands on the
        // negative button.
        NoodleXBridge.showThreeButtonPopup("Quit?", "Progress is saved.", "Yes", "No", "Later",
                record("yes"), record("no"), record("later"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Neutral is clicked before positive, so called must record the click order, not the
        // button order.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the posted click handling has run before the check.
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("later", "yes"), called);
    }

    @Test
    public void saveDirectoryCompressesAndExtracts() throws Exception {
        launch();
        File saves = new File(NoodleXBridge.getSaveDirectory());
        Files.write(new File(saves, "game.sav").toPath(), "level 3".getBytes());
        new File(saves, "slots").mkdir();
        Files.write(new File(saves, "slots/slot1.sav").toPath(), "coins 40".getBytes());

        byte[] compressed = NoodleXBridge.compressSaveDirectory();
        // After zipping, one file is deleted and the other changed; extracting must restore both
        // to their zipped contents, including the one in the subdirectory.
        new File(saves, "slots/slot1.sav").delete();
        Files.write(new File(saves, "game.sav").toPath(), "level 9".getBytes());
        NoodleXBridge.extractSaveDirectory(compressed);

        assertEquals("level 3", new String(Files.readAllBytes(new File(saves, "game.sav").toPath())));
        assertEquals("coins 40", new String(Files.readAllBytes(new File(saves, "slots/slot1.sav").toPath())));
    }

    @Test
    public void preferencesRoundTripInTheActivityPreferences() {
        ExampleGameActivity activity = launch();

        // Missing keys read as false, 0, null and an empty set.
        assertFalse(NoodleXBridge.doesSharedPreferenceExist("missing"));
        assertFalse(NoodleXBridge.getSharedPreferencesBool("missing"));
        assertEquals(0, NoodleXBridge.getSharedPreferencesInt("missing"));
        assertNull(NoodleXBridge.getSharedPreferencesString("missing"));
        assertTrue(NoodleXBridge.getSharedPreferencesStringSet("missing").isEmpty());

        NoodleXBridge.setSharedPreferenceBool("sound", true);
        NoodleXBridge.setSharedPreferencesInt("coins", 40);
        // 1L << 40 is 1,099,511,627,776, beyond int range, so the round trip proves the long is
        // not narrowed.
        NoodleXBridge.setSharedPreferencesLong("played", 1L << 40);
        NoodleXBridge.setSharedPreferencesFloat("volume", 0.5f);
        NoodleXBridge.setSharedPreferencesString("name", "Noodle");
        NoodleXBridge.setSharedPreferencesStringSet("worlds", new HashSet<>(Arrays.asList("a", "b")));

        assertTrue(NoodleXBridge.getSharedPreferencesBool("sound"));
        assertEquals(40, NoodleXBridge.getSharedPreferencesInt("coins"));
        assertEquals(1L << 40, NoodleXBridge.getSharedPreferencesLong("played"));
        assertEquals(0.5f, NoodleXBridge.getSharedPreferencesFloat("volume"), 0f);
        assertEquals("Noodle", NoodleXBridge.getSharedPreferencesString("name"));
        Set<String> worlds = NoodleXBridge.getSharedPreferencesStringSet("worlds");
        // Changing the returned set must not change the stored one, which still reads a and b.
        worlds.add("c");
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), NoodleXBridge.getSharedPreferencesStringSet("worlds"));

        // The values must land in the activity's own preferences, the same store NoodleX opens in
        // init.
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals(40, preferences.getInt("coins", 0));
        NoodleXBridge.removeSharedPreference("coins");
        assertFalse(NoodleXBridge.doesSharedPreferenceExist("coins"));
    }
}
