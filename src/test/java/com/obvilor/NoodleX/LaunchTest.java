package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obvilor.NoodleX.example.ExampleGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start: the example game launches and NoodleX initializes, counting the launch. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void freshLaunchInitializesOnceAndCountsTheLaunch() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class);
        ExampleGameActivity activity = game.get();
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt(NoodleXBridge.NUMBER_LAUNCHES, 4).commit();

        game.setup();

        assertEquals(5, NoodleXBridge.numberOfLaunches);
        assertEquals(5, activity.getPreferences(Context.MODE_PRIVATE).getInt(NoodleXBridge.NUMBER_LAUNCHES, 0));
    }
}
