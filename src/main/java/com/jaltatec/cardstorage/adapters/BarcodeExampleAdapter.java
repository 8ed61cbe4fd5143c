/*
 * Lists barcode samples, one row per Barcode, showing the format name beside its bitmap. The list
 * is sorted once when the adapter is built, with QR codes moved to the end. Rows reuse recycled
 * views through a holder stored as the view tag.
 */
package com.jaltatec.cardstorage.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.jaltatec.cardstorage.R;
import com.jaltatec.cardstorage.util.Barcode;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BarcodeExampleAdapter extends BaseAdapter {

	private List<Barcode> barcodes;

	/**
	 * The given list is kept by reference and sorted in place, so the caller's list is reordered
	 * too.
	 */
	public BarcodeExampleAdapter(List<Barcode> barcodes) {
		this.barcodes = barcodes;
		Collections.sort(this.barcodes, new BarcodeFormatComparator());
	}

	@Override
	public int getCount() {
		return barcodes != null ? barcodes.size() : 0;
	}

	@Override
	public Barcode getItem(int position) {
		return barcodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Barcode item = barcodes.get(position);
		Holder h;

		if (convertView == null) {
			convertView = createNewItemView(parent);
		}

		// Every row view comes from createNewItemView, which sets the Holder tag, so the cast
		// holds for recycled views as well.
		h = (Holder) convertView.getTag();
		h.barcodeName.setText(item.getFormat().name());
		h.barcodeView.setImageBitmap(item.getBitmap());

		return convertView;
	}

	private View createNewItemView(ViewGroup parent) {

		Holder h;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		// Inflating against the parent with attachToRoot false keeps its layout params without
		// adding the view to the parent.
		View convertView = inflater.inflate(R.layout.barcode_item, parent, false);
		h = new Holder();
		h.barcodeName = (TextView) convertView.findViewById(R.id.lbl_barcode_name);
		h.barcodeView = (ImageView) convertView.findViewById(R.id.image_barcode);
		convertView.setTag(h);

		return convertView;
	}

	/**
	 * Puts QR_CODE last and orders other formats by enum ordinal; two QR_CODE entries compare as
	 * equal.
	 */
	private static class BarcodeFormatComparator implements Comparator<Barcode> {

		@Override
		public int compare(Barcode lhs, Barcode rhs) {
			BarcodeFormat lhsFormat, rhsFormat;

			lhsFormat = lhs.getFormat();
			rhsFormat = rhs.getFormat();
			if (lhsFormat.equals(BarcodeFormat.QR_CODE)) {
				return rhsFormat.equals(BarcodeFormat.QR_CODE) ? 0 : 1;
			} else if (rhsFormat.equals(BarcodeFormat.QR_CODE)) {
				return -1;
			} else {
				// Non-QR formats sort by declaration order: ordinals 2 and 5 give -3, so the first
				// sorts before the second.
				return lhsFormat.ordinal() - rhsFormat.ordinal();
			}
		}
	}

	private class Holder {

		ImageView barcodeView;
		TextView barcodeName;
	}
}
