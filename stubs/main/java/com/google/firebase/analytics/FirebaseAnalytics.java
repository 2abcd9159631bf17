// Stand-in for Firebase Analytics: logs the events and user properties locally, sending nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Nothing is checked here; the library drops events whose names are invalid or reserved.
     */
    public void logEvent(String name, Bundle params) {
        String event = name + (params == null ? "" : " " + params);
        Log.i("FirebaseAnalytics", event);
    }

    public void setUserProperty(String name, String value) {
        Log.i("FirebaseAnalytics", name + " = " + value);
    }
}
