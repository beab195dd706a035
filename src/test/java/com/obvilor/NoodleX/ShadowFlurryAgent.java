/*
 * Robolectric shadow that replaces FlurryAgent's static calls with appends to the shared calls
 * list, so tests can assert what reached Flurry and in what order. Session calls and user IDs are
 * recorded with a prefix. Events are recorded as the bare name, or as the name plus the map's
 * toString. logEvent always reports the event as recorded.
 */
package com.obvilor.NoodleX;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what NoodleX hands to Flurry, which names no event in its log. */
@Implements(FlurryAgent.class)
public class ShadowFlurryAgent {

    /**
     * Static and never cleared in this class, so entries pile up across tests unless a caller
     * clears the list.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void onStartSession(Context context) {
        calls.add("onStartSession");
    }

    @Implementation
    protected static void onEndSession(Context context) {
        calls.add("onEndSession");
    }

    @Implementation
    protected static void setUserId(String userId) {
        calls.add("setUserId " + userId);
    }

    @Implementation
    protected static FlurryEventRecordStatus logEvent(String event) {
        calls.add(event);
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    @Implementation
    protected static FlurryEventRecordStatus logEvent(String event, Map<String, String> params) {
        // The map prints with its toString, such as {level=3}, so a match depends on the map's
        // iteration order.
        calls.add(event + " " + params);
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }
}
