/*
 * Wraps a full-size ImageView in a CardView whose corner radius can be animated from square to
 * rounded. The running animator is kept so it can be cancelled.
 */
package org.telegram.hojjat.ui.Components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import org.telegram.ui.Components.LayoutHelper;

public class RadiusAnimatedCard extends CardView {
    public ImageView imageView;
    private ValueAnimator radiusAnimator;

    public RadiusAnimatedCard(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        // A flat, square card with compat padding; no extra inner padding is added to keep content
        // clear of the corners.
        setCardElevation(0);
        setUseCompatPadding(true);
        setPreventCornerOverlap(false);
        setRadius(0f);

        imageView = new ImageView(getContext());
        addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    public void animateRadius(int targetRadius, int duration, Animator.AnimatorListener listener) {
        // Always starts from radius 0, whatever the current radius is; only the latest animator is
        // kept for cancelRadiusAnimation.
        ValueAnimator animator = radiusAnimator = ValueAnimator.ofInt(0, targetRadius).setDuration(duration);
        // The accelerate interpolator follows t squared, so with a target of 20 the radius is 5 at
        // half the duration.
        animator.setInterpolator(new AccelerateInterpolator());
        // The caller's listener gets the start, end and cancel events; null is allowed.
        if (listener != null) animator.addListener(listener);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                setRadius(animatedValue);
            }
        });
        animator.start();
    }

    public void cancelRadiusAnimation() {
        // Leaves the radius where it stopped; does nothing before the first animateRadius call.
        if (radiusAnimator != null) radiusAnimator.cancel();
    }
}
