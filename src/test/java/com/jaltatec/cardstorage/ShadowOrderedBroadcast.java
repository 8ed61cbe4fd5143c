package com.jaltatec.cardstorage;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * Delivers an ordered broadcast sent with sendOrderedBroadcast(Intent, String) as Android does: begun with RESULT_OK,
 * and through all its receivers before the next one. Robolectric 4.18.1 begins it with 0, and when a second one
 * reaches the same receiver before the first was delivered it finishes that receiver's result twice.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowOrderedBroadcast extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        // A receiver that sets no result then leaves RESULT_OK, as on a device.
        sendOrderedBroadcast(intent, receiverPermission, null, null, Activity.RESULT_OK, null, null);
        // Draining the main looper delivers every receiver before this returns, so two broadcasts
        // never overlap.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
