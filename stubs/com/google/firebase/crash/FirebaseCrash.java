package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase's crash reporting, which is not served in any version: it logs the
 * reported throwable instead of sending it.
 */
public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "reported", throwable);
    }
}
