// Stand-in for the messenger core: AnimatedFileDrawable, which plays an animated file (a GIF,
// through android.graphics.Movie) scaled into its bounds, redrawing its parent view while it runs;
// a file Movie cannot read shows its first frame.
package org.telegram.ui.Components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AnimatedFileDrawable extends Drawable implements Animatable {

    private final Movie movie;
    private final Bitmap firstFrame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private View parentView;
    private boolean running;
    private long startTime;

    /**
     * seekable: whether the caller may seek in the file; this drawable always plays from the start.
     */
    public AnimatedFileDrawable(File file, boolean seekable) {
        Movie decoded = null;
        try {
            decoded = Movie.decodeFile(file.getAbsolutePath());
        } catch (Throwable e) {
            decoded = null;
        }
        movie = decoded != null && decoded.width() > 0 && decoded.height() > 0 ? decoded : null;
        firstFrame = movie == null ? decodeFile(file) : null;
    }

    /**
     * The file's image, or null. From a stream: under Robolectric, BitmapFactory.decodeFile reads
     * FileDescriptor's private field, which Java 17 does not open to it.
     */
    public static Bitmap decodeFile(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public void setParentView(View view) {
        parentView = view;
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            invalidateSelf();
            if (parentView != null) {
                parentView.invalidate();
            }
        }
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (movie != null) {
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            movie.setTime(running ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0);
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / (float) movie.width(), bounds.height() / (float) movie.height());
            movie.draw(canvas, 0, 0, paint);
            canvas.restore();
            if (running && parentView != null) {
                parentView.postInvalidateOnAnimation();
            }
        } else if (firstFrame != null) {
            canvas.drawBitmap(firstFrame, null, bounds, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return movie != null ? movie.width() : firstFrame != null ? firstFrame.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return movie != null ? movie.height() : firstFrame != null ? firstFrame.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
