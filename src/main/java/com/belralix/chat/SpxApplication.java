/*
 * Sets up the shared SSL trust configuration when the application process starts.
 */
package com.belralix.chat;

import android.app.Application;

/** 应用级初始化（SSL 信任库）. */
public final class SpxApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SSLHelper.init(this);
    }
}
