/*
 * Robolectric test shadow that stores the state summary the ActivityManager is given, or throws
 * the failure set by a test.
 */
package dk.talbetia.stockmanagerapp;

import android.app.ActivityManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

/** Robolectric drops setProcessStateSummary: this test shadow keeps what the OS is given, or fails. */
@Implements(ActivityManager.class)
public class ShadowStateActivityManager extends ShadowActivityManager {
    /**
     * The last summary passed in, or null after reset.
     */
    static byte[] summary;
    static RuntimeException failure;

    @Implementation
    protected void setProcessStateSummary(byte[] state) {
        if (failure != null) throw failure;
        summary = state;
    }

    /**
     * Robolectric calls this between tests, so state from one test never reaches the next.
     */
    @Resetter
    public static void reset() {
        ShadowActivityManager.reset();
        summary = null;
        failure = null;
    }
}
