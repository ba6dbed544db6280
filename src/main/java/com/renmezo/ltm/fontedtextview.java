/*
 * A TextView that loads london_tube.ttf from assets and applies it in each constructor. The
 * attribute-only constructor skips the font in edit mode, so layout previews still render.
 */
package com.renmezo.ltm;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class fontedtextview extends TextView {
	private Context c;

	public fontedtextview(Context c) {
		super(c);

		this.c = c;

		Typeface tfs = Typeface.createFromAsset(c.getAssets(),
				"london_tube.ttf");

		this.setTypeface(tfs);
	}

	public fontedtextview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		c = context;
		Typeface tfs = Typeface.createFromAsset(c.getAssets(),
				"london_tube.ttf");
		this.setTypeface(tfs);

	}

	public fontedtextview(Context c, AttributeSet attrs) {
		super(c, attrs);

		this.c = c;

		// isInEditMode is true only inside layout tools, where asset fonts may be unavailable.
		if (!isInEditMode())

		{
			Typeface tfs = Typeface.createFromAsset(c.getAssets(),
					"london_tube.ttf");
			this.setTypeface(tfs);
		}
	}

}
