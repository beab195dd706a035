// Stand-in for Google Play Games services (not served here): the result code that NoodleXGPGS
// reads back from the achievements and leaderboards screens.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    /** Sent when the player signed out from a Play Games screen, so the client must reconnect. */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
