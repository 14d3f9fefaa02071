/*
 * Drives the settings screen to switch on the sticker confirmation, then opens
 * StickerConfirmDialog twice over a fake sticker whose files are stored in the ConnectionsManager
 * cloud. tap walks the decor view to click rows. sticker stores a 64-pixel red image and an
 * 8-pixel gray thumbnail, and shown polls the main looper until the full image replaces the
 * thumbnail. The first dialog is confirmed and must pass the document to the delegate; the second
 * is cancelled and must add nothing.
 */
package org.telegram.hojjat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.hojjat.OddgramPrefs;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

/**
 * Plays the messenger's chat screen: with "Confirm before sending a sticker" turned on in the
 * app's settings, a sticker goes through the dialog before it is sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerConfirmDialogTest {

    /** Taps the row that shows the text. */
    private static boolean tap(View view, String text) {
        // Depth-first search where the first TextView whose text matches wins; a true result
        // returns up through the loop below and ends the search.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // The label itself is usually not clickable, so this climbs to the nearest clickable
            // ancestor, the row that owns the click listener.
            while (!view.isClickable()) {
                view = (View) view.getParent();
            }
            view.performClick();
            // Running the queued main-thread work lets any screen or dialog opened by the click
            // finish before the caller looks at the window.
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Encodes a solid square of one colour, so a pixel read from the decoded bitmap can be
     * compared with that colour.
     */
    private static byte[] image(int size, int color, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    private static TLRPC.Document sticker(long id) {
        TLRPC.Document document = new TLRPC.Document();
        document.id = id;
        document.access_hash = 7;
        document.mime_type = "image/webp";
        document.attributes.add(new TLRPC.TL_documentAttributeSticker());
        document.thumb = new TLRPC.PhotoSize();
        document.thumb.type = "s";
        document.thumb.location = new TLRPC.FileLocation();
        document.thumb.location.volume_id = id;
        document.thumb.location.local_id = 1;
        // The 64-pixel WebP is served as the document's file and the 8-pixel PNG as its thumbnail,
        // so the two can be told apart by width.
        ConnectionsManager.getInstance().cloud().putFile(document, image(64, Color.RED, Bitmap.CompressFormat.WEBP_LOSSLESS));
        ConnectionsManager.getInstance().cloud().putFile(document.thumb.location, image(8, Color.GRAY, Bitmap.CompressFormat.PNG));
        return document;
    }

    /**
     * Polls up to 200 times, about 4 seconds with the 20 ms sleeps, because the image is decoded
     * off the main thread. The thumbnail may appear first, so only a 64-pixel bitmap counts as the
     * sticker.
     */
    private static Bitmap shown(StickerConfirmDialog dialog) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (dialog.imageView.getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) dialog.imageView.getDrawable()).getBitmap();
                if (bitmap.getWidth() == 64) {
                    return bitmap;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the sticker was not shown");
    }

    @Test
    public void aConfirmedStickerIsSentAndACancelledOneIsNot() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        tap(root, "TeleTalk Settings");
        // Storing false first makes the tap a known flip to true, whatever an earlier run left
        // behind.
        OddgramPrefs.getInstance(activity).edit().putBoolean("CONFIRM_STICKER", false).commit();
        tap(root, "Confirm before sending a sticker");
        assertTrue(OddgramPrefs.getInstance(activity).getBoolean("CONFIRM_STICKER", false));

        final List<TLRPC.Document> sent = new ArrayList<>();
        StickerConfirmDialog.StickerConfirmDialogDelegate chat = new StickerConfirmDialog.StickerConfirmDialogDelegate() {
            public void send(TLRPC.Document document) {
                sent.add(document);
            }

            public void cancel() {
            }
        };
        TLRPC.Document document = sticker(912001);
        StickerConfirmDialog dialog = new StickerConfirmDialog(activity, document, chat);
        dialog.show();
        Bitmap preview = shown(dialog);
        // The centre pixel of the 64-pixel preview must be the red of the full image, not the gray
        // of the thumbnail.
        assertEquals(Color.RED, preview.getPixel(32, 32));
        assertEquals("Send", dialog.sendButton.getText().toString());
        dialog.sendButton.performClick();
        assertEquals(1, sent.size());
        // The delegate receives the same document object the dialog was built with.
        assertSame(document, sent.get(0));
        // Sending also dismisses the dialog.
        assertFalse(dialog.isShowing());

        dialog = new StickerConfirmDialog(activity, sticker(912002), chat);
        dialog.show();
        assertNotNull(shown(dialog));
        assertEquals("Cancel", dialog.cancelButton.getText().toString());
        dialog.cancelButton.performClick();
        assertFalse(dialog.isShowing());
        // Cancelling leaves the send list at the single earlier entry.
        assertEquals(1, sent.size());
    }
}
