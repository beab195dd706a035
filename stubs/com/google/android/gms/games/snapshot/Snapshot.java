// Stand-in for Google Play Games services (not served here): an open saved game, its bytes and
// the played time of its last commit.
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    private final String name;
    private byte[] data;
    private final long playedTime;

    Snapshot(String name, byte[] data, long playedTime) {
        this.name = name;
        this.data = data;
        this.playedTime = playedTime;
    }

    String getName() {
        return name;
    }

    public Contents getSnapshotContents() {
        return new Contents();
    }

    public Metadata getMetadata() {
        return new Metadata();
    }

    public final class Contents {
        /**
         * Returns a copy and never throws, unlike the Play Games readFully, which can throw
         * IOException.
         */
        public byte[] readFully() {
            return data.clone();
        }

        public boolean writeBytes(byte[] content) {
            data = content.clone();
            return true;
        }
    }

    public final class Metadata {
        public long getPlayedTime() {
            return playedTime;
        }
    }
}
