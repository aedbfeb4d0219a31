package org.lorvolin.port135519;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

/**
 * Public entry for the LorvoLin PORT-135519 integration.
 */
public final class Entry {

    /**
     * Runs the update check for the given activity; failures are logged and ignored.
     */
    public static void show(Activity activity) {
        // Only RuntimeException is caught here, so an Error from this call still reaches the
        // caller.
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135519", "Update check unavailable", e);
        }
    }
}
