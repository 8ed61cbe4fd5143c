/*
 * Answers two API-level checks: level 11 or higher, and exactly level 15, so any later level fails
 * the second check.
 */
package com.jaltatec.cardstorage.util;

import android.os.Build;

public class EnvHelper {

    public static boolean isApi11Supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isApiLevel15() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

}
