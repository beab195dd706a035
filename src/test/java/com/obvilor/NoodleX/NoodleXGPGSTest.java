/*
 * Drives Play Games sign-in, achievements, leaderboards and cloud saves through NoodleXBridge on a
 * running example game, then checks the static state in Games and GoogleApiClient. Before each
 * test, AsyncTasks are made to run inline and sign-in is marked not required, so the launch ends
 * connected, and authenticate callbacks are counted. signOut and answerSignIn step through the
 * sign-in screen: NoodleX starts it for a result, and the test chooses whether the next connect
 * needs sign-in, feeds back a result code and idles the main looper so the posted work runs. The
 * noodleXAutoLogin key exists whenever auto sign-in is off.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.obvilor.NoodleX.example.ExampleGameActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Jobs 12 to 15: Play Games through the example game. The client and the stand-in's server are
 * static, so each test starts from a connected player.
 */
public class NoodleXGPGSTest extends ExampleGameTest {

    /**
     * The id under which unlocking the name first_win is expected to reach Games.Achievements.
     */
    private static final String FIRST_WIN = "CgkI0000000000000EAA";

    private ExampleGameActivity activity;
    /**
     * Counts authenticate-complete callbacks; each sign-in attempt adds one, whether it connects
     * or not.
     */
    private final AtomicInteger authenticated = new AtomicInteger();

    @Before
    public void launchSignedIn() {
        // AsyncTasks run on the calling thread, so the background work is done when each
        // NoodleXBridge call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With sign-in not required, connecting needs no sign-in screen, so launch ends signed in.
        GoogleApiClient.setSignInRequired(false);
        activity = launch();
        NoodleXBridge.setAuthenticateCompleteCallback(() -> {
            authenticated.incrementAndGet();
            return null;
        });
        assertTrue(NoodleXBridge.isAuthenticatedGPGS());
    }

    // The player signs out, and the next sign-in shows the sign-in screen.
    private void signOut() {
        // The same call signs in or out, depending on the current state.
        NoodleXBridge.handleSignInSignOutGPGS();
        assertFalse(NoodleXBridge.isAuthenticatedGPGS());
    }

    // The sign-in screen is answered once NoodleX has started it.
    private void answerSignIn(int resultCode) {
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        // Set before the result is delivered, so the connect NoodleX makes afterwards succeeds
        // only for RESULT_OK.
        GoogleApiClient.setSignInRequired(resultCode != Activity.RESULT_OK);
        shadowOf(activity).receiveResult(signIn.intent, resultCode, null);
        // Lets the connect started by the result finish and run its callbacks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signInThroughTheSignInScreen() {
        signOut();
        // Signing out switches auto sign-in off by storing this key, and the successful sign-in
        // below removes it.
        assertTrue(NoodleXBridge.doesSharedPreferenceExist("noodleXAutoLogin"));

        NoodleXBridge.handleSignInSignOutGPGS();
        answerSignIn(Activity.RESULT_OK);
        assertTrue(NoodleXBridge.isAuthenticatedGPGS());
        assertEquals(1, authenticated.get());
        assertFalse(NoodleXBridge.doesSharedPreferenceExist("noodleXAutoLogin"));

        // Cancelled: auto sign-in is switched off, the callback still runs, resuming doesn't connect.
        signOut();
        NoodleXBridge.handleSignInSignOutGPGS();
        answerSignIn(Activity.RESULT_CANCELED);
        // A cancelled sign-in still runs the callback, making 2.
        assertEquals(2, authenticated.get());
        assertTrue(NoodleXBridge.doesSharedPreferenceExist("noodleXAutoLogin"));
        GoogleApiClient.setSignInRequired(false);
        // Even with sign-in no longer required, resuming does not reconnect while the key is set,
        // and an explicit authenticateGPGS also stays signed out while running the callback a
        // third time.
        game.pause().resume();
        NoodleXBridge.authenticateGPGS();
        assertFalse(NoodleXBridge.isAuthenticatedGPGS());
        assertEquals(3, authenticated.get());
    }

    @Test
    public void achievementsScreenSignsInFirstAndSignsOutWhenReconnectRequired() {
        signOut();

        // Signed out, the achievements request first starts the sign-in screen and opens the
        // achievements screen only after sign-in succeeds.
        NoodleXBridge.handleViewAchievementsGPGS();
        answerSignIn(Activity.RESULT_OK);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9002, screen.requestCode);

        // A reconnect-required result from the screen signs the player out and switches auto
        // sign-in off.
        shadowOf(activity).receiveResult(screen.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertFalse(NoodleXBridge.isAuthenticatedGPGS());
        assertTrue(NoodleXBridge.doesSharedPreferenceExist("noodleXAutoLogin"));
    }

    @Test
    public void unlockedAchievementsAreSentByIdAndAgainOnConnect() {
        NoodleXBridge.handleUnlockAchievement("first_win");
        assertTrue(Games.Achievements.unlocked.contains(FIRST_WIN));

        // An unknown name sends nothing. Increments add up (2 + 3 = 5 steps for the high_scorer
        // id), and increments alone unlock nothing, so one unlock remains.
        NoodleXBridge.handleUnlockAchievement("no_such_achievement");
        NoodleXBridge.handleIncrementAchievement("high_scorer", 2);
        NoodleXBridge.handleIncrementAchievement("high_scorer", 3);
        assertEquals(1, Games.Achievements.unlocked.size());
        assertEquals(Integer.valueOf(5), Games.Achievements.steps.get("CgkI0000000000000EAB"));

        // The server forgets it, and one more is unlocked signed out; the next connect sends both.
        Games.Achievements.unlocked.clear();
        signOut();
        // Unlocked while signed out, so nothing reaches the server yet; the next connect sends
        // every achievement unlocked so far, including the cleared one.
        NoodleXBridge.handleUnlockAchievement("high_scorer");
        assertTrue(Games.Achievements.unlocked.isEmpty());
        GoogleApiClient.setSignInRequired(false);
        NoodleXBridge.handleSignInSignOutGPGS();
        // Runs the connect, during which the kept unlocks are sent.
        ShadowLooper.idleMainLooper();
        assertTrue(Games.Achievements.unlocked.contains(FIRST_WIN));
        assertTrue(Games.Achievements.unlocked.contains("CgkI0000000000000EAB"));
    }

    @Test
    public void scoresAndTheLeaderboardScreen() {
        NoodleXBridge.submitScoreGPGS("weekly", 120);
        NoodleXBridge.submitScoreGPGS("weekly", 80);
        // Only the best score is kept: 120 and then 80 leaves 120.
        assertEquals(Long.valueOf(120), Games.Leaderboards.bestScores.get("weekly"));

        signOut();
        // A score submitted while signed out is not sent, not even after the later sign-in, so the
        // best stays 120.
        NoodleXBridge.submitScoreGPGS("weekly", 500);
        // Signed out, the leaderboard request goes through the sign-in screen first, then opens
        // the screen for that leaderboard, passing its id as an extra.
        NoodleXBridge.requestLeaderboardGPGS("weekly");
        answerSignIn(Activity.RESULT_OK);

        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9003, screen.requestCode);
        assertEquals("weekly", screen.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        assertEquals(Long.valueOf(120), Games.Leaderboards.bestScores.get("weekly"));
    }

    private void writeSave(String text) throws Exception {
        Files.write(new File(NoodleXBridge.getSaveDirectory(), "game.sav").toPath(), text.getBytes());
    }

    private String readSave() throws Exception {
        return new String(Files.readAllBytes(new File(NoodleXBridge.getSaveDirectory(), "game.sav").toPath()));
    }

    // A device whose last save is older than the cloud's (here: none) loads from the cloud.
    private String loadOnANewDevice() throws Exception {
        // Without a time for the last cloud save, the local data counts as older than the cloud's,
        // so the load replaces it.
        NoodleXBridge.removeSharedPreference("lastCloudSave");
        writeSave("new device");
        // Slot 1 is where the saves made by backupGameDataToCloud are read back from.
        NoodleXBridge.loadFromCloud(1);
        return readSave();
    }

    @Test
    public void cloudSaveIsThrottledForcedOnPauseAndLoadedWhenNewer() throws Exception {
        AtomicInteger loaded = new AtomicInteger();
        NoodleXBridge.setCloudLoadCallback(() -> {
            loaded.incrementAndGet();
            return null;
        });
        ShadowSystemClock.advanceBy(Duration.ofHours(1));

        writeSave("level 1");
        NoodleXBridge.backupGameDataToCloud();
        writeSave("level 2");
        // The first backup goes out at once; the second, within the same minute, is held back, so
        // a new device still loads level 1.
        NoodleXBridge.backupGameDataToCloud();
        assertEquals("level 1", loadOnANewDevice());
        // A load leaves the cloud data readable through getCloudSaveString, and it ran the load
        // callback once.
        assertTrue(NoodleXBridge.getCloudSaveString() != null);
        assertEquals(1, loaded.get());

        // The save kept back within the minute is sent on pause.
        game.pause();
        assertEquals("level 2", loadOnANewDevice());

        // Local data as new as the cloud's stays.
        NoodleXBridge.saveToCloud(1, NoodleXBridge.compressSaveDirectory(), true);
        writeSave("level 3");
        NoodleXBridge.loadFromCloud(1);
        assertEquals("level 3", readSave());
        // Three loads ran the callback three times, including the one that kept the local data.
        assertEquals(3, loaded.get());
    }
}
