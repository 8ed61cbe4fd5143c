/*
 * Supplies the widget stack's item views from the favourite cards. onDataSetChanged loads the list
 * through DAO, then broadcasts ACTION_CHANGE_NAVIGATION_VISIBILITY so the provider shows the
 * previous and next buttons only for more than one card and the stripe only when there is at least
 * one. getViewAt draws each card's first image with rounded corners. It also attaches a fill-in
 * intent holding the card id, which merges with the provider's click template.
 */
package com.jaltatec.cardstorage.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.jaltatec.cardstorage.R;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.persistence.DAO;
import com.jaltatec.cardstorage.util.ImageHelper;

import java.util.List;

@SuppressLint("NewApi")
public class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context context;
	private List<Card> data;
	public static final String tag = StackRemoteViewsFactory.class.getSimpleName();
	private int roundedCornersRadius;
	private int widgetId;


	public StackRemoteViewsFactory(Context context, int widgetId) {
		this.context = context;
		// The dimension resource in pixels, truncated to an int.
		this.roundedCornersRadius = (int)context.getResources().getDimension(R.dimen.rounded_corners);
		this.widgetId = widgetId;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		// The list is null until the first onDataSetChanged, so the count is 0 and the provider's
		// empty view shows.
		return (data != null) ? data.size() : 0;
	}

	@Override
	public RemoteViews getViewAt(int position) {

		RemoteViews views = null;

		if(data.size() > 0) {
			Card card = data.get(position);
			List<String> images = card.getImages();
			views = new RemoteViews(context.getPackageName(), R.layout.widget_item);
			String imagePath = images.get(0);
			Bitmap bm = BitmapFactory.decodeFile(imagePath);
			if (bm != null) {
				bm = ImageHelper.getRoundedCornerBitmap(bm, ImageHelper.RoundedSide.ALL, roundedCornersRadius);
				views.setImageViewBitmap(R.id.image_widget_card, bm);
			}

			// These extras merge into the template PendingIntent set in onUpdate, so
			// WidgetViewReceiver receives CARD_ID for the tapped card.
			Bundle extras = new Bundle();
			extras.putLong(CardWidgetProvider.CARD_ID, card.getId());
			Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			views.setOnClickFillInIntent(R.id.image_widget_card, fillInIntent);
		}
		return views;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the widget host use its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Item ids are list positions, and hasStableIds reports them as stable.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		DAO dao = new DAO(context);
		data = dao.getFavouriteCards();
		Intent intent = new Intent(context, CardWidgetProvider.class);
		intent.setAction(CardWidgetProvider.ACTION_CHANGE_NAVIGATION_VISIBILITY);
		// For example, 3 cards send true and true, 1 card sends false and true, and 0 cards send
		// false for both.
		intent.putExtra(CardWidgetProvider.EXTRA_NAVIGATION_VISIBILITY, data.size() > 1);
		intent.putExtra(CardWidgetProvider.EXTRA_STRIPE_VISIBILITY, data.size() > 0);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		context.sendBroadcast(intent);
	}
}
