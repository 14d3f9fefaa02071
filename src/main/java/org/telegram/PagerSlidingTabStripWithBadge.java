/*
 * Tab strip for a view pager whose tabs show the adapter's icon, with an optional background and a
 * corner badge when the adapter also supplies them. rebuildTabs reads the adapter and calls addTab
 * once per page. addTab builds each tab and wires its click and long-click handling. The listeners
 * set through the two setters are stored in fields that addTab reads, so the setters should run
 * before the tabs are rebuilt.
 */
package org.telegram;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.PagerSlidingTabStrip;

public class PagerSlidingTabStripWithBadge extends PagerSlidingTabStrip {

    public PagerSlidingTabStripWithBadge(Context context) {
        super(context);
    }

    /**
     * Optional adapter interface: when the pager adapter implements it, each tab asks it for a
     * badge view and a background drawable.
     */
    public interface BadgeProvider {
        View getBadge(Context context, int position);
        Drawable getBackgroundDrawable(Context context, int position);
    }

    /**
     * The listener is attached to each tab when addTab runs, so tabs built earlier keep the
     * previous listener until rebuildTabs runs again.
     */
    public void setTabsOnLongClickListener(OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Unlike the long-click listener, this field is read when a click happens, so replacing it
     * affects tabs that already exist.
     */
    public void setTabsClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private OnLongClickListener longClickListener;
    private OnClickListener clickListener;

    @Override
    public void rebuildTabs() {
        tabsContainer.removeAllViews();
        tabCount = pager.getAdapter().getCount();
        // An adapter that is not an IconTabProvider gets no tabs at all, even though tabCount
        // still holds the adapter's page count.
        for (int i = 0; i < tabCount; i++) {
            if (pager.getAdapter() instanceof IconTabProvider) {

                Drawable drawable = ((IconTabProvider) pager.getAdapter()).getPageIconDrawable(i);
                View badge = null;
                Drawable bgDrawable = null;

                if (pager.getAdapter() instanceof BadgeProvider) {
                    badge = ((BadgeProvider) pager.getAdapter()).getBadge(getContext(), i);
                    bgDrawable = ((BadgeProvider) pager.getAdapter()).getBackgroundDrawable(getContext(), i);
                }

                addTab(i, drawable, bgDrawable, badge);
            }
        }

        updateTabStyles();

        // Scrolling and selection wait for the next layout pass, because tab widths are unknown
        // until the new children have been measured.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so that it runs only once per rebuild; API
                // levels below 16 only offer the older method name.
                if (Build.VERSION.SDK_INT < 16) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                currentPosition = pager.getCurrentItem();
                scrollToChild(currentPosition, 0);

                // Marks exactly one child as selected, the one at the pager's current item, and
                // clears the state on all the others.
                for (int index = 0; index < tabsContainer.getChildCount(); index++) {
                    tabsContainer.getChildAt(index)
                            .setSelected(index == currentPosition);
                }
            }
        });
    }

    /**
     * badge may be null. A null backgroundDrawable leaves the tab with no background.
     */
    protected void addTab(final int position, Drawable iconDrawable, Drawable backgroundDrawable, @Nullable final View badge) {
        // Each tab is a FrameLayout so the badge can sit on top of the centered icon.
        final FrameLayout tab = new FrameLayout(getContext());
        ImageView iconView = new ImageView(getContext());
        iconView.setFocusable(true);
        iconView.setImageDrawable(iconDrawable);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        tab.addView(iconView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        tab.setBackgroundDrawable(backgroundDrawable);

        if (badge != null) {
            // The badge is pinned to the bottom-left corner and inset 2dp from the left edge.
            tab.addView(badge, LayoutHelper.createFrame(
                    LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.LEFT,
                    AndroidUtilities.dp(2), 0, 0, 0
            ));
        }

        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page switches first, and the external listener then receives the tab view
                // itself.
                pager.setCurrentItem(position);
                if (clickListener != null)
                    clickListener.onClick(tab);
            }
        });

        // The position is stored as the tag so a shared long-click listener can tell which tab it
        // was called for.
        tab.setTag(position);
        tab.setOnLongClickListener(longClickListener);

        tabsContainer.addView(tab);
        // Sets the initial selected state; the layout listener in rebuildTabs later corrects it to
        // the pager's actual current item.
        tab.setSelected(position == currentPosition);
    }
}
