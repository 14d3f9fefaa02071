/*
 * Robolectric test of PagerSlidingTabStripWithBadge with a three-page adapter that gives every tab
 * an icon, gives only tab 1 a badge and only tab 2 a green background. The strip is laid out above
 * a ViewPager in a real activity and drawn with native graphics. The test then checks the tab
 * views, a drawn pixel, selection after a click and the value passed to the long-click listener.
 */
package org.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.ui.Components.PagerSlidingTabStrip;

/** Plays a messenger screen with icon tabs whose adapter also gives badges and backgrounds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagerSlidingTabStripWithBadgeTest {

    private static class Pages extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider,
            PagerSlidingTabStripWithBadge.BadgeProvider {
        public int getCount() {
            return 3;
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            View page = new View(container.getContext());
            container.addView(page);
            return page;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public Drawable getPageIconDrawable(int position) {
            return new ColorDrawable(Color.BLACK);
        }

        public View getBadge(Context context, int position) {
            TextView badge = new TextView(context);
            badge.setText("3");
            // Other tabs get null, and a tab without a badge keeps only its icon child, as the
            // first tab's single child shows.
            return position == 1 ? badge : null;
        }

        public Drawable getBackgroundDrawable(Context context, int position) {
            // Null means no background, so tab 0 stays without one.
            return position == 2 ? new ColorDrawable(Color.GREEN) : null;
        }
    }

    @Test
    public void tabsShowIconsBadgesAndBackgroundsAndAnswerClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PagerSlidingTabStripWithBadge strip = new PagerSlidingTabStripWithBadge(activity);
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new Pages());
        List<View> clicked = new ArrayList<>();
        List<Object> longClicked = new ArrayList<>();
        // The listener records the long-clicked tab's tag, which the test expects to be the tab's
        // position.
        strip.setTabsOnLongClickListener(v -> longClicked.add(v.getTag()));
        strip.setTabsClickListener(clicked::add);
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(strip, new LinearLayout.LayoutParams(-1, 120));
        screen.addView(pager, new LinearLayout.LayoutParams(-1, 300));
        activity.setContentView(screen);
        strip.setViewPager(pager);
        // Idling the main looper runs the pending layout, so the tab widths and positions are set
        // before drawing.
        shadowOf(Looper.getMainLooper()).idle();

        // The strip's first child holds one tab view per page, in page order.
        ViewGroup tabs = (ViewGroup) strip.getChildAt(0);
        ViewGroup first = (ViewGroup) tabs.getChildAt(0);
        ViewGroup second = (ViewGroup) tabs.getChildAt(1);
        ViewGroup third = (ViewGroup) tabs.getChildAt(2);
        assertEquals(3, tabs.getChildCount());
        assertEquals(1, first.getChildCount());
        assertNull(first.getBackground());
        // The badge is the tab's second child, after the icon.
        assertEquals("3", ((TextView) second.getChildAt(1)).getText().toString());
        // Page 0 is current at the start, so its tab is the selected one.
        assertTrue(first.isSelected());
        Bitmap shown = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(shown));
        // One pixel in from the third tab's left edge on the top row; green shows that its
        // background drawable is drawn there.
        assertEquals(Color.GREEN, shown.getPixel(third.getLeft() + 1, 1));

        third.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A tab click moves the pager to that tab's page and passes the tab view itself to the
        // click listener.
        assertEquals(2, pager.getCurrentItem());
        assertSame(third, clicked.get(0));
        assertTrue(third.isSelected());
        assertFalse(first.isSelected());
        second.performLongClick();
        // Tab 1's long click reports 1, the value the strip gave that tab as its tag.
        assertEquals(1, longClicked.get(0));
    }
}
