/*
 * Checks a first launch of the example game: a launch count seeded as 4 becomes 5, both in
 * NoodleXBridge and in the activity's preferences, and the init messages of NoodleXNews and
 * NoodleXBridge are logged.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obvilor.NoodleX.example.ExampleGameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the example game launches and NoodleX initializes its modules once, counting the
 * launch. Alone in its class so NoodleXNews initializes here for the first time.
 */
public class LaunchTest extends ExampleGameTest {

    @Test
    public void freshLaunchInitializesOnceAndCountsTheLaunch() {
        ShadowLog.stream = System.out;
        // Built but not yet set up, so the count can be seeded in the very preferences NoodleX
        // reads during setup.
        game = Robolectric.buildActivity(ExampleGameActivity.class);
        // commit writes synchronously, so the seeded value is in place before setup reads it.
        game.get().getPreferences(Context.MODE_PRIVATE).edit().putInt(NoodleXBridge.NUMBER_LAUNCHES, 4).commit();

        game.setup();

        assertEquals(5, NoodleXBridge.numberOfLaunches);
        assertEquals(5, game.get().getPreferences(Context.MODE_PRIVATE).getInt(NoodleXBridge.NUMBER_LAUNCHES, 0));
        assertTrue(logged("NEWS~ NoodleXNews initialization complete!"));
        assertTrue(logged("NoodleXBridge initialization complete!"));
    }
}
