/*
 * Stores and reads a single boolean flag marking the image storage as updated, kept in a private
 * shared preferences file, and logs each access to Crashlytics.
 */
package com.jaltatec.cardstorage.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;

public class Preferences {

    private static String PREFERENCES_NAME = "preferences";
    private static String PREFERENCES_STORAGE_UPDATED = "storage_updated";

    public static void setImageStorageUpdated(Context context) {
        Crashlytics.log("Set image storage updated");
        SharedPreferences.Editor editor = getPreferencesEditor(context);
        // Only true is ever written, and no method here resets the flag.
        editor.putBoolean(PREFERENCES_STORAGE_UPDATED, true);
        // apply() persists asynchronously, so the method returns before the value reaches disk.
        editor.apply();
    }

    public static boolean isImageStorageUpdated(Context context) {
        // Reads false until the setter has been called at least once.
        boolean result = getPreferences(context).getBoolean(PREFERENCES_STORAGE_UPDATED, false);
        Crashlytics.log("is image storage updated - " + result);
        return result;
    }

    private static SharedPreferences.Editor getPreferencesEditor(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.edit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
