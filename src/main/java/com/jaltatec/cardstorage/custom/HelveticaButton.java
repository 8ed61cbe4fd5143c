/*
 * A Button whose three constructors all apply the HelveticaNeue.ttf typeface from the app assets,
 * so it renders in that font wherever it is built.
 */
package com.jaltatec.cardstorage.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class HelveticaButton extends Button {
	
	public HelveticaButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFont(context);
	}

	public HelveticaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFont(context);
	}

	public HelveticaButton(Context context) {
		super(context);
		initFont(context);
	}
	
	/**
	 * Skipped when isInEditMode is true, as in the layout editor preview. The typeface is loaded
	 * from assets again for every instance.
	 */
	public void initFont(Context context) {
		if(!super.isInEditMode()) {
			Typeface t = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue.ttf");
			this.setTypeface(t);
		}
	}

}
