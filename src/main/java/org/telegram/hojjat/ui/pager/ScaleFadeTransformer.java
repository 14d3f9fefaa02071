package org.telegram.hojjat.ui.pager;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScaleFadeTransformer implements ViewPager.PageTransformer {

	/**
	 * position 0 is the centred page, -1 is one page to the left and 1 is one page to the right.
	 */
	@Override
	public void transformPage(View view, float position) {
		if (position < -1) { // [-Infinity,-1)
			// This page is way off-screen to the left.
			view.setAlpha(0);
		} else if (position <= 0) { // [-1,0]
			// Reset here so pages moving left drop the fade and scale set while they were on the
			// right.
			view.setAlpha(1);
			view.setTranslationX(0);
			view.setScaleX(1);
			view.setScaleY(1);

		} else if (position <= 1) { // (0,1]
			// At position 0.5 the page has alpha 0.5 and scale 0.75. At position 1 it is invisible
			// at half size.
			view.setAlpha(1 - position);
			float scale = 1 - Math.abs(position) * 0.5f;
			view.setScaleX(scale);
			view.setScaleY(scale);

		} else { // (1,+Infinity]
			// This page is way off-screen to the right.
			view.setAlpha(0);
		}
	}
}
