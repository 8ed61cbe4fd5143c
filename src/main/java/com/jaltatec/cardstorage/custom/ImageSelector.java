/*
 * The base class for the card image selectors. It holds the shared state: a stub bitmap, the
 * loaded target bitmap, the target image view, the action button and a loaded flag. Subclasses
 * inflate their own layouts and fill these fields. Clicks toggle between deleting loaded content
 * and asking the listener to load new content, with the selector's Type passed along. Bitmap
 * lifetimes are handled by recycling on return to edit mode and in recycle().
 */
package com.jaltatec.cardstorage.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaltatec.cardstorage.R;

public abstract class ImageSelector extends LinearLayout implements View.OnClickListener {

	/**
	 * Maps each selector kind to the view id it is declared under. get() turns a resource id back
	 * into a Type and throws for any id not listed.
	 */
	public enum Type {
		FRONT(R.id.bitmapSelectorFront),
		BACK(R.id.bitmapSelectorBack),
		BARCODE(R.id.barcodeSelector);
		Type(int idRef) {
			this.idRef = idRef;
		}
		private int idRef; 
		public static Type get(int idRef) {
			for (Type type : Type.values()) {
				if (type.idRef == idRef) return type;
			}
			throw new IllegalArgumentException("No such idRef - " + idRef);
		}
	};
	
	protected Bitmap mBitmapStub, mBitmapTarget;
	protected BitmapSelectorListener selectorListener;
	
	protected Type selectorType;
	
	protected Button mActionButton;
	protected ImageView mImageTargetView;
	
	protected boolean isContentLoaded;
	
	public ImageSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Recycles the loaded bitmap and the view's drawing cache, then shows the stub again. The
	 * target field is not cleared, but ensureBitmapRecycled skips an already-recycled bitmap, so a
	 * later recycle() does not recycle it twice.
	 */
	protected void setEditMode() {
		isContentLoaded = false;
		ensureBitmapRecycled(mBitmapTarget);
		ensureBitmapRecycled(mImageTargetView.getDrawingCache());
		mImageTargetView.setImageBitmap(mBitmapStub);
	}
	
	public abstract void setContentReadyMode();
	
	/**
	 * Creates a solid RGB_565 bitmap in the action bar colour, used as the placeholder whenever no
	 * content is loaded.
	 */
	protected void setupStubImage(int width, int height) {
		mBitmapStub = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		mBitmapStub.eraseColor(getResources().getColor(R.color.action_bar_color));
	}
	
	public ImageView getBitmapContainer() {
		return mImageTargetView;
	}
	
	public void setSelectorListener(BitmapSelectorListener selectorListener) {
		this.selectorListener = selectorListener;
	}
	
	@Override
	public void onClick(View v) {
		if(isContentLoaded) {
			setEditMode();
			selectorListener.onImageDeleted(selectorType);
		} else {
			selectorListener.onLoadImageRequest(selectorType);
		}
	}
	
	/**
	 * Frees both bitmaps and nulls the fields. After this call, setEditMode would show no stub.
	 */
	public void recycle() {
		ensureBitmapRecycled(mBitmapStub);
		mBitmapStub = null;
		ensureBitmapRecycled(mBitmapTarget);
		mBitmapTarget = null;
	}
	
	protected void ensureBitmapRecycled(Bitmap bm) {
		if (bm != null && !bm.isRecycled())
			bm.recycle();
	}
	

	public interface BitmapSelectorListener {
		public void onImageDeleted(Type type);
		public void onLoadImageRequest(Type type);
	}
	
}
