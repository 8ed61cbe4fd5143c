/*
 * Pages through a card's images, one page per stored path. Each page is inflated on demand and
 * gets its image through the ImageManager with a 200 ms fade-in. The page layout is itself the key
 * returned to the ViewPager, so isViewFromObject is an identity check and destroyItem removes that
 * same layout.
 */
package com.jaltatec.cardstorage.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jaltatec.cardstorage.R;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.imagemanager.DownloadTask;
import com.jaltatec.imagemanager.ImageManager;

import java.util.List;

public class CardPagerAdapter extends PagerAdapter {

	private ImageManager imageManager;
	private List<String> images;

	public CardPagerAdapter(Card card, ImageManager imageManager) {
		this.imageManager = imageManager;
		// Keeps the card's list reference; a null list gives zero pages.
		images = card.getImages();
	}

	@Override
	public int getCount() {
		return images != null ? images.size() : 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		String imagePath = images.get(position);

		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		// Inflated with attachToRoot false; the layout is added to the pager explicitly below.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.card_page_view, container, false);
		ImageView cardPhotoView = (ImageView) layout
				.findViewById(R.id.ivCardImage);

		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(200);

		// Loaded from the file path with memory caching and forced portrait orientation.
		DownloadTask task = new DownloadTask.Builder().file(imagePath)
				.loadTo(cardPhotoView).animation(animation).mCache()
				.forcePortrait().build();
		imageManager.loadImage(task);

		((ViewPager) container).addView(layout, 0);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
