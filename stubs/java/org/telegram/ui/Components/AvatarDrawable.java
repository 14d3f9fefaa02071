// Stand-in for the messenger core: AvatarDrawable, the placeholder avatar drawn until a photo
// is loaded: a circle in a colour chosen by the user's or chat's id, with the initials of its name.
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLRPC;

public class AvatarDrawable extends Drawable {

    private static final int[] COLORS = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd, 0xfff2749a};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final boolean profile;
    private String initials = "";

    public AvatarDrawable() {
        this(null, false);
    }

    /**
     * profile: drawn for a profile (larger letters).
     */
    public AvatarDrawable(TLRPC.User user, boolean profile) {
        this.profile = profile;
        textPaint.setColor(0xffffffff);
        paint.setColor(COLORS[0]);
        setInfo(user);
    }

    public void setInfo(TLRPC.User user) {
        if (user != null) {
            setInfo(user.id, user.first_name, user.last_name);
        }
    }

    public void setInfo(TLRPC.Chat chat) {
        if (chat != null) {
            setInfo(chat.id, chat.title, null);
        }
    }

    private void setInfo(int id, String firstName, String lastName) {
        paint.setColor(COLORS[Math.abs(id) % COLORS.length]);
        StringBuilder letters = new StringBuilder();
        if (firstName != null && firstName.trim().length() > 0) {
            letters.appendCodePoint(firstName.trim().codePointAt(0));
        }
        // A chat title such as "Book Club" gives only "B" here, while the messenger's
        // AvatarDrawable, given no last name, also takes the first letter of the name's last word
        // and gives "BC".
        if (lastName != null && lastName.trim().length() > 0) {
            letters.appendCodePoint(lastName.trim().codePointAt(0));
        }
        initials = letters.toString().toUpperCase();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), size / 2f, paint);
        if (initials.length() > 0) {
            textPaint.setTextSize(profile ? size * 0.45f : size * 0.4f);
            float width = textPaint.measureText(initials);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            canvas.drawText(initials, bounds.exactCenterX() - width / 2f, bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2f, textPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(profile ? 64 : 40);
    }

    @Override
    public int getIntrinsicHeight() {
        return getIntrinsicWidth();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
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
