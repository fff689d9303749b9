/*
 * Assertion helper shared by the IAP tests; each call sees only the native calls made since the
 * previous check, in order.
 */
package com.rennoto.plugin.iap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

final class NativeCalls {
    private NativeCalls() {}

    /** Lets the main looper run, then checks what the game's native side got since the last check. */
    static void expect(String... calls) {
        shadowOf(getMainLooper()).idle();
        // Order and count both matter, and expect() with no arguments asserts that nothing
        // arrived.
        assertEquals(Arrays.asList(calls), ShadowIAP.calls);
        ShadowIAP.calls.clear();
    }
}
