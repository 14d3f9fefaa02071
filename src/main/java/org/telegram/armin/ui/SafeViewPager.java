/*
 * A ViewPager whose touch handlers catch IllegalArgumentException from the base class and report
 * the event as unhandled. They set touchFailed so callers can check the last event.
 */
package org.telegram.armin.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class SafeViewPager extends ViewPager {
    public boolean touchFailed = false;

    public SafeViewPager(Context context) {
        super(context);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // The flag is cleared first, so it reflects only the latest event.
            touchFailed = false;
            return super.onTouchEvent(ev);
        } catch (final IllegalArgumentException e) {
            touchFailed = true;
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            touchFailed = false;
            return super.onInterceptTouchEvent(ev);
        } catch (final IllegalArgumentException e) {
            touchFailed = true;
        }

        return false;
    }
}
