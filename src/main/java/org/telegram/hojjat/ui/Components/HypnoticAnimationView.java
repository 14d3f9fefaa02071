/*
 * Draws a stack of centred, concentric copies of one image. Each copy grows to the size of the
 * next larger copy while it fades, and this repeats endlessly, so the rings seem to flow outward.
 * Builder collects Options, and the constructor adds one zero-sized ImageView per dot. Attaching
 * to a window calls start, which waits for the first global layout so the view's size is known.
 * computeLayout then derives each dot's start size and growth factor, and startAnimation runs a
 * looping ValueAnimator whose frames resize and re-fade every dot. Detaching calls stop, which
 * cancels the animator.
 */
package org.telegram.hojjat.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Concentric dots that grow and fade out in an endless loop.
 */
public class HypnoticAnimationView extends FrameLayout{

    /**
     * Start size in pixels of each dot, filled by computeLayout; dot i grows from dotSizes[i]
     * toward dotSizes[i+1].
     */
    private int[] dotSizes;
    /**
     * Growth factor per dot: at progress 1, dot i is dotSizes[i] * (1 + dotScales[i]) pixels.
     */
    private float[] dotScales;
    private ImageView[] dots;

    /**
     * scale is scratch space reused by updateDot for each dot; alphaStep is the opacity drop from
     * one dot to the next, 1/dotCount.
     */
    private float scale, alphaStep;
    private ViewGroup.LayoutParams layoutParams;
    private ValueAnimator animator;
    /**
     * Copied from Options; animationRange is the integer span the animator counts through, so
     * progress moves in steps of 1/animationRange.
     */
    int dotResource, dotCount, duration, animationRange;
    /**
     * Stops start from adding a second layout listener; cleared by stop, and also when the first
     * layout finds a zero size.
     */
    boolean started;

    private HypnoticAnimationView(Context context, Options options) {
        super(context);
        dotCount = options.dotCount;
        duration = options.duration;
        animationRange = options.animationRange;
        dotResource = options.dotResource;
        createDots();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("HypnoticAnimation", "onAttachedToWindow() called with: ");
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("HypnoticAnimation", "onDetachedFromWindow() called with: ");
        stop();
    }

    private void createDots() {
        dots = new ImageView[dotCount];
        dotSizes = new int[dotCount];
        dotScales = new float[dotCount];

        // With 4 dots, each dot is 0.25 less opaque than the one inside it.
        alphaStep = 1f / dotCount;

        for (int i = 0; i < dotCount; i++) {
            dots[i] = new ImageView(getContext());
            dots[i].setImageResource(dotResource);
            // Size stays zero until the first animation frame sets it; Gravity.CENTER keeps all
            // dots concentric.
            addView(dots[i], new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
        }
    }

    public void start() {
        if (started) return;

        started = true;

        // Width and height are unknown before layout, so sizing waits for the next global layout
        // pass; the listener removes itself so it runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeGlobalOnLayoutListener is the older name of the same call, used on API
                // levels below 16.
                if (Build.VERSION.SDK_INT < 16) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // With no size there is nothing to scale to; started is reset so a later start,
                // such as the next attach, can try again.
                if (getWidth() == 0 || getHeight() == 0) {
                    started = false;
                    return;
                }

                computeLayout();
            }
        });
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        started = false;
    }

    private void computeLayout() {
        int baseSize = getBaseSize();

        for (int i = 0; i < dotCount; ++i) {
            // Example, a 400 x 300 view with 4 dots: baseSize is 75, so the sizes are 1, 76, 151
            // and 226. The +1 keeps the innermost size above zero, which the division below needs.
            dotSizes[i] = (i * baseSize) + 1;
        }

        // Each factor makes dot i end at the next dot's start size: 151/76 - 1 is about 0.987. The
        // last dot has no successor, so its factor carries on the ratio of the two before it:
        // 0.497 * (0.497/0.987) is about 0.250. With 2 dots, the last dot repeats the first dot's
        // factor.
        for (int i = 0; i < dotCount; ++i) {
            if (i == dotCount - 1) {
                if (dotCount >= 3) {
                    dotScales[i] = dotScales[i - 1] * (dotScales[i - 1] / dotScales[i - 2]);
                } else {
                    dotScales[i] = dotScales[i - 1];
                }
            } else {
                dotScales[i] = (float) dotSizes[i + 1] / dotSizes[i] - 1f;
            }
        }

        startAnimation();
    }

    private void startAnimation() {
        // A second pending layout listener (detached before the first layout, then reattached)
        // replaces the animator the first one started.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofInt(0, animationRange);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // Maps the integer 0..animationRange to 0..1. LinearInterpolator keeps it
                // proportional to time, and RESTART jumps back to 0 so each cycle begins at the
                // start sizes.
                float progress = (float) (int) animation.getAnimatedValue() / animationRange;

                for (int i = 0; i < dotCount; ++i) {
                    updateDot(i, progress);
                }
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.start();
    }

    private void updateDot(int index, float progress) {
        // Example: dot 1 above at progress 0.5 is 76 * 1.493, about 113 px.
        scale = 1f + dotScales[index] * progress;
        layoutParams = dots[index].getLayoutParams();
        layoutParams.width = layoutParams.height = (int) (dotSizes[index] * scale);
        dots[index].setLayoutParams(layoutParams);
        // Dot i fades from 1 - i*alphaStep to 1 - (i+1)*alphaStep, the opacity dot i+1 starts
        // with, so the restart shows no jump; the outermost dot reaches 0.
        dots[index].setAlpha(1f - alphaStep * (index + progress));
    }

    private int getBaseSize() {
        // Splits the shorter side into dotCount equal steps.
        return Math.min(getWidth(), getHeight()) / dotCount;
    }

    private static class Options {
        /**
         * Defaults: 4 dots, 3000 ms per cycle, 100 animator steps.
         */
        int dotCount = 4, duration = 3000, dotResource, animationRange = 100;
        Context context;

        public Options(Context context) {
            this.context = context;
        }
    }

    public static class Builder {
        Options options;

        public Builder(Context context, int dotRes) {
            options = new Options(context);
            options.dotResource = dotRes;
        }

        public Builder withDotCount(int dotCount) {
            // Counts below 2 are raised to 2, because computeLayout reads the dot before the last
            // one.
            int count = dotCount < 2 ? 2 : dotCount;

            options.dotCount = count;
            return this;
        }

        public Builder withDuration(int duration) {
            options.duration = duration;
            return this;
        }

        public HypnoticAnimationView build() {
            // The constructor copies the option values into fields, so Builder calls made after
            // build do not affect the built view.
            return new HypnoticAnimationView(options.context, options);
        }
    }
}
