/*
 * Launches the example game with Robolectric and drives NoodleXBridge's creative and More Games
 * calls. It judges the result three ways: by log lines, through ExampleGameTest's logged and
 * count; by the decor view's system UI flags; and by the mute values the bridge asks for. Setup
 * sets NoodleXBridge.jni to false before launching, installs a callable that records
 * noodlenewsMuteAudio() on every call, and finally clears the UI flags so each test starts from
 * zero.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.obvilor.NoodleX.example.ExampleGameActivity;
import com.obvilor.noodlenews.NoodleNewsClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

/** Jobs 16 and 17: NoodleNews creatives and More Games through the example game. */
public class NoodleXNewsTest extends ExampleGameTest {

    /**
     * Logged once per failed attempt. One showCreative with no creative left gives the first try
     * plus two retries, which is three lines.
     */
    private static final String UNAVAILABLE = "NEWS~ Creative unavailable, waiting 3 seconds to try again...";

    private ExampleGameActivity activity;
    /**
     * Copy-on-write, so the polling loop can read the size while the callable appends from
     * whichever thread the bridge uses.
     */
    private final List<Boolean> muteAsked = new CopyOnWriteArrayList<>();

    @Before
    public void launchWithCreativesCallable() {
        NoodleXBridge.jni = false;
        activity = launch();
        // One shown creative is expected to call this twice: true while it shows, then false once
        // it is dismissed.
        NoodleXBridge.setCreativesCallable(() -> {
            muteAsked.add(NoodleXBridge.noodlenewsMuteAudio());
            return null;
        });
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
    }

    @Test
    public void pendingCreativeMutesWhileShownAndMissingOneIsRetriedTwice() throws Exception {
        NoodleXBridge.showCreative(true, true);
        // Polls up to 100 times at 100 ms, about 10 s in all, because the bridge answers
        // asynchronously.
        for (int i = 0; i < 100 && muteAsked.size() < 2; i++)
            Thread.sleep(100);
        assertEquals(Arrays.asList(true, false), muteAsked);

        // The session's one creative is gone: two retries 3 s apart, then it gives up.
        NoodleXBridge.showCreative(true, true);
        // 9.5 s covers the first attempt and two 3 s waits with margin. The count holds only this
        // call's lines, because the first call found its creative.
        Thread.sleep(9500);
        assertEquals(3, count(UNAVAILABLE));
        // Still 2, because no retry reached a creative, so the callable was not invoked again.
        assertEquals(2, muteAsked.size());
    }

    @Test
    public void moreGamesClosingRestoresImmersiveMode() {
        NoodleXBridge.showMoreGames();

        assertTrue(logged("NEWS~ noodlenews ID: " + NoodleNewsClient.getSupportIdentifier()));
        // Setup cleared this flag, so finding it set shows the bridge put immersive mode back
        // after More Games was dismissed.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    @Test
    public void nothingShowsOnAndroidTV() throws Exception {
        UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        // The shadow makes UiModeManager report a television, which the bridge must check before
        // it shows anything.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);

        NoodleXBridge.showCreative(true, true);
        NoodleXBridge.showMoreGames();

        assertFalse(logged("NEWS~ Showing Creative."));
        assertEquals(0, count(UNAVAILABLE));
        // Zero means the bridge left the system UI flags untouched and did not even restore
        // immersive mode.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
    }
}
