/*
 * Shows one stored card full screen. The card ID arrives as an intent extra and is looked up
 * through the DAO, and the card found is handed to a CardViewFragment placed in the root layout's
 * container; when no card matches, the activity finishes at once. It owns one ImageManager, shared
 * with fragments through the provider interface and cleared on destroy.
 */
package com.jaltatec.cardstorage;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.fragments.CardViewFragment;
import com.jaltatec.cardstorage.fragments.DataFragment;
import com.jaltatec.cardstorage.persistence.DAO;
import com.jaltatec.cardstorage.widget.CardWidgetProvider;
import com.jaltatec.imagemanager.ImageManager;

public class CardViewActivity extends SherlockFragmentActivity implements DataFragment.imageManagerProvider {

	private ImageManager mImageManager;
	private DAO mDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.root);

		// Hidden before any content is added; the null check covers the case where no action bar
		// is available.
		ensureActionBarHidden();

		mImageManager = new ImageManager.Builder(this)
			.memoryPercentAvailable(0.3f)
			.threads(2)
			.build();
		mDao = new DAO(this);
		// A missing extra gives -1, which is passed to the lookup like any other ID.
		long cardId = getIntent().getLongExtra(CardWidgetProvider.CARD_ID,
				-1);
		Card card = mDao.getCardById(cardId);

		if(card != null) {
			CardViewFragment fragment = CardViewFragment.createInstance(card);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragmentContainer, fragment);
			ft.commit();
		} else {
			finish();
		}
	}

	private void ensureActionBarHidden() {
		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.hide();
		}
	}

	public DAO getDao() {
		return mDao;
	}

	@Override
	protected void onDestroy() {
		mImageManager.clearAll();
		super.onDestroy();
	}

	@Override
	public ImageManager getImageManager() {
		return mImageManager;
	}
}
