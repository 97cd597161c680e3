/*
 * Stand-in for Firebase's FirebaseApp (Firebase Cloud Messaging can't be had here). Only the
 * members the app calls, plus initializeApp, by which the platform sets the app up: until it is
 * called for an application, getApps answers an empty list and push counts as not configured.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FirebaseApp {
    private static final Map<Context, FirebaseApp> APPS = new WeakHashMap<>();

    private FirebaseApp() {}

    /** Sets up the default app for this application; a second call answers the same app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        return APPS.computeIfAbsent(context.getApplicationContext(), c -> new FirebaseApp());
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        List<FirebaseApp> apps = new ArrayList<>();
        FirebaseApp app = APPS.get(context.getApplicationContext());
        if (app != null) apps.add(app);
        return apps;
    }
}
