// Stand-in for the messenger core: Theme, the colours of the default theme by key, a themed
// drawable, and the paints and share icon the app's cells draw with.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import java.util.HashMap;

import org.telegram.messenger.AndroidUtilities;

/**
 * This stub serves every colour from one map of default-theme values, filled once when the class
 * loads, so getColor, getColorByKey and getDefaultColor all give the same answer. Telegram's Theme
 * reads colours from the theme currently applied. Here no colour can change at run time, so the
 * shared paints keep the values they get in the static block.
 */
public class Theme {

    public static final String key_windowBackgroundWhite = "windowBackgroundWhite";
    public static final String key_windowBackgroundGray = "windowBackgroundGray";
    public static final String key_windowBackgroundGrayShadow = "windowBackgroundGrayShadow";
    public static final String key_avatar_backgroundActionBarBlue = "avatar_backgroundActionBarBlue";

    private static final HashMap<String, Integer> defaultColors = new HashMap<>();

    static {
        defaultColors.put(key_windowBackgroundWhite, 0xffffffff);
        defaultColors.put(key_windowBackgroundGray, 0xfff0f0f0);
        defaultColors.put(key_windowBackgroundGrayShadow, 0xff000000);
        defaultColors.put(key_avatar_backgroundActionBarBlue, 0xff598fba);
        defaultColors.put("actionBarDefault", 0xff527da3);
        defaultColors.put("actionBarDefaultTitle", 0xffffffff);
        defaultColors.put("chats_name", 0xff212121);
        defaultColors.put("chats_message", 0xff8f8f8f);
        defaultColors.put("chats_unreadCounter", 0xff4ecc5e);
        defaultColors.put("chats_unreadCounterMuted", 0xffc7c7c7);
        defaultColors.put("chats_unreadCounterText", 0xffffffff);
        defaultColors.put("chat_messagePanelText", 0xff000000);
        defaultColors.put("divider", 0xffd9d9d9);
        defaultColors.put("windowBackgroundWhiteBlackText", 0xff212121);
        defaultColors.put("windowBackgroundWhiteGrayText", 0xff8a8a8a);
        defaultColors.put("windowBackgroundWhiteBlueHeader", 0xff3e90cf);
        defaultColors.put("windowBackgroundWhiteValueText", 0xff2f8cc9);
    }

    public static final Paint unreadCountPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint mutedUnreadCountPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final TextPaint unreadCountTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint shareCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The share glyph: three dots joined by two lines, in white.
     */
    public static final Drawable shareIconDrawable = new ShareIconDrawable();

    static {
        unreadCountPaint.setColor(getColor("chats_unreadCounter"));
        mutedUnreadCountPaint.setColor(getColor("chats_unreadCounterMuted"));
        unreadCountTextPaint.setColor(getColor("chats_unreadCounterText"));
        unreadCountTextPaint.setTextSize(AndroidUtilities.dp(13));
        shareCirclePaint.setColor(0x66000000);
    }

    /**
     * The colour of the key in the default theme; black for a key it does not know.
     */
    public static int getColor(String key) {
        Integer color = defaultColors.get(key);
        return color != null ? color : 0xff000000;
    }

    public static int getColorByKey(String key) {
        return getColor(key);
    }

    public static int getDefaultColor(String key) {
        return getColor(key);
    }

    /**
     * The drawable resource tinted with the key's colour.
     */
    public static Drawable getThemedDrawable(Context context, int resId, String key) {
        Drawable drawable = context.getResources().getDrawable(resId).mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(getColor(key), PorterDuff.Mode.MULTIPLY));
        return drawable;
    }

    private static class ShareIconDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ShareIconDrawable() {
            paint.setColor(0xffffffff);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width();
            float h = b.height();
            float r = Math.min(w, h) / 8f;
            float rightX = b.left + w * 0.75f;
            float leftX = b.left + w * 0.25f;
            float topY = b.top + h * 0.25f;
            float midY = b.top + h * 0.5f;
            float bottomY = b.top + h * 0.75f;
            paint.setStrokeWidth(r / 2f);
            canvas.drawLine(leftX, midY, rightX, topY, paint);
            canvas.drawLine(leftX, midY, rightX, bottomY, paint);
            canvas.drawCircle(rightX, topY, r, paint);
            canvas.drawCircle(leftX, midY, r, paint);
            canvas.drawCircle(rightX, bottomY, r, paint);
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
}
