/*
 * Reports whether the device runs API level 11 (Honeycomb) or higher.
 */
package com.jaltatec.cardstorage.util;

import android.os.Build;

public class BuildHelper {
    public static boolean isApi11Supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
