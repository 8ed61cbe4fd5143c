/*
 * A card-image selector for barcodes: it shows a generated barcode image, a border around it and
 * the encoded value as text. It switches between two states. In edit mode the content is hidden
 * and the button offers to create a barcode. In content-ready mode the content is visible and the
 * button offers deletion. Clicks on the button go to the shared ImageSelector click handling,
 * which picks the state and notifies the listener.
 */
package com.jaltatec.cardstorage.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatec.cardstorage.R;

public class BarcodeSelector extends ImageSelector {

	private TextView mTextBarcodeValue;
	private ImageView mImageBarcodeBorder;

	/**
	 * Inflates the barcode layout into this view and wires only the action button for clicks. The
	 * selector type is fixed to BARCODE rather than read from XML attributes. No stub bitmap is
	 * created here, so edit mode hides the image view instead of showing a stub.
	 */
	public BarcodeSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View view = LayoutInflater.from(context).inflate(R.layout.barcode_selector, this);
		mImageTargetView = (ImageView) view.findViewById(R.id.imageBarcode);
		mImageBarcodeBorder = (ImageView) view.findViewById(R.id.imageBarcodeBorder);
		mTextBarcodeValue = (TextView) view.findViewById(R.id.lblBarcodeValue);
		mActionButton = (Button) view.findViewById(R.id.btnGenerateBarcode);
		mActionButton.setOnClickListener(this);
		
		selectorType = Type.BARCODE;
	}
	
	/**
	 * Keeps the bitmap as the target so a later edit mode or recycle() frees it, then switches to
	 * content-ready mode.
	 */
	public void setContent(Bitmap bm, String barcodeData) {
		mBitmapTarget = bm;
		mImageTargetView.setImageBitmap(mBitmapTarget);
		mTextBarcodeValue.setText(barcodeData);
		setContentReadyMode();
	}
	
	/**
	 * Updates only the displayed value; the mode, the image and isContentLoaded are left
	 * unchanged.
	 */
	public void setBarcodeValue(String barcodeData) {
		mTextBarcodeValue.setText(barcodeData);
	}
	
	@Override
	public void setContentReadyMode() {
		isContentLoaded = true;
		mImageTargetView.setVisibility(View.VISIBLE);
		mImageBarcodeBorder.setVisibility(View.VISIBLE);
		mTextBarcodeValue.setVisibility(View.VISIBLE);
		mActionButton.setBackgroundColor(getResources().getColor(R.color.pink_button_color));
		mActionButton.setText(getResources().getString(R.string.lbl_delete_image));
	}
	
	@Override
	public void setEditMode() {
		super.setEditMode();
		mTextBarcodeValue.setVisibility(View.GONE);
		mImageBarcodeBorder.setVisibility(View.GONE);
		mImageTargetView.setVisibility(View.GONE);
		mActionButton.setBackgroundColor(getResources().getColor(R.color.blue_button_color));
		mActionButton.setText(getResources().getString(R.string.btn_create_barcode));
	}

}
