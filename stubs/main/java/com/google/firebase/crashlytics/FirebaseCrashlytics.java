// Stand-in for Firebase Crashlytics: logs locally and keeps the non-fatal exceptions in memory, sending nothing.
package com.google.firebase.crashlytics;

import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    public final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    /**
     * This is ignored here; the library switches automatic collection and remembers the choice
     * across launches.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {}

    public void log(String message) {
        Log.d("FirebaseCrashlytics", message);
    }

    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w("FirebaseCrashlytics", "non-fatal", throwable);
    }
}
