// Stand-in for Google Play Games services (not served here): what a commit changes in a saved
// game's metadata.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    /**
     * This stub's Snapshots reads only playedTimeMillis, so the description is dropped, whereas
     * the real server keeps it.
     */
    final String description;
    final long playedTimeMillis;

    private SnapshotMetadataChange(Builder builder) {
        description = builder.description;
        playedTimeMillis = builder.playedTimeMillis;
    }

    public static final class Builder {
        private String description;
        private long playedTimeMillis;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(this);
        }
    }
}
