// Stand-in for the NoodleNews cross-promotion SDK (an ad service, not fetched). A session has one
// creative pending; showing it or More Games tells the delegate before it shows and as the player
// closes it.
package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obvilor.noodlenews.promotion.Creative;

import java.util.UUID;

public class NoodleNewsClient {

    private static INoodleNewsClientDelegate delegate;
    private static Creative pendingCreative;
    private static String supportIdentifier;

    public static void setDelegate(INoodleNewsClientDelegate newDelegate) {
        delegate = newDelegate;
    }

    public static synchronized void startSession(Activity activity, String store) {
        pendingCreative = new Creative();
        SharedPreferences preferences = activity.getSharedPreferences("noodlenews", Context.MODE_PRIVATE);
        if (!preferences.contains("id"))
            preferences.edit().putString("id", UUID.randomUUID().toString()).commit();
        supportIdentifier = preferences.getString("id", null);
    }

    public static synchronized boolean hasPendingCreative() {
        return pendingCreative != null;
    }

    public static void showCreative() {
        Creative creative;
        synchronized (NoodleNewsClient.class) {
            creative = pendingCreative;
            pendingCreative = null;
        }
        if (creative == null || delegate == null)
            return;
        delegate.willShowCreative(creative, true);
        delegate.didDismissCreative(creative, false);
    }

    public static void showMoreGames() {
        if (delegate == null)
            return;
        delegate.willShowMoreGames();
        delegate.didDismissMoreGames();
    }

    public static String getSupportIdentifier() {
        return supportIdentifier;
    }
}
