/*
 * Turns widget taps into activity launches. ACTION_ON_WIDGET_CLICK opens CardViewActivity and
 * copies the broadcast's extras, which include the card id from the item's fill-in intent. Any
 * other action, such as the empty view's ACTION_LAUNCH_APPLICATION, opens CardStorageActivity.
 */
package com.jaltatec.cardstorage.widget;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltatec.cardstorage.CardStorageActivity;
import com.jaltatec.cardstorage.CardViewActivity;
import com.jaltatec.cardstorage.util.EnvHelper;

public class WidgetViewReceiver extends BroadcastReceiver {
    
	@Override
	@SuppressLint("InlinedApi")
    public void onReceive(Context context, Intent intent) {
		Intent targetIntent = new Intent();
        String action = intent.getAction();
        if (action.equals(CardWidgetProvider.ACTION_ON_WIDGET_CLICK)) {
        	targetIntent.setClass(context, CardViewActivity.class);
        	targetIntent.putExtras(intent.getExtras());
        }
        else {
        	targetIntent.setClass(context, CardStorageActivity.class);
        }
    	// A receiver has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed to start an
    	// activity from here. CLEAR_TASK is added only where API 11 is supported.
    	targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    	if(EnvHelper.isApi11Supported()) {
    		targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	}
        context.startActivity(targetIntent);
    }

}
