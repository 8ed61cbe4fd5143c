package com.jaltatec.cardstorage;

import android.app.Application;

import com.testflightapp.lib.TestFlight;

/**
 * This is Application-class
 * it will start TestFlight service
 */
public class CardStorageApplication extends Application{
    /**
     * Runs once per process, before any activity is created, starting TestFlight first.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
    }
}
