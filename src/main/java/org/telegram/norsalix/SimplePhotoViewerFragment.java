/*
 * Shows one image from a URL full screen on black, zoomable through PhotoViewAttacher, with a
 * translucent overlay at the bottom holding text, a name and a time, all read from the fragment's
 * arguments Bundle. A tap on or outside the photo flips controlsVisible, and setControlsVisible
 * then fades the overlay and the action bar together. The action bar comes from createActionBar,
 * whose item with id -1 closes the fragment.
 */
package org.telegram.norsalix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import ir.teletalk.app.R;

import java.util.ArrayList;
import java.util.Date;

import org.telegram.hojjat.ui.Widgets.TextView;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SimplePhotoViewerFragment extends BaseFragment {

    /**
     * Starts true because the overlay and action bar are shown when the view is first built; each
     * tap inverts it before it is applied.
     */
    private boolean controlsVisible = true;

    private LinearLayout infoLayout;
    /**
     * Holds the action bar fade that was started last, so the hide listener can tell whether its
     * own set is still the current one.
     */
    private AnimatorSet animatorSet;

    public SimplePhotoViewerFragment(Bundle args) {
        super(args);
    }

    @Override
    public String getName() {
        return "SimplePhotoViewer";
    }

    @Override
    public View createView(Context context) {

        RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundColor(Color.BLACK);
         ImageView img = new ImageView(context);
        layout.addView(img, LayoutHelper.createRelative(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, RelativeLayout.CENTER_IN_PARENT));
        // The attacher adds pinch zoom and pan to the ImageView and reports taps both on the image
        // and outside it.
        final PhotoViewAttacher attacher = new PhotoViewAttacher(img);
        attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // Both tap callbacks toggle in the same way, so a tap anywhere on the screen flips
                // the controls.
                controlsVisible = !controlsVisible;
                setControlsVisible(controlsVisible, true);
            }

            @Override
            public void onOutsidePhotoTap() {
                controlsVisible = !controlsVisible;
                setControlsVisible(controlsVisible, true);
            }
        });
        // Picasso loads in the background, so once the bitmap is set the attacher is told to
        // update and recompute its scaling for the new drawable.
        Picasso.with(context).load(arguments.getString("imgUrl")).into(img, new Callback() {
            @Override
            public void onSuccess() {
                attacher.update();
            }

            @Override
            public void onError() {

            }
        });

        // Dimension resources converted to pixels: the large one pads the overlay's sides, the
        // medium one its top, its bottom and the gap below the first text.
        int sideSpace = AndroidUtilities.getDimenPx(context, R.dimen.space_large);
        int spaceMedium = AndroidUtilities.getDimenPx(context, R.dimen.space_medium);

        infoLayout = new LinearLayout(context);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        // An alpha of 100 out of 255 gives a partly transparent black, so the photo shows through
        // behind the text.
        infoLayout.setBackgroundColor(Color.argb(100, 0, 0, 0));
        infoLayout.setPadding(sideSpace, spaceMedium, sideSpace, spaceMedium);

        TextView txt = new TextView(context);
        txt.setTextColor(Color.WHITE);
        txt.setEllipsize(TextUtils.TruncateAt.END);
        txt.setMaxLines(8);
        txt.setPadding(0, 0, 0, spaceMedium);
        // Emoji in the text are swapped for images sized from this view's font metrics and 20dp;
        // at most 8 lines show, and longer text ends in an ellipsis.
        txt.setText(Emoji.replaceEmoji(arguments.getString("text"), txt.getPaint().getFontMetricsInt(), AndroidUtilities.dp(20), false));
        txt.setTextSizeUnchanged(MessagesController.getInstance().fontSize);
        infoLayout.addView(txt, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        txt = new TextView(context);
        txt.setTextColor(Color.WHITE);
        txt.setText(arguments.getString("text"));
        txt.setTextSizeUnchanged(MessagesController.getInstance().fontSize);
        txt.setText(arguments.getString("name"));
        infoLayout.addView(txt, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT));

        txt = new TextView(context);
        txt.setTextColor(Color.WHITE);
        txt.setTextSizeUnchanged(MessagesController.getInstance().fontSize);
        // The time argument goes straight into Date, so it is taken as epoch milliseconds; the
        // formatterYear and formatterDay outputs are joined by the localized formatDateAtTime
        // pattern.
        long date = arguments.getLong("time");
        String timeString = LocaleController.formatString("formatDateAtTime", R.string.formatDateAtTime, LocaleController.getInstance().formatterYear.format(new Date(date)), LocaleController.getInstance().formatterDay.format(new Date(date)));
        txt.setText(timeString);
        infoLayout.addView(txt, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT));

        // Added after the image and aligned to the parent bottom, so it is drawn over the photo.
        layout.addView(infoLayout, LayoutHelper.createRelative(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, RelativeLayout.ALIGN_PARENT_BOTTOM));

        fragmentView = layout;
        return layout;

    }

    /**
     * Only the overlay's alpha changes, so it stays in the layout while hidden; the fade lasts 300
     * ms when animated and 0 ms otherwise.
     */
    private void setControlsVisible(boolean controlsVisible, boolean animated) {
        if (controlsVisible) {
            infoLayout.animate().alpha(1.0f).setDuration(animated ? 300 : 0).start();
            setActionBarVisible(true, animated);
        } else {
            infoLayout.animate().alpha(0.0f).setDuration(animated ? 300 : 0).start();
            setActionBarVisible(false, animated);
        }
    }

    private void setActionBarVisible(boolean actionBarVisible, boolean animated) {
        // Showing makes the bar VISIBLE first so the fade-in can be seen, while hiding leaves it
        // visible until its fade has ended.
        if (actionBarVisible) {
            actionBar.setVisibility(View.VISIBLE);
        }
        actionBar.setEnabled(actionBarVisible);

        if (animated) {
            ArrayList<Animator> animators = new ArrayList<Animator>();
            animators.add(ObjectAnimator.ofFloat(actionBar, "alpha", actionBarVisible ? 1.0f : 0.0f));
            // Each call replaces the field with a new set, which is what makes an older hide's end
            // callback stale.
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(animators);
            if (!actionBarVisible) {
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Example: hide, then show before the hide ends; the show stores a new
                        // set, so the old hide sees a different animatorSet and does not make the
                        // bar GONE.
                        if (animatorSet == null || !animatorSet.equals(animation)) {
                            return;
                        }
                        actionBar.setVisibility(View.GONE);
                        // Cleared after hiding, so any later end callback finds null and returns
                        // early.
                        animatorSet = null;
                    }
                });
            }
            // The bar fades in 200 ms, faster than the overlay's 300 ms.
            animatorSet.setDuration(200);
            animatorSet.start();
        } else {
            // Without animation, alpha and visibility are set at once.
            actionBar.setAlpha(actionBarVisible ? 1.0f : 0.0f);
            if (!actionBarVisible) {
                actionBar.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected ActionBar createActionBar(Context context) {
        actionBar = super.createActionBar(context);
        actionBar.setTitleColor(Color.WHITE);
        actionBar.setSubtitleColor(Color.WHITE);
        actionBar.setBackgroundColor(Color.argb(127, 0, 0, 0));
        // The bar takes the status bar area only on API 21 and later.
        actionBar.setOccupyStatusBar(Build.VERSION.SDK_INT >= 21);
        actionBar.setItemsBackgroundColor(0x40ffffff, false);
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString("SimplePhotoViewerTitle", R.string.SimplePhotoViewerTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only item id -1 is handled; it closes the fragment, and only when canFinish
                // allows it.
                if (id == -1 && canFinish()) {
                    finish();
                }
            }
        });

        return actionBar;
    }
}
