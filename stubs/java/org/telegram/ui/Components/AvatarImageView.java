// Stand-in for the messenger core: AvatarImageView, a view that shows the image of a file location
// through an ImageReceiver (which loads it with FileLoader), with rounded corners, and a
// placeholder drawable until the image is there.
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.TLObject;

public class AvatarImageView extends View {

    private final ImageReceiver imageReceiver = new ImageReceiver();
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Matrix matrix = new Matrix();
    private Drawable placeholder;
    private int roundRadius;

    public AvatarImageView(Context context) {
        super(context);
        imageReceiver.setParentView(this);
    }

    public void setRoundRadius(int value) {
        roundRadius = value;
        invalidate();
    }

    /**
     * Shows the placeholder and starts getting the image of the location (none when null).
     */
    public void setImage(TLObject location, String filter, Drawable placeholder) {
        this.placeholder = placeholder;
        imageReceiver.setImage(location, filter, placeholder, null, false);
        invalidate();
    }

    public void loadImage(TLObject location, String filter, Drawable placeholder) {
        setImage(location, filter, placeholder);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = imageReceiver.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            rect.set(0, 0, getWidth(), getHeight());
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            float scale = Math.max(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
            shader.setLocalMatrix(matrix);
            bitmapPaint.setShader(shader);
            canvas.drawRoundRect(rect, roundRadius, roundRadius, bitmapPaint);
        } else if (placeholder != null) {
            placeholder.setBounds(0, 0, getWidth(), getHeight());
            placeholder.draw(canvas);
        }
    }
}
