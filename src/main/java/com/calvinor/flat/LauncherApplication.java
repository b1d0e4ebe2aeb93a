package com.calvinor.flat;

import android.app.Application;

/** Starts each of the app's processes (the launcher's and :game) with the Java crash reporter. */
public final class LauncherApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashReporter.install(this);
    }
}
