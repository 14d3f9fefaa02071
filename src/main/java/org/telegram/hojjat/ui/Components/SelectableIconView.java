/*
 * Tints a centred icon with one of two colors depending on selection, blending between them with
 * an ArgbEvaluator whenever the selected state changes. setSelected starts the blend before the
 * state changes, and setColors applies the matching color at once. setColor is the single place
 * where the tint reaches the ImageView.
 */
package org.telegram.hojjat.ui.Components;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.ui.Components.LayoutHelper;

/**
 * Change icon color on state change (selected/unselected)
 */
public class SelectableIconView extends FrameLayout {

    private ImageView icon;
    /**
     * Defaults used until setColors is called.
     */
    private int selectedColor = Color.RED, unselectedColor = Color.BLUE;
    /**
     * The last blend started, kept so that a new change can cancel it.
     */
    private ValueAnimator selectionAnimator;

    public SelectableIconView(Context context) {
        super(context);
        setupViews();
    }

    protected void setupViews() {
        setFocusable(true);
        icon = new ImageView(getContext());
        addView(icon, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
    }

    public ImageView getIcon() {
        return icon;
    }

    /**
     * Applies the color at once, without animation, chosen by the current selection.
     */
    public void setColors(int selColor, int unColor) {
        selectedColor = selColor;
        unselectedColor = unColor;
        if (isSelected())
            setColor(selColor);
        else setColor(unColor);
    }

    @Override
    public void setSelected(boolean selected) {
        // Compared before super.setSelected, so isSelected still reports the old state; setting
        // the same state again does not animate.
        if (isSelected() != selected)
            animateSelection(selected);
        super.setSelected(selected);
    }

    protected void setColor(int color) {
        // icon is null until setupViews has run.
        if (icon != null)
            icon.setColorFilter(color);
    }

    protected void animateSelection(boolean selected) {
        // Starts from the full opposite color, not from any color a cancelled blend had reached.
        int fromColor = selected ? unselectedColor : selectedColor;
        final int toColor = selected ? selectedColor : unselectedColor;
        // Selecting takes 150 ms, deselecting 100 ms.
        int duration = selected ? 150 : 100;
        // A change still animating is cancelled, so it cannot end last on the old target color.
        if (selectionAnimator != null) selectionAnimator.cancel();
        ValueAnimator valueAnimator = selectionAnimator = new ValueAnimator();
        valueAnimator.setIntValues(fromColor, toColor);
        // Blends each ARGB channel separately instead of interpolating the packed int.
        valueAnimator.setEvaluator(new ArgbEvaluator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setColor((Integer) animation.getAnimatedValue());
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Sets the exact target color at the end. ValueAnimator also calls onAnimationEnd
                // after a cancel, so a cancelled blend lands on its own target before the next one
                // starts.
                setColor(toColor);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }


}
