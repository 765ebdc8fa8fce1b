/*
 * Creates the AppComponent when the application starts and hands it out through a static getter,
 * which returns null before onCreate runs.
 */
package com.free.vpn.unblock.sites.proxybrowser.app;

import android.app.Application;

public final class BrowserApp extends Application {
    private static AppComponent appComponent;

    public static AppComponent getAppComponent() {
        return appComponent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appComponent = new AppComponent();
    }
}
