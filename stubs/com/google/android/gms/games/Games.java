// Stand-in for Google Play Games services (not served here; the game server is not rebuilt): one
// in-memory server per process. Achievements and Leaderboards keep what a connected client sends
// and are public so tests can read them.
package com.google.android.gms.games;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Snapshots Snapshots = new Snapshots();

    /** Throws, as the real calls do, when the client is not connected. */
    public static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    /**
     * Empty, so popups get no view here, unlike Play Games, which anchors its popups to the given
     * view.
     */
    public static void setViewForPopups(GoogleApiClient client, View view) {
    }

    // The player signs out: the next connect needs a sign-in again.
    public static void signOut(GoogleApiClient client) {
        // Returns nothing, unlike the Play Games call, which returns a PendingResult.
        checkConnected(client);
        GoogleApiClient.setSignInRequired(true);
    }

    public static final class Achievements {
        public static final Set<String> unlocked = ConcurrentHashMap.newKeySet();
        public static final Map<String, Integer> steps = new ConcurrentHashMap<>();

        public static void unlock(GoogleApiClient client, String id) {
            checkConnected(client);
            unlocked.add(id);
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            checkConnected(client);
            steps.merge(id, numSteps, Integer::sum);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }

    public static final class Leaderboards {
        public static final Map<String, Long> bestScores = new ConcurrentHashMap<>();

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            checkConnected(client);
            // Always keeps the larger score, whereas a Play Games leaderboard may rank lower
            // scores as better.
            bestScores.merge(leaderboardId, score, Math::max);
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                    .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        }
    }
}
