/*
 * A TextView whose three constructors all apply the HelveticaNeue.ttf typeface from the app
 * assets, giving any text built through this class that font.
 */
package com.jaltatec.cardstorage.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class HelveticaTextView extends TextView {

	public HelveticaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFont(context);
    }
 
    public HelveticaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context);
    }
 
    public HelveticaTextView(Context context) {
        super(context);
        initFont(context);
    }
 
    /**
     * Skipped when isInEditMode is true, as in layout editor previews. Outside that mode, each new
     * instance loads the font file from assets again.
     */
    public void initFont(Context context) {
        if(!super.isInEditMode()) {
            Typeface t = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue.ttf");
            this.setTypeface(t);
        }
    }	
	
}
