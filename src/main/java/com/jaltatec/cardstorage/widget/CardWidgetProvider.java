/*
 * Drives a home-screen widget that shows cards in a stack. onUpdate builds each widget's views:
 * StackWidgetService fills the stack, the previous and next buttons send ACTION_NAVIGATE
 * broadcasts back to this provider, and taps on the empty view or on a stack item go to
 * WidgetViewReceiver. onReceive also takes the ACTION_CHANGE_NAVIGATION_VISIBILITY broadcasts that
 * StackRemoteViewsFactory sends after it reloads its data. Navigation and visibility changes are
 * applied as partial updates, so the adapter and click intents set in onUpdate stay in place. When
 * EnvHelper.isApi11Supported is false, updates are skipped and enabling the widget shows a toast.
 */
package com.jaltatec.cardstorage.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jaltatec.cardstorage.R;
import com.jaltatec.cardstorage.util.EnvHelper;

@SuppressLint("NewApi")
public class CardWidgetProvider extends AppWidgetProvider {
	
	public static final String ACTION_NAVIGATE = "com.jaltatec.cardstorage.ACTION_NAVIGATE";
	public static final String ACTION_LAUNCH_APPLICATION = "com.jaltatec.cardstorage.ACTION_LAUNCH_APPLICATION";
	public static final String ACTION_ON_WIDGET_CLICK = "com.jaltatec.cardstorage.ITEM_CLICKED";
	public static final String ACTION_CHANGE_NAVIGATION_VISIBILITY = "com.jaltatec.cardstorage.CHANGE_NAVIGATION_VISIBILITY";
	public static final String EXTRA_NAVIGATION_VISIBILITY = "navigation_visibility";
	public static final String EXTRA_STRIPE_VISIBILITY = "stripe_visibility";
	public static final String EXTRA_NAVIGATION_ID = "navigation_id";
	public static final String CARD_ID = "card_id";
	/**
	 * Static and rebuilt for each widget on each pass of onUpdate, so after the loop it holds only
	 * the last widget's views.
	 */
	private static RemoteViews widgetView;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(ACTION_NAVIGATE)) {
			navigate(context, intent);
		}
		else if(action.equals(ACTION_CHANGE_NAVIGATION_VISIBILITY)) {
			changeNavigationVisibility(context, intent);
		}
		// Custom actions still pass to the base class, which handles the standard widget
		// broadcasts such as update and enabled by calling onUpdate and onEnabled.
		super.onReceive(context, intent);
	}

	/**
	 * Missing extras make both flags default to true, and the widget id defaults to 0. For
	 * example, with one favourite card the factory sends false and true, so the buttons are GONE
	 * and the stripe stays VISIBLE.
	 */
	private void changeNavigationVisibility(Context context, Intent intent) {
		boolean visible = intent.getBooleanExtra(EXTRA_NAVIGATION_VISIBILITY, true);
		boolean stripeVisible = intent.getBooleanExtra(EXTRA_STRIPE_VISIBILITY, true);
		int navigationVisibility = visible ? View.VISIBLE : View.GONE;
		int stripeVisibility = stripeVisible ? View.VISIBLE : View.GONE;
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		RemoteViews rw = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		rw.setViewVisibility(R.id.widgetBtnNext, navigationVisibility);
		rw.setViewVisibility(R.id.widgetBtnPrev, navigationVisibility);
		rw.setViewVisibility(R.id.widget_stripe, stripeVisibility);
		// A partial update merges these three visibility changes into the widget's current views
		// instead of replacing the layout built in onUpdate.
		AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, rw);
	}

	/**
	 * The navigation id is the view id of the pressed button, set by createActionForNavigation.
	 * Any other value, including the default of -1 when the extra is missing, throws.
	 */
	private void navigate(Context context, Intent intent) {
		int navigationId = intent.getIntExtra(EXTRA_NAVIGATION_ID, -1);
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		RemoteViews rw = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		if(navigationId == R.id.widgetBtnNext) {
			rw.showNext(R.id.widgets_stack);
			AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, rw);
		}
		else if (navigationId == R.id.widgetBtnPrev) {
			rw.showPrevious(R.id.widgets_stack);
			AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, rw);
		}
		else {
			throw new IllegalArgumentException("Unknown navigation id!");
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		// On devices without API 11 support, the widgets get no views at all.
		if(!EnvHelper.isApi11Supported()) {
			return;
		}
		
		for(int widgetId: appWidgetIds) {
		
			// The widget id extra lets StackWidgetService build a factory bound to this widget,
			// which later reports visibility changes for it.
			Intent intent = new Intent(context, StackWidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	
			//remote views
			widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			widgetView.setRemoteAdapter(R.id.widgets_stack, intent);
			// The empty view is shown in place of the stack whenever the factory's getCount
			// returns 0.
			widgetView.setEmptyView(R.id.widgets_stack, R.id.empty_view);
			
			PendingIntent pendingIntent = createActionForNavigation(context, R.id.widgetBtnNext, widgetId);
			widgetView.setOnClickPendingIntent(R.id.widgetBtnNext, pendingIntent);		
			PendingIntent pendingIntentPrev = createActionForNavigation(context, R.id.widgetBtnPrev, widgetId);
			widgetView.setOnClickPendingIntent(R.id.widgetBtnPrev, pendingIntentPrev);					
			
			PendingIntent emptyViewPendingIntent = createActionForEmptyView(context);
			widgetView.setOnClickPendingIntent(R.id.empty_view, emptyViewPendingIntent);	
			
			//card view pending intent
			Intent clickIntentTemplate = new Intent(context, WidgetViewReceiver.class);
			clickIntentTemplate.setAction(ACTION_ON_WIDGET_CLICK);
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
			widgetView.setPendingIntentTemplate(R.id.widgets_stack, pi);		
			
			// A full update replaces everything previously shown for this widget id.
			appWidgetManager.updateAppWidget(widgetId, widgetView);
		}
	}
	
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		if(!EnvHelper.isApi11Supported()) {
			Toast.makeText(context, R.string.message_widget_not_supported, Toast.LENGTH_SHORT).show();
		}
	}
	
	private PendingIntent createActionForEmptyView(Context context) {
		Intent emptyViewIntent = new Intent(context, WidgetViewReceiver.class);
		emptyViewIntent.setAction(ACTION_LAUNCH_APPLICATION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, emptyViewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}
	
	/**
	 * Builds a broadcast back to this provider that carries the button id and the widget id.
	 */
	private PendingIntent createActionForNavigation(Context context, int navId, int widgetId) {
		Intent intent = new Intent(context, CardWidgetProvider.class);
		intent.setAction(CardWidgetProvider.ACTION_NAVIGATE);
		intent.putExtra(EXTRA_NAVIGATION_ID, navId);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Extras alone do not make PendingIntents distinct. Putting the intent's own URI into its
		// data makes each button and widget pair unique, so they do not all collapse into one
		// PendingIntent with request code 0 and its first extras.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		return pendingIntent;
	}
	
}
