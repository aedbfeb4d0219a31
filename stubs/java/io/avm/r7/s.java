/*
 * Stand-in for an outside update-check library (io.avm.r7). Not that library: a plain stand-in
 * so that the app compiles and runs; it logs the call and checks nothing.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("io.avm.r7", "update check (stand-in) for " + activity.getClass().getName());
    }
}
