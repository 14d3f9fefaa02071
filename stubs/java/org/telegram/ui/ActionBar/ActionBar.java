// Stand-in for the messenger core: ActionBar, a plain bar with a back button and a title; a tap
// on the back button reaches the menu listener as item -1.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A fixed 56dp row with a back button and a title column. The back button stays hidden until
 * setBackButtonImage gives it an image. Unlike Telegram's ActionBar, this stub has no menu items,
 * action mode or search field, so the menu listener only ever receives -1, from the back button.
 */
public class ActionBar extends FrameLayout {

    public interface ActionBarMenuOnItemClick {
        void onItemClick(int id);
    }

    private final ImageView backButtonImageView;
    private final TextView titleTextView;
    private final TextView subtitleTextView;
    private ActionBarMenuOnItemClick actionBarMenuOnItemClick;

    public ActionBar(Context context) {
        super(context);
        setBackgroundColor(Theme.getColor("actionBarDefault"));

        backButtonImageView = new ImageView(context);
        backButtonImageView.setScaleType(ImageView.ScaleType.CENTER);
        backButtonImageView.setVisibility(GONE);
        backButtonImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionBarMenuOnItemClick != null) {
                    actionBarMenuOnItemClick.onItemClick(-1);
                }
            }
        });
        addView(backButtonImageView, LayoutHelper.createFrame(54, 56, Gravity.LEFT | Gravity.TOP));

        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);

        titleTextView = new TextView(context);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleTextView.setTextColor(Theme.getColor("actionBarDefaultTitle"));
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleLayout.addView(titleTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        subtitleTextView = new TextView(context);
        subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        subtitleTextView.setTextColor(Theme.getColor("actionBarDefaultTitle"));
        subtitleTextView.setSingleLine(true);
        subtitleTextView.setVisibility(GONE);
        titleLayout.addView(subtitleTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        addView(titleLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56, Gravity.LEFT | Gravity.TOP, 72, 0, 16, 0));
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    public void setBackButtonImage(int resource) {
        backButtonImageView.setImageResource(resource);
        backButtonImageView.setVisibility(VISIBLE);
    }

    public void setTitle(CharSequence value) {
        titleTextView.setText(value);
    }

    public void setTitleColor(int color) {
        titleTextView.setTextColor(color);
    }

    public void setSubtitleColor(int color) {
        subtitleTextView.setTextColor(color);
    }

    /**
     * The bar is drawn under the status bar, so its content starts below it.
     */
    public void setOccupyStatusBar(boolean value) {
        int statusBarHeight = 0;
        if (value) {
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = id > 0 ? getResources().getDimensionPixelSize(id) : AndroidUtilities.dp(24);
        }
        setPadding(0, statusBarHeight, 0, 0);
    }

    /**
     * Background of the pressed back button; the boolean is for the bar's action-mode items, which
     * this bar does not have.
     */
    public void setItemsBackgroundColor(int color, boolean isActionMode) {
        if (!isActionMode) {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
            backButtonImageView.setBackground(background);
        }
    }
}
