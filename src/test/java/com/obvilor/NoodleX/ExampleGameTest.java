/*
 * Base class for the Robolectric tests. launch builds the example activity and keeps its
 * controller in game, so tests can drive later lifecycle steps. count and logged search the log
 * lines recorded under NoodleXBridge.TAG. After every test the licence check thread is ended.
 */
package com.obvilor.NoodleX;

import com.obvilor.NoodleX.example.ExampleGameActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches the example game as Robolectric's host starts it. Each fresh launch starts the licence
 * check, which ends in forceClose 3 s later: after a test that does not wait for it, the check's
 * thread is interrupted in its pause and joined, so it cannot close the next test's activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ExampleGameTest {

    protected ActivityController<ExampleGameActivity> game;

    protected ExampleGameActivity launch() {
        // setup takes the activity through create, start and resume, so it is fully running when
        // returned.
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        return game.get();
    }

    protected static long count(String message) {
        // Counts exact matches only, so a message logged twice counts 2.
        return ShadowLog.getLogsForTag(NoodleXBridge.TAG).stream().filter(item -> item.msg.equals(message)).count();
    }

    protected static boolean logged(String message) {
        return count(message) > 0;
    }

    // Waits for the licence check's thread; interrupted, it stops in its pause before forceClose.
    protected static void joinLicenceCheck(boolean interrupt) throws InterruptedException {
        // Finds the thread by name among all live threads; when none is found, there is nothing to
        // wait for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("LicenseChecker")) {
                if (interrupt)
                    thread.interrupt();
                // Without an interrupt, join waits out the pause and the forceClose that follows
                // it.
                thread.join();
            }
        }
    }

    @After
    public void endLicenceCheck() throws InterruptedException {
        joinLicenceCheck(true);
    }
}
