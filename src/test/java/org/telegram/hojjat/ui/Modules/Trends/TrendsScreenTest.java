/*
 * Drives the trends screen end to end under Robolectric. Most tests seed trend contents into the
 * test API server and, when needed, channels, posts and files into the ConnectionsManager cloud.
 * They then open LaunchActivity, tap tabs by their visible text and wait for the feed's
 * RecyclerListView to show the expected items. The helpers find views by text, climb to the
 * nearest clickable ancestor, read the TrendsAdapter's items and footer, and answer the latest
 * alert dialog. Setup resets the singleton presenter, the manager and the cloud before each test,
 * and teardown restores the network flag and finishes the activity.
 */
package org.telegram.hojjat.ui.Modules.Trends;

import static org.telegram.run.AppRun.find;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Animatable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.hojjat.MessageMediaType;
import org.telegram.hojjat.OddgramPrefs;
import org.telegram.hojjat.network.ApiTestBase;
import org.telegram.hojjat.ui.Cells.TrendMessageCell;
import org.telegram.hojjat.ui.Components.RadialProgressView;
import org.telegram.hojjat.ui.Components.SelectableIconView;
import org.telegram.hojjat.ui.Components.TrendMediaView;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.support.widget.LinearLayoutManager;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.LaunchActivity;

/**
 * The trends screen from the start (LaunchActivity's home) against the replacement API server
 * and the messenger stand-in's cloud.
 */
public class TrendsScreenTest extends ApiTestBase {
    /**
     * Set when a test opens the home screen. It stays null in tests that build cards or icons
     * directly, which is why closeScreens checks it before finishing.
     */
    private LaunchActivity activity;

    @Before
    public void clearTrends() throws Exception {
        // Clears the private static "instance" field of both classes by reflection, so the next
        // getInstance call builds a new object. Without this, a presenter or trend list from an
        // earlier test would carry into this one.
        for (Class<?> c : new Class<?>[]{TrendsPresenterImpl.class, TrendsManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Channels, messages and files put in the cloud by post() or putFile would otherwise still
        // be there in the next test.
        ConnectionsManager.getInstance().cloud().clear();
        // The offline test switches the network with false and true. Resetting it here and in
        // closeScreens keeps that setting from reaching another test.
        ConnectionsManager.setNetworkOnline(null);
    }

    @After
    public void closeScreens() {
        ConnectionsManager.setNetworkOnline(null);
        // Null for tests that never open the screen, such as the recycled-card and icon tests.
        if (activity != null) {
            activity.finish();
        }
    }

    // ---- seeding ----

    private void content(String channel, int chatId, long id, String type, long hits, String fileName) {
        // Builds one content item in the JSON shape the server reads and seeds it as a one-element
        // "contents" array. Successive calls add to what the server holds, and the refresh step of
        // the first test relies on this.
        JsonObject ch = new JsonObject();
        ch.addProperty("name", channel);
        // The chat id is sent as a string here, while the metadata below carries it as a number
        // under "chid".
        ch.addProperty("telegramId", "" + chatId);
        ch.addProperty("title", channel.toUpperCase());
        JsonObject meta = new JsonObject();
        meta.addProperty("chid", chatId);
        // Text items pass a null file name, so their metadata has no "fname" key at all.
        if (fileName != null) {
            meta.addProperty("fname", fileName);
        }
        JsonObject c = new JsonObject();
        c.add("channel", ch);
        c.addProperty("contentId", id);
        c.addProperty("type", type);
        c.addProperty("hits", hits);
        // The body is the type followed by the id, so content(..., 7, "video", ...) gives "video
        // 7". Tests find exactly that text on screen.
        c.addProperty("body", type + " " + id);
        // Every seeded item gets the same publish date.
        c.addProperty("publishDate", 1700000000L);
        // The metadata travels as a JSON string, not as a nested object.
        c.addProperty("metadata", meta.toString());
        JsonArray list = new JsonArray();
        list.add(c);
        JsonObject data = new JsonObject();
        data.add("contents", list);
        server.seed(data);
    }

    /** The channel in the messenger's cloud, and a post of it with a video document or a photo. */
    private TLRPC.Message post(int chatId, String username, int id, boolean video) {
        // Putting the chat in the cloud with its username lets a post be resolved from the channel
        // name that the server content carries.
        TLRPC.Chat chat = new TLRPC.TL_channel();
        chat.id = chatId;
        chat.title = username.toUpperCase();
        chat.username = username;
        chat.access_hash = 7;
        ConnectionsManager.getInstance().cloud().putChat(chat);
        TLRPC.Message m = new TLRPC.Message();
        // Tests pass the same number as the seeded contentId, so a card and its post line up.
        m.id = id;
        m.to_id = new TLRPC.Peer();
        m.to_id.channel_id = chatId;
        m.post = true;
        m.media = new TLRPC.MessageMedia();
        if (video) {
            m.media.document = new TLRPC.Document();
            // Post 7 gets document 5007, the same number as the "5007.mp4" file name the video
            // tests seed.
            m.media.document.id = 5000 + id;
            m.media.document.mime_type = "video/mp4";
            m.media.document.attributes.add(new TLRPC.TL_documentAttributeVideo());
        } else {
            m.media.photo = new TLRPC.Photo();
            m.media.photo.sizes.add(new TLRPC.PhotoSize());
            m.media.photo.sizes.get(0).location = location(1, id);
        }
        ConnectionsManager.getInstance().cloud().putMessage(m);
        return m;
    }

    // ---- the screen ----

    private void openTrends() {
        // setup() takes the activity through create, start and resume before the home screen's
        // Trends entry is tapped.
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        tap("Trends");
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }


    /**
     * The view holding the text is often not clickable itself, so the loop climbs parents until
     * one is. That ancestor takes the click, and settle() runs before the test's next assertion.
     */
    private void tap(String text) {
        View view = find(root(), text);
        assertNotNull(text, view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    private void waitShown(String text) {
        // Polls until some view in the window shows the text. Use this for anything that arrives
        // asynchronously from the server or the cloud.
        waitFor(() -> find(root(), text) != null);
    }

    private RecyclerListView list() {
        return findList(root());
    }

    /**
     * Depth-first search of the view tree that returns the first RecyclerListView found, or null
     * if there is none. list() therefore takes the first list in child order under the decor view.
     */
    private static RecyclerListView findList(View view) {
        if (view instanceof RecyclerListView) {
            return (RecyclerListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private TrendsAdapter adapter() {
        return (TrendsAdapter) list().getAdapter();
    }

    /**
     * Reads the adapter's items rather than the laid-out children, so items scrolled out of view
     * or not yet bound are included, in adapter order.
     */
    private List<Long> listed() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter().items.size(); i++) {
            ids.add(adapter().items.get(i).getContentId());
        }
        return ids;
    }

    /**
     * Searches only the list's current children, so a card that is scrolled out of view fails with
     * an AssertionError.
     */
    private TrendMessageCell cell(long contentId) {
        RecyclerListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof TrendMessageCell && ((TrendMessageCell) child).getMessage().getContentId() == contentId) {
                return (TrendMessageCell) child;
            }
        }
        throw new AssertionError("no cell of " + contentId);
    }

    /**
     * Reads the state of the media view's progress icon. The tests' own comments read 2 as
     * download and 3 as play.
     */
    private static int loadState(TrendMessageCell cell) {
        return cell.getImgShower().getProgress().getState();
    }

    private static String lastToast() {
        // The latest toast's view must be a TextView, or the cast fails.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static void answerDialog(boolean yes) {
        // The newest dialog must be showing. Yes clicks the positive button and no clicks the
        // negative one, and settle() runs afterward.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
    }

    // ---- jobs ----

    @Test
    public void homeOpensTheTrendsOfEachTypeFromTheServerAndClosingFinishesThePresenter() {
        // Seeds one video and two texts on the same channel. The first tab lists only the video,
        // which is why "text 5" is absent at first.
        content("dailynews", 10, 7, "video", 50, "5007.mp4");
        content("dailynews", 10, 5, "text", 30, null);
        content("dailynews", 10, 6, "text", 40, null);
        openTrends();
        waitShown("No more items");
        assertNotNull(find(root(), "video 7"));
        assertNull(find(root(), "text 5"));
        assertEquals(asList(7L), listed());

        tap("Texts");
        waitShown("No more items");
        assertEquals(asList(6L, 5L), listed()); // ranked by hits
        assertNotNull(find(root(), "text 5"));
        // Selection is set on the label's parent view, not on the text itself.
        assertTrue(((View) find(root(), "Texts").getParent()).isSelected());
        assertFalse(((View) find(root(), "Videos").getParent()).isSelected());
        content("dailynews", 10, 9, "text", 45, null); // new on the server: listed after a refresh
        tap("Refresh");
        // The refreshed list arrives asynchronously, so the test waits for it. The new item with
        // 45 hits ranks between 40 and the top.
        waitFor(() -> listed().equals(asList(9L, 6L, 5L)));

        // After the back press, getInstance returns a new presenter, which shows that closing the
        // screen dropped the old one. The new one was created only by this call, so the test
        // finishes it here.
        TrendsPresenterImpl shown = TrendsPresenterImpl.getInstance(app);
        activity.onBackPressed();
        assertNotNull(find(root(), "Trends"));
        TrendsPresenterImpl next = TrendsPresenterImpl.getInstance(app);
        assertNotSame(shown, next);
        next.finish();
    }

    @Test
    public void pagesFollowTheScrollSkipSeenIdsAndEndWithNoMore() {
        // Hits run from 99 down to 63, so rank order matches id order from 1 to 37.
        for (int i = 1; i <= 37; i++) {
            content("dailynews", 10, i, "text", 100 - i, null);
        }
        // seen before: the first 28 of page one, so the feed fetches page two to fill the screen
        StringBuilder seen = new StringBuilder();
        for (int i = 1; i <= 28; i++) {
            seen.append(i > 1 ? "," : "").append("dailynews:").append(i);
        }
        // Stores the seen ids as "dailynews:1,dailynews:2,…,dailynews:28" under the preference key
        // the feed reads.
        OddgramPrefs.getInstance(app).edit().putString("PREF_LAST_RECEIVED_MESSAGES", seen.toString()).commit();
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        tap("Trends");
        tap("Texts");
        // Of 37 items, 28 have been seen, leaving 9: ids 29 through 37.
        waitFor(() -> adapter().items.size() == 9);
        settle();
        assertEquals(asList(29L, 30L, 31L, 32L, 33L, 34L, 35L, 36L, 37L), listed());
        assertTrue(adapter().isLoading()); // the footer is not in view: no third page yet

        // Scrolling far past the end brings the footer into view. The next page brings nothing
        // new, so the footer reads "No more items" and the count stays at 9.
        list().scrollBy(0, 100000);
        waitShown("No more items");
        assertEquals(9, adapter().items.size());

        ArrayList<View> pageUp = new ArrayList<>();
        // The back-to-top button carries no text, so it is found by its content description.
        root().findViewsWithText(pageUp, "Back to top", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(View.VISIBLE, pageUp.get(0).getVisibility());
        pageUp.get(0).performClick();
        settle();
        assertEquals(0, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void aFailedPageShowsTryAgainAndItsTapLoadsThePage() throws Exception {
        content("dailynews", 10, 7, "video", 50, "5007.mp4");
        // The port is kept so the server can be restarted at the same address that the failed
        // request used.
        int port = server.getPort();
        server.stop();
        openTrends();
        waitShown("Try again");
        // Footer state 2 is the error footer with "Try again", and it does not count as loading.
        assertEquals(2, adapter().footerState);
        assertFalse(adapter().isLoading());

        server.start(port);
        tap("Try again");
        waitShown("No more items");
        assertEquals(asList(7L), listed());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding
    public void infoAndPhotoResolveTheChannelPostThroughTheCloudAndOpenIt() throws Exception {
        content("dailynews", 10, 5, "text", 30, null);
        content("dailynews", 10, 8, "image", 30, null);
        post(10, "dailynews", 5, false);
        // Writes a 24 by 16 image at the path FileLoader gives for post 8, so the photo is already
        // on disk when the card is opened.
        File photo = FileLoader.getPathToMessage(post(10, "dailynews", 8, false));
        writeImage(photo, 24, 16);
        openTrends();
        tap("Texts");
        waitShown("text 5");
        tap("text 5");
        waitShown("DAILYNEWS, message 5");
        activity.onBackPressed();

        tap("Photos");
        waitShown("image 8");
        cell(8).getImgShower().performClick();
        waitShown("Photo 8");
        // The opened photo screen shows the file path with the channel id. Its sibling at index 1
        // is the ImageView, and a width of 24 shows that the written file was decoded.
        View text = find(root(), photo.getAbsolutePath() + " (channel 10)");
        assertEquals(24, ((ImageView) ((ViewGroup) text.getParent()).getChildAt(1)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void aPostStoredHereOfAChatResolvedByNameIsReportedOnTheUiThread() {
        content("dailynews", 10, 5, "text", 30, null);
        // The post is also stored locally through MessagesStorage, beside the copy that post() put
        // in the cloud.
        MessagesStorage.getInstance().putMessages(new ArrayList<>(asList(post(10, "dailynews", 5, false))), false, false, true, 0);
        Thread[] on = new Thread[1];
        // Records the thread on which messageResolved is posted. The assertion below requires it
        // to be the main looper's thread.
        NotificationCenter.NotificationCenterDelegate resolved = (id, args) -> on[0] = Thread.currentThread();
        NotificationCenter.getInstance().addObserver(resolved, NotificationCenter.messageResolved);
        openTrends();
        tap("Texts");
        waitShown("text 5");
        tap("text 5");
        waitFor(() -> on[0] != null);
        // Removed before asserting, so a failing assertion does not leave the observer registered
        // for later tests.
        NotificationCenter.getInstance().removeObserver(resolved, NotificationCenter.messageResolved);
        assertEquals(Looper.getMainLooper().getThread(), on[0]);
        waitShown("DAILYNEWS, message 5");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding
    public void aCardShowsItsChannelPictureAndThumbnailFromTheServer() throws Exception {
        // Seeded as lenient JSON with a "files" map. The channel's "picture" and the item's
        // "thumbnail" name the entries "logo" and "thumb", each a picture of one color.
        server.seed("{contents: [{channel: {name: 'dailynews', picture: 'logo'}, contentId: 7, type: 'video', body: 'video 7', thumbnail: 'thumb',"
                + " publishDate: 1700000000}], files: {logo: '" + picture(0x3366cc) + "', thumb: '" + picture(0xcc6633) + "'}}");
        openTrends();
        waitShown("video 7");
        // The thumbnail's color must reach the media view, and the channel picture's color must
        // reach the card itself.
        waitForPicture(cell(7).getImgShower(), 0xcc6633);
        waitForPicture(cell(7), 0x3366cc);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding
    public void aDownloadedGifPlaysInItsCard() throws Exception {
        content("funclips", 11, 4, "gif", 15, "6004.gif");
        // The GIF is written under the name given in "fname", in the directory the card looks in,
        // so it counts as already downloaded and starts playing.
        writeImage(new File(FileLoader.getInstance().getDirectory(3), "6004.gif"), 24, 16);
        openTrends();
        tap("GIFs");
        waitShown("gif 4");
        assertTrue(cell(4).getImgShower().isGifStarted());
        assertEquals(24, cell(4).getImgShower().imageView.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void aDownloadResolvesThePostLoadsItsFileWithProgressAndThenPlays() {
        content("dailynews", 10, 7, "video", 50, "5007.mp4");
        TLRPC.Message m = post(10, "dailynews", 7, true);
        // The cloud holds 100000 bytes for the post's document, and the file length below must
        // match once the load ends.
        ConnectionsManager.getInstance().cloud().putFile(m.media.document, new byte[100000]);
        openTrends();
        waitShown("video 7");
        TrendMessageCell cell = cell(7);
        assertEquals(2, loadState(cell)); // download
        // The first tap resolves the post and starts the download. The state reaches 3 only after
        // the loaded file is reported to the cell.
        cell.getImgShower().performClick();
        waitFor(() -> loadState(cell) == 3); // play, once FileDidLoaded reaches the cell
        File file = FileLoader.getPathToAttach(m.media.document);
        assertEquals(100000, file.length());
        assertEquals(file, cell.getImgShower().file);

        // With the file present, a second tap opens the video screen, which names the played path
        // and channel.
        cell.getImgShower().performClick();
        waitShown("Video 7");
        assertNotNull(find(root(), "Playing " + file.getAbsolutePath() + " (channel 10)"));
    }

    @Test
    public void aDeletedPostIsRemovedOnTheServerAndItsLoadIsReset() {
        // Signed in, so the removal reaches the server's hot list, which is checked at the end.
        signIn(1);
        content("dailynews", 10, 9, "video", 50, "5009.mp4");
        // Creates channel 10 in the cloud with only post 7, so resolving content 9 finds the
        // channel but not the message.
        post(10, "dailynews", 7, true); // the channel is there, post 9 is not
        openTrends();
        waitShown("video 9");
        cell(9).getImgShower().performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("This message has been deleted", lastToast());
        assertEquals(2, loadState(cell(9))); // back to download
        waitFor(() -> hots(MessageMediaType.video, 0, 30).isEmpty());
    }

    @Test
    public void offlineResolvesFailWithAToastAndClearTheirPendingMessage() {
        content("dailynews", 10, 7, "video", 50, "5007.mp4");
        content("dailynews", 10, 5, "text", 30, null);
        TLRPC.Message m = post(10, "dailynews", 7, true);
        post(10, "dailynews", 5, false);
        ConnectionsManager.getInstance().cloud().putFile(m.media.document, new byte[10]);
        openTrends();
        waitShown("video 7");
        // Goes offline after the feed has loaded, so only the resolve on tap fails.
        ConnectionsManager.setNetworkOnline(false);
        cell(7).getImgShower().performClick();
        settle();
        assertEquals("No network connection", lastToast());
        assertEquals(2, loadState(cell(7))); // the cancel state a tap shows is taken back

        tap("Texts");
        waitShown("text 5");
        // Cleared so the assertion below can only see a toast from this tap.
        ShadowToast.reset();
        tap("text 5");
        assertEquals("No network connection", lastToast());
        ConnectionsManager.setNetworkOnline(true);
        tap("text 5"); // no longer pending: resolved and opened now
        waitShown("DAILYNEWS, message 5");
    }

    @Test
    public void reportDailuteAndBlocksReachTheServerAndChangeTheList() {
        signIn(1);
        content("dailynews", 10, 5, "text", 50, null);
        content("dailynews", 10, 6, "text", 20, null);
        content("funclips", 11, 3, "text", 15, null);
        content("funclips", 11, 4, "text", 12, null);
        openTrends();
        tap("Texts");
        waitFor(() -> listed().size() == 4);
        // Ranked by hits: 50, 20, 15, 12.
        assertEquals(asList(5L, 6L, 3L, 4L), listed());

        // Reporting removes the card from the list right away and also from the server's hot list,
        // which the wait below checks.
        cell(5).onItemClicked(0); // the popup's "Report inappropriate"
        answerDialog(true);
        assertEquals(asList(6L, 3L, 4L), listed());
        waitFor(() -> ids(hots(MessageMediaType.text, 0, 30)).equals(asList(6L, 3L, 4L)));

        cell(6).onItemClicked(1); // dailute: its rank halves, 10 against 15 and 12
        answerDialog(true);
        waitFor(() -> "امتیاز پیام کم شد".equals(lastToast()));
        // On the server, 6 now ranks last: 15, 12, then 10.
        assertEquals(asList(3L, 4L, 6L), ids(hots(MessageMediaType.text, 0, 30)));

        cell(6).onItemClicked(2); // block message, first cancelled
        answerDialog(false);
        // The negative answer leaves the list unchanged.
        assertEquals(asList(6L, 3L, 4L), listed());
        cell(6).onItemClicked(2);
        answerDialog(true);
        waitFor(() -> listed().equals(asList(3L, 4L)));
        assertEquals("پیام بلاک شد", lastToast());

        // Blocking channel 11 removes 3 and 4. With 5 reported and 6 blocked, the server's text
        // list is empty.
        cell(3).onItemClicked(3); // block channel
        answerDialog(true);
        waitFor(() -> "کانال بلاک شد".equals(lastToast()));
        assertTrue(hots(MessageMediaType.text, 0, 30).isEmpty());
    }

    @Test
    public void aReportedMessageStaysHiddenWhenTheFeedIsLoadedAgain() {
        // not signed in: the report does not reach the server, the seen ids keep it hidden
        content("dailynews", 10, 5, "text", 50, null);
        content("dailynews", 10, 6, "text", 20, null);
        openTrends();
        tap("Texts");
        waitShown("No more items");
        cell(5).onItemClicked(0);
        answerDialog(true);
        tap("Videos");
        tap("Texts"); // the type's list is copied again from the manager
        assertEquals(asList(6L), listed());
        activity.onBackPressed();

        // Reopening loads the feed from the server again through a new presenter.
        tap("Trends");
        tap("Texts");
        waitShown("No more items");
        assertEquals(asList(6L), listed());
    }

    @Test
    public void shareSendsTheContentLinkThroughAChooser() {
        content("dailynews", 10, 5, "text", 50, null);
        openTrends();
        tap("Texts");
        waitShown("text 5");
        // The share button is found by its "SHARE" tag, since it has no text.
        cell(5).findViewWithTag("SHARE").performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is a link built from the channel name and the contentId.
        assertEquals("https://telegram.me/dailynews/5", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRecycledCardHidesItsShareButtonAndATypeTabEndsOnItsLastState() {
        TrendMessageCell card = new TrendMessageCell(app);
        card.setMessage(content("dailynews", 8, "image", 1));
        // The same card is reused, first for an image and then for a text.
        card.setMessage(content("dailynews", 5, "text", 1));
        assertEquals(0f, card.findViewWithTag("SHARE").getScaleX(), 0f); // the text card's: hidden until in view

        SelectableIconView tab = new SelectableIconView(app);
        tab.setColors(Color.RED, Color.BLUE);
        tab.setSelected(true);
        // The second call comes before the first change's animation ends. After 300 ms of looper
        // time, the icon's filter must be the second color passed to setColors.
        tab.setSelected(false); // a quick second tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP), tab.getIcon().getColorFilter());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMediaIconCrossFadesToItsNewStateAndARecycledViewForgetsItsGif() throws Exception {
        // After the animated change ends, an icon moved from state 2 to 3 must draw the same
        // pixels as one that was already in state 3.
        assertTrue(fadedIcon(2, 3, 0).sameAs(fadedIcon(3, 3, 0))); // download to play
        assertTrue(fadedIcon(1, 2, 0.5f).sameAs(fadedIcon(2, 2, 0.5f))); // cancel at half to download

        TrendMediaView media = new TrendMediaView(app);
        media.setContentType(MessageMediaType.gif);
        writeImage(new File(FileLoader.getInstance().getDirectory(3), "6004.gif"), 24, 16);
        // A written GIF file makes the drawable start. Rebinding the same view to another GIF with
        // no file must stop the old drawable and clear the started flag.
        media.setMedia("thumb-4", "6004.gif");
        Animatable played = (Animatable) media.imageView.getDrawable();
        assertTrue(played.isRunning());
        media.setMedia("thumb-9", null); // another GIF, with no file yet
        assertFalse(media.isGifStarted());
        assertFalse(played.isRunning());
    }

    /** The progress icon after an animated change from one state to another has had time to end. */
    private Bitmap fadedIcon(int from, int to, float progress) throws InterruptedException {
        // The icon is drawn straight into a bitmap, with a plain View as its parent.
        RadialProgressView icon = new RadialProgressView(app, new View(app));
        // The first state and the progress are set without animation, so only the final state
        // change animates.
        icon.setBackgroundState(from, false);
        icon.setProgress(progress, false);
        icon.setBackgroundState(to, true);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Each of ten rounds sleeps 40 ms in real time and idles the main looper by 40 ms, giving
        // about 400 ms on either clock.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            // The bitmap is erased before every draw, so the result holds only the last frame.
            bitmap.eraseColor(0);
            icon.draw(new Canvas(bitmap));
        }
        return bitmap;
    }
}
