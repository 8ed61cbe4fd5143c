// Stand-in for the TestFlight beta-distribution SDK, which no registry here serves: writes to android.util.Log and sends nothing.
package com.testflightapp.lib;

import android.app.Application;
import android.util.Log;

public class TestFlight {

    private static final String TAG = "TestFlight";

    public static void takeOff(Application application, String appToken) {
        Log.i(TAG, "takeOff " + appToken);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
