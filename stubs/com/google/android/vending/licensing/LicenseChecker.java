// Stand-in for the Play licence client (not served here). There is no licence server to ask, so
// every check is refused; like the real client it answers on its own thread, never the caller's.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    /**
     * The arguments are ignored, whereas the library's checker decodes this key and consults the
     * policy.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Thread(() -> callback.dontAllow(Policy.NOT_LICENSED), "LicenseChecker").start();
    }
}
