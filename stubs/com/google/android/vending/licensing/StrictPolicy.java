// Stand-in for the Play licence client (not served here): allows nothing the server refuses.
package com.google.android.vending.licensing;

/**
 * Empty, whereas the library's StrictPolicy records each server response and allows access only
 * after a licensed one.
 */
public class StrictPolicy implements Policy {
}
