// Stand-in for Firebase Remote Config: there is no server, so the fetch fails and every value reads as its default.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    public Task<Boolean> fetchAndActivate() { return Tasks.forException(new IOException("no Remote Config server")); }

    public boolean getBoolean(String key) { return false; }
}
