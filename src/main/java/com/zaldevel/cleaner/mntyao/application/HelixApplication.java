package com.zaldevel.cleaner.mntyao.application;

import android.app.Application;

/**
 * The app; its instance serves as a context where no activity is at hand.
 */
public class HelixApplication extends Application {

    public static HelixApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
