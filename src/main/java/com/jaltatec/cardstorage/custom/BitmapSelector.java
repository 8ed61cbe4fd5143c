/*
 * A card-side image selector for the front or back of a card. It starts by showing a solid-colour
 * stub bitmap, sized to the screen width and scaled by the card height proportion. It overlays a
 * stripe drawable taken from XML attributes. The stripe and the action button both route clicks to
 * ImageSelector.onClick. Loading a bitmap hides the stripe and turns the button into a delete
 * button; edit mode restores the stripe and the stub.
 */
package com.jaltatec.cardstorage.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.jaltatec.cardstorage.R;
import com.jaltatec.cardstorage.fragments.CreateCardFragment;

public class BitmapSelector extends ImageSelector {

	public static final String tag = BitmapSelector.class.getSimpleName();
	
	private ImageView mStripeView;

	/**
	 * Reads selectorStripe and selectorType from the XML attributes. The type attribute must
	 * reference one of the ids known to ImageSelector.Type; if it is missing, the default 0
	 * matches no type and Type.get throws IllegalArgumentException. The attributes are recycled
	 * before use of the results, since the drawable and id have already been extracted.
	 */
	public BitmapSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View view = LayoutInflater.from(context).inflate(R.layout.bitmap_selector_container, this);
		mImageTargetView = (ImageView) view.findViewById(R.id.imageTargetBitmap);
		mStripeView = (ImageView) view.findViewById(R.id.imageStripe);
		mActionButton = (Button) view.findViewById(R.id.btnEditBitmap);
		
		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BitmapSelector, 0, 0);
		final Drawable stripeDrawable = attributes.getDrawable(R.styleable.BitmapSelector_selectorStripe);
		selectorType = Type.get(attributes.getResourceId(R.styleable.BitmapSelector_selectorType, 0)); 
		attributes.recycle();
		
		// The stub must exist before it is shown, and setEditMode later reuses it after recycling
		// a loaded bitmap.
		createStubBitmap();
		mImageTargetView.setImageBitmap(mBitmapStub);
		mStripeView.setImageDrawable(stripeDrawable);
		mStripeView.setOnClickListener(this);
		mActionButton.setOnClickListener(this);
	}
	
	/**
	 * Takes ownership of the bitmap; it is recycled when the selector returns to edit mode or
	 * recycle() is called.
	 */
	public void setBitmap(Bitmap bm) {
		mBitmapTarget = bm;
		mImageTargetView.setImageBitmap(mBitmapTarget);
		setContentReadyMode();
	}
	
	@Override
	public void setEditMode() {
		super.setEditMode();
		mActionButton.setBackgroundColor(getResources().getColor(R.color.blue_button_color));
		mActionButton.setText(getContext().getString(R.string.btn_load_image));
		mStripeView.setVisibility(View.VISIBLE);
		mStripeView.setOnClickListener(this);
	}
	
	@Override
	public void setContentReadyMode() {
		isContentLoaded = true;
		mActionButton.setBackgroundColor(getResources().getColor(R.color.pink_button_color));
		mActionButton.setText(getContext().getString(R.string.lbl_delete_image));
		mStripeView.setVisibility(View.GONE);
		mStripeView.setOnClickListener(null);
	}
	
	/**
	 * The stub height is derived from the full screen width. For example, 1080 px wide with a
	 * proportion of 60 gives 1080 * 60 / 100 = 648 px; the fractional part is truncated by the int
	 * cast.
	 */
	private void createStubBitmap() {
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final int cardPreviewWidth = metrics.widthPixels;
		final int cardPreviewHeight = (int) (cardPreviewWidth * CreateCardFragment.CARD_HEIGHT_PROPORTION / 100f);
		setupStubImage(cardPreviewWidth, cardPreviewHeight);
	}
	
}
