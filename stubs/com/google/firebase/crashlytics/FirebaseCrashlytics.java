// Stand-in for Firebase Crashlytics (a crash-report service not reachable here): MyApp only gets the
// instance, which does nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() { return instance; }
}
