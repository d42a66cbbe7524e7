/*
 * Keeps the running Application in a static field so code without a Context can reach it. It also
 * plants Timber's debug tree and opens the app's private "ota" preferences.
 */
package com.bb.ota;

import android.app.Application;
import android.content.SharedPreferences;

import timber.log.Timber;

public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance() returns null until this line runs, so everything that reaches getSp()
        // through it needs onCreate to have run first.
        instance = this;
        Timber.plant(new Timber.DebugTree());
    }

    /**
     * The app's settings, filled by the OTA profile.
     */
    public SharedPreferences getSp() {
        return getSharedPreferences("ota", MODE_PRIVATE);
    }
}
