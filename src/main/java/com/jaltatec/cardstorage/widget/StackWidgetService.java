/*
 * Creates a StackRemoteViewsFactory for each adapter request, using the application context and
 * the widget id from the intent, or INVALID_APPWIDGET_ID if it is absent.
 */
package com.jaltatec.cardstorage.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class StackWidgetService extends RemoteViewsService {
	
	public static final String tag = StackWidgetService.class.getSimpleName();

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		return new StackRemoteViewsFactory(this.getApplicationContext(), widgetId);
	}

}
