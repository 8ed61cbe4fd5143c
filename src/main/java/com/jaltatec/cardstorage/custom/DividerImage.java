/*
 * An ImageView preset with the header splitter drawable and a 15 dp left inset, for use as a list
 * divider created in code.
 */
package com.jaltatec.cardstorage.custom;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.jaltatec.cardstorage.R;

public class DividerImage extends ImageView {
	
	private static final int LEFT_PADDING_DP = 15;

	public DividerImage(Context context) {
		super(context);
		setImageDrawable(context.getResources().getDrawable(R.drawable.splitter_header));
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Converts dp to px with the screen density; at density 2.0 this gives 30 px, truncated by
		// the int cast.
		int leftPaddingPx = (int) (LEFT_PADDING_DP * dm.density);
		setPadding(leftPaddingPx, 0, 0, 0);
	}
	
}
