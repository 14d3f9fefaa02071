/*
 * A TextPaint that always uses the light typeface and scales every size passed to setTextSize by
 * the app's tune factor.
 */
package org.telegram.hojjat.ui.Widgets;

import android.text.TextPaint;

import org.telegram.messenger.AndroidUtilities;

public class LightTextPaint extends TextPaint {

	public LightTextPaint() {
		super();
		applyFont();
	}

	public LightTextPaint(int flags) {
		super(flags);
		applyFont();
	}

	private void applyFont() {
		setTypeface(AndroidUtilities.getTypeface("LIGHT"));
	}

	@Override
	public void setTextSize(float size) {
		// With a tune factor of 1.2, a size of 10 becomes 12, so callers pass unscaled sizes.
		super.setTextSize(AndroidUtilities.getTextSizeTuneFactor() * size);
	}
}
