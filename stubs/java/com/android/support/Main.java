/*
 * Stand-in for an outside in-game overlay menu (com.android.support.Main). Not that library: a
 * plain stand-in so that the app compiles and runs; it logs the call and shows nothing.
 */
package com.android.support;

import android.app.Activity;
import android.util.Log;

public final class Main {
    private Main() {}

    public static void Start(Activity activity) {
        Log.i("com.android.support", "overlay menu (stand-in) for " + activity.getClass().getName());
    }
}
