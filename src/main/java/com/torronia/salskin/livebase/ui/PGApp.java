/*
 * Application class that keeps a static application Context for code that has no Context of its
 * own. It also starts crash reporting and passes memory-pressure callbacks on to Glide.
 */
package com.torronia.salskin.livebase.ui;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.bumptech.glide.Glide;
import com.tencent.bugly.crashreport.CrashReport;

public class PGApp extends Application {

    private static Context appContext;
    private static Handler mainHandler;
    private static int mainThreadId;
    private static PGApp instance;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Setting the context here lets getAppContext work before onCreate. onCreate then replaces
        // it with the Application itself.
        appContext = base;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        instance = this;
        appContext = this;
        mainHandler = new Handler();
        mainThreadId = android.os.Process.myTid();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lets Glide clear its memory caches when the system is low on memory. onTrimMemory
        // forwards the level so Glide can trim by severity.
        Glide.with(PGApp.this).onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.with(PGApp.this).onTrimMemory(level);
    }
}
