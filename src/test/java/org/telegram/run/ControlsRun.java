/*
 * Builds one screen by hand in a bare Activity: a badge tab strip bound to a three-page ViewPager,
 * an avatar tile for a channel dialog seeded into MessagesController, and a view that draws a line
 * with LightTextPaint. A sticker confirmation dialog then opens over it, for a document whose
 * thumbnail bytes sit in the cloud. Settling, printing and finding come from AppRun. The picture
 * is composed from both windows, with the dialog drawn at the bottom.
 */
package org.telegram.run;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.teletalk.app.R;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.PagerSlidingTabStripWithBadge;
import org.telegram.hojjat.ui.Cells.DialogAvatarView;
import org.telegram.hojjat.ui.StickerConfirmDialog;
import org.telegram.hojjat.ui.Widgets.LightTextPaint;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.PagerSlidingTabStrip;

/**
 * The controls' example (README), not part of the test run: plays the messenger's screens for the
 * controls made for them, prints what shows, saves target/controls.png, then taps Send.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsRun {

    /**
     * Three tabs. Each icon comes from a fixed drawable array indexed by position, and only the
     * middle tab (position 1) gets a red badge reading 2. No tab gets a background.
     */
    private static class Tabs extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider, PagerSlidingTabStripWithBadge.BadgeProvider {
        public int getCount() {
            return 3;
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public Drawable getPageIconDrawable(int position) {
            // A position outside 0 to 2 throws ArrayIndexOutOfBoundsException from the inline
            // array.
            return org.telegram.messenger.ApplicationLoader.applicationContext.getResources()
                    .getDrawable(new int[]{R.drawable.book_user, R.drawable.book_channel, R.drawable.message}[position]);
        }

        public View getBadge(Context context, int position) {
            TextView badge = new TextView(context);
            badge.setText("2");
            badge.setTextColor(Color.WHITE);
            badge.setBackgroundColor(Color.RED);
            // The TextView is built for every position but returned only for position 1.
            return position == 1 ? badge : null;
        }

        public Drawable getBackgroundDrawable(Context context, int position) {
            return null;
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        PagerSlidingTabStripWithBadge strip = new PagerSlidingTabStripWithBadge(activity);
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new Tabs());
        // -1 is MATCH_PARENT for the width, and the height is 48 pixels.
        screen.addView(strip, -1, 48);
        // The pager gets its adapter before the strip is bound, since the strip builds its tabs
        // from that adapter.
        strip.setViewPager(pager);
        TLRPC.TL_channel channel = new TLRPC.TL_channel();
        channel.id = 10;
        channel.title = "Daily News";
        MessagesController.getInstance().putChat(channel, false);
        TLRPC.TL_dialog unread = new TLRPC.TL_dialog();
        unread.unread_count = 4;
        // The dialog is keyed by -10 for channel 10, the same id the tile receives below. The tile
        // can therefore find both the channel and its unread count of 4.
        MessagesController.getInstance().dialogs_dict.put(-10L, unread);
        DialogAvatarView tile = new DialogAvatarView(activity);
        tile.setDialog(-10, true, null);
        screen.addView(tile, 60, 80);
        final LightTextPaint paint = new LightTextPaint();
        paint.setTextSize(16);
        screen.addView(new View(activity) {
            protected void onDraw(Canvas canvas) {
                // Draws at x 8 with the baseline at y 20, inside the 28-pixel-high row added for
                // it.
                canvas.drawText("A line in LightTextPaint", 8, 20, paint);
            }
        }, -1, 28);
        activity.setContentView(screen);
        TLRPC.Document sticker = new TLRPC.Document();
        sticker.id = 77;
        sticker.attributes.add(new TLRPC.TL_documentAttributeSticker());
        sticker.thumb = new TLRPC.PhotoSize();
        sticker.thumb.location = new TLRPC.FileLocation();
        // The thumbnail bytes are read from a PNG in the app's resources, relative to the working
        // directory. They are stored in the cloud under this document so that the dialog can load
        // them.
        ConnectionsManager.getInstance().cloud().putFile(sticker, Files.readAllBytes(Paths.get("src/main/res/drawable/sad.png")));
        StickerConfirmDialog dialog = new StickerConfirmDialog(activity, sticker, new StickerConfirmDialog.StickerConfirmDialogDelegate() {
            public void send(TLRPC.Document document) {
                System.out.println("=== the delegate received sticker " + document.id);
            }

            public void cancel() {
                System.out.println("=== the delegate received cancel");
            }
        });
        dialog.show();
        // Gives the dialog time to load the thumbnail and lay out before anything is printed or
        // drawn.
        AppRun.settle();

        View shown = activity.getWindow().getDecorView();
        View sheet = dialog.getWindow().getDecorView();
        System.out.println("=== " + ((ViewGroup) strip.getChildAt(0)).getChildCount() + " tabs, the tile, the line and the sticker dialog show:");
        AppRun.print(shown);
        AppRun.print(sheet);
        Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        shown.draw(canvas);
        // Moves the canvas down by the window height minus the dialog height, so the dialog sits
        // flush with the bottom of the picture. For example, an 800-pixel window and a 300-pixel
        // dialog start the dialog at y 500.
        canvas.translate(0, shown.getHeight() - sheet.getHeight());
        sheet.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/controls.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== saved target/controls.png; tapping Send");
        // Tapped only after the picture is saved. The delegate's send then prints sticker 77.
        AppRun.find(sheet, "Send").performClick();
    }
}
