/*
 * Paints a centred state icon, and for the first two states a rotating white progress arc, onto a
 * canvas it is handed; it is not itself a View. The host view calls draw from its own onDraw. draw
 * advances a time-based animation through updateAnimation, which invalidates the host so the next
 * frame follows. setProgress sets the arc's target, and setBackgroundState sets the icon,
 * optionally cross-fading from the previous icon over 200 ms.
 */
package org.telegram.hojjat.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import ir.teletalk.app.R;

import org.telegram.messenger.AndroidUtilities;

/**
 * Draws a state icon and a circular progress arc onto a host view.
 * States 0..3: circle, cancel, download, play.
 */
public class RadialProgressView {

    /**
     * Wall-clock time of the last animation step; setBackgroundState resets it so idle time is not
     * counted as one large step.
     */
    private long lastUpdateTime = 0;
    private float rotation = 0;

    /**
     * Progress the arc is heading to, the value the current move started from, milliseconds spent
     * on that move, and the value drawn.
     */
    private float targetProgress = 0;
    private float currentProgress = 0;
    private long elapsed = 0;
    private float progress = 0;

    private RectF arcRect = new RectF();
    private int backgroundState = -1;
    private View view = null;
    private int size = AndroidUtilities.dp(64);
    private Drawable[] icons;

    /**
     * -2 means no cross-fade is running; otherwise it holds the index of the icon fading out.
     */
    private int previousBackgroundState = -2;
    /**
     * Starts at 1 when a cross-fade begins and falls to 0; alpha and scale are fixed multipliers
     * for opacity and size.
     */
    private float transitionAlpha = 1.0f;
    private float alpha = 1.0f;
    private float scale = 1.0f;

    private DecelerateInterpolator interpolator = null;
    private Paint paint = null;

    public RadialProgressView(Context context, View parent) {
        if (interpolator == null) {
            // A DecelerateInterpolator with factor 1.5 computes 1 - (1 - t)^3.
            interpolator = new DecelerateInterpolator(1.5f);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Arc stroke: 3 dp, white, with round caps.
            paint.setStrokeWidth(AndroidUtilities.dp(3));
            paint.setColor(0xffffffff);
        }
        view = parent;
        icons = new Drawable[4];
        icons[0] = context.getResources().getDrawable(R.drawable.circle_big);
        icons[1] = context.getResources().getDrawable(R.drawable.cancel_big);
        icons[2] = context.getResources().getDrawable(R.drawable.load_big);
        icons[3] = context.getResources().getDrawable(R.drawable.play_big);
    }

    private void updateAnimation() {
        long newTime = System.currentTimeMillis();
        long dt = newTime - lastUpdateTime;
        lastUpdateTime = newTime;

        if (this.progress != 1) {
            // One full turn per 3000 ms: a 16 ms frame adds 1.92 degrees.
            rotation += (360 * dt) / 3000.0f;
            float diff = targetProgress - currentProgress;
            // Only a rising target moves progress here, and each move lasts 300 ms.
            if (diff > 0) {
                elapsed += dt;
                if (elapsed >= 300) {
                    progress = targetProgress;
                    currentProgress = targetProgress;
                    elapsed = 0;
                } else {
                    // Example: going from 0.2 to 0.6, at 150 ms t is 0.5 and interpolated is
                    // 0.875, so progress is 0.55.
                    float interpolated = interpolator.getInterpolation(elapsed / 300.0f);
                    progress = currentProgress + diff * interpolated;
                }
            }
            // Keeps frames coming until progress equals 1.
            view.invalidate();
        }
        // The icon cross-fade waits until the arc has reached its target, and lasts 200 ms.
        if (progress >= targetProgress && previousBackgroundState != -2) {
            // A 50 ms frame removes a quarter of the fade.
            transitionAlpha -= dt / 200.0f;
            if (transitionAlpha <= 0) {
                transitionAlpha = 0.0f;
                previousBackgroundState = -2;
            }
            view.invalidate();
        }
    }

    public void setProgress(float value, boolean animated) {
        if (!animated) {
            progress = value;
            currentProgress = value;
        } else {
            // When animated, the next move starts from the value being drawn now.
            currentProgress = progress;
        }
        targetProgress = value;
        // Restarts the 300 ms move for the new target.
        elapsed = 0;
    }

    public void setBackgroundState(int state, boolean animated) {
        lastUpdateTime = System.currentTimeMillis();
        // A cross-fade happens only when animated and the state actually changes; the old state
        // becomes previousBackgroundState.
        if (animated && backgroundState != state) {
            previousBackgroundState = backgroundState;
            transitionAlpha = 1.0f;
        } else {
            previousBackgroundState = -2;
        }
        backgroundState = state;
        view.invalidate();
        Log.d("RadialProgressView", "setBackgroundState: " + state + "  backgroundState="+backgroundState);
    }

    public void setScale(float value) {
        scale = value;
    }

    public void draw(Canvas canvas) {
        // The icon box is 64 dp times scale, centred on the canvas: with scale 0.75 it is 48 dp.
        int sizeScaled = (int) (size * scale);
        int x = (canvas.getWidth() - sizeScaled) / 2;
        int y = (canvas.getHeight() - sizeScaled) / 2;

        // Indices outside 0..3 draw nothing, so a state of -1 or -2 shows no icon.
        if (previousBackgroundState >= 0 && previousBackgroundState < 4) {
            Drawable drawable = icons[previousBackgroundState];
            if (drawable != null) {
                drawable.setAlpha((int) (255 * transitionAlpha * alpha));
                drawable.setBounds(x, y, x + sizeScaled, y + sizeScaled);
                drawable.draw(canvas);
            }
        }

        if (backgroundState >= 0 && backgroundState < 4) {
            Drawable drawable = icons[backgroundState];
            if (drawable != null) {
                if (previousBackgroundState != -2) {
                    // Fades in as the previous icon fades out; the two alphas add up to the full
                    // alpha.
                    drawable.setAlpha((int) (255 * (1.0f - transitionAlpha) * alpha));
                } else {
                    drawable.setAlpha((int) (255 * alpha));
                }
                drawable.setBounds(x, y, x + sizeScaled, y + sizeScaled);
                drawable.draw(canvas);
            }
        }

        // The arc is drawn only for the circle and cancel states. Animation time moves forward
        // from inside this branch of draw, or from the else branch while icons without it cross-fade.
        if (backgroundState == 0 || backgroundState == 1 || previousBackgroundState == 0 || previousBackgroundState == 1) {
            int diff = AndroidUtilities.dp(4);
            if (previousBackgroundState != -2) {
                // During a cross-fade, the arc fades along with the previous icon.
                paint.setAlpha((int) (255 * transitionAlpha * alpha));
            } else {
                paint.setAlpha((int) (255 * alpha));
            }
            // The arc sits 4 dp inside the icon box.
            arcRect.set(x + diff, y + diff, x + sizeScaled - diff, y + sizeScaled - diff);
            // The arc starts at twelve o'clock plus the spin. Its sweep is 360 times progress, so
            // 0.5 gives 180 degrees, and it never falls below 4 degrees, so zero progress still
            // shows a dot.
            canvas.drawArc(arcRect, -90 + rotation, Math.max(4, 360 * progress), false, paint);
            updateAnimation();
        } else if (previousBackgroundState != -2) {
            updateAnimation();
        }
    }

    /**
     * The state shown now (0 circle, 1 cancel, 2 download, 3 play), the one setBackgroundState set.
     */
    public int getState() {
        return backgroundState;
    }

    /**
     * Returns the same value as getState and also writes it to the debug log.
     */
    public int getBackgroundState() {
        Log.d("RadialProgressView", "getBackgroundState: backgroundState="+backgroundState);
        return backgroundState;
    }
}
