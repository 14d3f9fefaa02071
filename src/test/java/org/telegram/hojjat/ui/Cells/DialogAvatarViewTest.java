/*
 * Renders DialogAvatarView into bitmaps and checks single pixels for the avatar and the unread
 * badge, and reads the name text, as the dialog data changes. The test puts the data where the
 * tile reads it: the user and the chat go into MessagesController, the dialogs into dialogs_dict,
 * and the photo bytes into the cloud through ConnectionsManager. Native graphics mode makes
 * drawing produce real pixels, which the pixel checks need.
 */
package org.telegram.hojjat.ui.Cells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

/**
 * Plays the messenger's dialogs screen: tiles for a user and a channel, with the unread badge.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogAvatarViewTest {

    /**
     * Measures the view at exactly 80 by 90 dp, lays it out and draws it onto a fresh ARGB bitmap;
     * each call draws the tile's current state.
     */
    private static Bitmap render(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(80), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(90), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A point on the badge's left end, over the avatar. */
    private static int badgePixel(View view) {
        // At dp(37), dp(16) this reads the badge colour when a badge is drawn, and the avatar
        // beneath it when not.
        return render(view).getPixel(AndroidUtilities.dp(37), AndroidUtilities.dp(16));
    }

    @Test
    public void tilesShowTheNameTheAvatarAndTheUnreadBadge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessagesController messages = MessagesController.getInstance();
        TLRPC.User reza = new TLRPC.User();
        reza.id = 1002;
        reza.first_name = "Reza";
        reza.last_name = "Karimi";
        reza.photo = new TLRPC.UserProfilePhoto();
        reza.photo.photo_small = new TLRPC.FileLocation();
        reza.photo.photo_small.volume_id = 913;
        reza.photo.photo_small.local_id = 1;
        messages.putUser(reza, false);
        Bitmap photo = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG bytes are stored under the user's photo_small location, the same one the tile
        // asks the file loader for.
        ConnectionsManager.getInstance().cloud().putFile(reza.photo.photo_small, png.toByteArray());
        TLRPC.TL_dialog dialog = new TLRPC.TL_dialog();
        dialog.id = 1002;
        dialog.unread_count = 5;
        // A user's dialog is keyed by the user's own id, 1002.
        messages.dialogs_dict.put(1002L, dialog);

        DialogAvatarView tile = new DialogAvatarView(app);
        // The second argument asks for the unread state; with unread_count 5 the badge is drawn.
        tile.setDialog(1002, true, null);
        // Child 1 of the tile is the name's TextView, holding first and last name joined by a
        // space.
        assertEquals("Reza Karimi", ((TextView) tile.getChildAt(1)).getText().toString());
        // The avatar comes from the cloud through the file loader.
        for (int i = 0; i < 200 && render(tile).getPixel(AndroidUtilities.dp(40), AndroidUtilities.dp(38)) != Color.BLUE; i++) {
            // Up to 200 rounds of idling and 20 ms sleeps, about 4 seconds, give the loader time
            // to deliver the blue photo.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Color.BLUE, render(tile).getPixel(AndroidUtilities.dp(40), AndroidUtilities.dp(38)));
        // An unread, unmuted dialog draws its badge with unreadCountPaint.
        assertEquals(Theme.unreadCountPaint.getColor(), badgePixel(tile));

        // With notify2_1002 set to 2 the next render uses the muted paint, with no rebinding of
        // the tile.
        app.getSharedPreferences("Notifications", Context.MODE_PRIVATE).edit().putInt("notify2_1002", 2).commit();
        assertEquals(Theme.mutedUnreadCountPaint.getColor(), badgePixel(tile));

        // The messenger reports the dialog read: the badge goes.
        dialog.unread_count = 0;
        // unread_count was set to 0 first, so the update removes the badge and the badge point
        // shows the blue avatar beneath.
        tile.updateUnread(0x100);
        assertEquals(Color.BLUE, badgePixel(tile));

        TLRPC.TL_channel channel = new TLRPC.TL_channel();
        channel.id = 10;
        channel.title = "Daily News";
        messages.putChat(channel, false);
        TLRPC.TL_dialog channelDialog = new TLRPC.TL_dialog();
        channelDialog.unread_count = 3;
        // The channel's dialog is keyed by the negated chat id, -10.
        messages.dialogs_dict.put(-10L, channelDialog);
        tile.setDialog(-10, true, null);
        // Binding with false hides the badge even though the count is 3.
        tile.setDialog(-10, false, null);
        assertEquals("Daily News", ((TextView) tile.getChildAt(1)).getText().toString());
        assertTrue(badgePixel(tile) != Theme.unreadCountPaint.getColor());
        // bound as unread again with the same count: the badge is back
        tile.setDialog(-10, true, null);
        assertEquals(Theme.unreadCountPaint.getColor(), badgePixel(tile));

        // in a scrolling parent (unbounded height) the tile fits the avatar and the two-line name
        tile.measure(View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(80), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(500), View.MeasureSpec.UNSPECIFIED));
        // The expected height is the 48 dp avatar area plus the name's measured height.
        assertEquals(AndroidUtilities.dp(48) + tile.getChildAt(1).getMeasuredHeight(), tile.getMeasuredHeight());
    }
}
