/*
 * An Android TextView that applies the light typeface in every constructor and multiplies sizes
 * set through either setTextSize overload by the tune factor. setTextSizeUnchanged (sp) and
 * setTextSizeForUnit (any unit) set a size without the factor.
 */
package org.telegram.hojjat.ui.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.telegram.messenger.AndroidUtilities;

public class TextView extends android.widget.TextView {

	public TextView(Context context) {
		super(context);
		applyFont();
	}

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont();
	}

	public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyFont();
	}

	private void applyFont() {
		setTypeface(AndroidUtilities.getTypeface("LIGHT"));
	}

	@Override
	public void setTextSize(float size) {
		// This calls the parent's two-argument method directly, so the factor is applied once;
		// going through this class's own two-argument override would apply it twice.
		super.setTextSize(TypedValue.COMPLEX_UNIT_SP, AndroidUtilities.getTextSizeTuneFactor() * size);
	}

	/**
	 * Used where a size must stay fixed whatever the tune factor.
	 */
	public void setTextSizeUnchanged(float size) {
		super.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public void setTextSizeForUnit(int unit, float size) {
		super.setTextSize(unit, size);
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, AndroidUtilities.getTextSizeTuneFactor() * size);
	}
}
