// Stand-in for the Play licence client (not served here): a policy names the refusal it reports.
package com.google.android.vending.licensing;

public interface Policy {
    /**
     * The licensing library defines NOT_LICENSED as 0x0231, but this stub uses 1.
     */
    int NOT_LICENSED = 1;
}
