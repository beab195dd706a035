// Stand-in for Google Play Games services (not served here): the in-memory server's saved games.
// open hands out a copy; only commitAndClose stores bytes and played time under the name, and
// discardAndClose stores nothing.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Snapshots {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;

    private final Map<String, Snapshot> saved = new ConcurrentHashMap<>();

    /**
     * conflictPolicy is ignored: with one stored copy per name, no conflict is ever reported.
     */
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name,
            boolean createIfNotFound, int conflictPolicy) {
        Games.checkConnected(client);
        Snapshot stored = saved.get(name);
        Snapshot snapshot = null;
        if (stored != null)
            snapshot = new Snapshot(name, stored.getSnapshotContents().readFully(),
                    stored.getMetadata().getPlayedTime());
        else if (createIfNotFound)
            snapshot = new Snapshot(name, new byte[0], 0L);
        Status status = new Status(snapshot != null ? 0 : STATUS_SNAPSHOT_NOT_FOUND);
        return new PendingResult<>(new OpenSnapshotResult(status, snapshot));
    }

    /**
     * Returns nothing, whereas Play Games returns a PendingResult of a commit result. The stored
     * copy takes its played time only from the change.
     */
    public void commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change) {
        Games.checkConnected(client);
        saved.put(snapshot.getName(), new Snapshot(snapshot.getName(),
                snapshot.getSnapshotContents().readFully(), change.playedTimeMillis));
    }

    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        Games.checkConnected(client);
    }

    public static final class OpenSnapshotResult {
        private final Status status;
        private final Snapshot snapshot;

        OpenSnapshotResult(Status status, Snapshot snapshot) {
            this.status = status;
            this.snapshot = snapshot;
        }

        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }
    }
}
