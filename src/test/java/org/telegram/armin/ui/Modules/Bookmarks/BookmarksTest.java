/*
 * Drives the bookmarks screen from LaunchActivity's home row against an in-process ApiServer, the
 * messages database and the ConnectionsManager cloud, then calls BookmarkDatabase, MessageLoader
 * and BookmarksMediaLoader directly. setUp gives each test a fresh server, nulls the singleton
 * holders so later getInstance calls build new objects, and seeds one matching account on the
 * server, in prefs and in UserConfig. A test stores messages locally or in the cloud, writes
 * bookmark rows to the server or the table, and opens the screen. It then waits for the UI and
 * compares the laid-out rows, the bookmarked_messages rows and the server's list.
 */
package org.telegram.armin.ui.Modules.Bookmarks;

import static org.telegram.hojjat.network.ApiTestBase.settle;
import static org.telegram.hojjat.network.ApiTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.armin.messages.MessageLoader;
import org.telegram.armin.ui.Modules.Media.BookmarksMediaLoader;
import org.telegram.hojjat.network.ApiTestBase;
import org.telegram.hojjat.OddgramPrefs;
import org.telegram.hojjat.UserDataHelper;
import org.telegram.hojjat.network.ApiHelper;
import org.telegram.hojjat.network.OddgramService;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.support.widget.RecyclerView;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.NativeByteBuffer;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.LaunchActivity;

import standin.api.ApiServer;

/**
 * The bookmarks flow from the start (LaunchActivity's home row) against the replacement API server
 * and the messenger stand-in's database and cloud, then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class BookmarksTest {
    /**
     * The account's phone number: it is seeded on the server, set on the current user, and sent as
     * the secret when serverState reads the server's list.
     */
    private static final String PHONE = "989121110001";
    /**
     * Channel chats are stored with negated dialog ids, so this channel appears as -10 in
     * bookmarked_messages and as -CHANNEL in the messages table.
     */
    private static final int CHANNEL = 10;
    private static final long ACCESS_HASH = 77;

    private ApiServer server;
    private Application app;
    /**
     * The decor view of the most recently opened activity; find, rows and click all search from
     * it, so open() or an explicit assignment must come before them.
     */
    private View root;

    /** What the application's start sends before a test's server is up goes nowhere. */
    @BeforeClass
    public static void pointAtClosedPort() {
        System.setProperty(OddgramService.ServiceFactory.API_URL_PROPERTY, "http://localhost:1/");
    }

    @Before
    public void setUp() throws Exception {
        server = new ApiServer();
        // The server starts on port 0 and its address is then read back with getUrl, so the
        // property points at wherever it actually listens.
        server.start(0);
        System.setProperty(OddgramService.ServiceFactory.API_URL_PROPERTY, server.getUrl());
        app = RuntimeEnvironment.getApplication();
        ApplicationLoader.applicationContext = app;
        // Only static fields whose type is the class itself are nulled, so each getInstance
        // afterwards builds an instance with this test's application and server URL instead of
        // reusing one from an earlier test.
        for (Class<?> c : new Class<?>[]{NotificationCenter.class, ApiHelper.class, UserDataHelper.class, OddgramPrefs.class,
                BookmarkDatabase.class, BookmarkController.class, MessagesController.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        ConnectionsManager.setNetworkOnline(true);
        // The cloud outlives a single test, so messages and chats from earlier tests are dropped
        // here.
        ConnectionsManager.getInstance().cloud().clear();
        // Server user 1 links telegramId 1001 and PHONE, matching the user id stored in prefs and
        // the current TLRPC user set below.
        server.seed("{users: [{id: 1, telegramId: '1001', phone: '" + PHONE + "'}]}");
        OddgramPrefs.getInstance(app).edit().putLong("USER_DATA_USER_ID", 1).commit();
        TLRPC.User me = new TLRPC.User();
        me.id = 1001;
        me.phone = PHONE;
        UserConfig.setCurrentUser(me);
        TLRPC.Chat channel = new TLRPC.TL_channel();
        channel.id = CHANNEL;
        channel.access_hash = ACCESS_HASH;
        channel.title = "Daily News";
        channel.username = "news";
        // Tests find this channel in the cloud by the username "news", and channel bookmarks carry
        // the same username.
        ConnectionsManager.getInstance().cloud().putChat(channel);
    }

    @After
    public void tearDown() {
        server.stop();
        // The URL property is pointed back at the closed port so that nothing after the test
        // reaches the stopped server.
        pointAtClosedPort();
        ConnectionsManager.setNetworkOnline(null);
    }

    // ---- the jobs, from the start ----

    @Test
    public void opensOnTheServersBookmarksNewestFirstFromTheLocalTableAndTheCloud() {
        // One bookmark comes from each source: a local private message, a cloud message whose text
        // is empty so its row shows the caption, and a cloud channel message.
        local(message(41, 0, 1002, "Meeting moved to Thursday", null));
        cloud(message(42, 0, 1003, "", "Our team at the top"));
        cloud(message(5, CHANNEL, 0, "Rain expected tomorrow", null));
        // Server rows use -1002 for the private chat but the positive id 10 for the channel; the
        // url field holds the bookmark time that orders the list.
        serverBookmarks("{userId: 1, chatId: -1002, contentId: 41, metadata: {url: '2026-12-10 08:00:00.000'}}",
                "{userId: 1, chatId: 10, contentId: 5, metadata: {messageId: 77, text: 'news', url: '2026-12-12 08:00:00.000'}}",
                "{userId: 1, chatId: -1003, contentId: 42, metadata: {url: '2026-12-11 08:00:00.000'}}");

        open();
        waitFor(() -> rows().size() == 3);

        // Newest bookmark time first: the channel row on the 12th, then 42 on the 11th, then 41 on
        // the 10th.
        assertEquals(Arrays.asList("Rain expected tomorrow", "Our team at the top", "Meeting moved to Thursday"), rows());
        assertNotNull(find("12.12.26 8:00 AM"));
        // The bookmark ids are the ones the server gave in seed order (41 got 1, the channel row
        // 2, 42 got 3), and the channel is stored as dialog -10.
        assertEquals(Arrays.asList("5,-10,2", "42,-1003,3", "41,-1002,1"),
                ApiTestBase.rows("SELECT message_id, dialog_id, bookmark_id FROM bookmarked_messages ORDER BY bookmark_time DESC", 3));
    }

    @Test
    public void serverBatchesLandingTogetherStillGiveEachPageOnce() {
        String[] bookmarks = new String[105];
        for (int i = 0; i < 105; i++) {
            local(message(100 + i, 0, 1002, "note " + i, null));
            // The times rise with i: the hour is 8 + i/60 and the minute is i%60, so i = 65 is at
            // 09:05 and i = 104 is the newest.
            bookmarks[i] = String.format(Locale.US, "{userId: 1, chatId: -1002, contentId: %d, metadata: {url: '2026-12-01 %02d:%02d:00.000'}}", 100 + i, 8 + i / 60, i % 60);
        }
        serverBookmarks(bookmarks);
        open();
        RecyclerView list = (RecyclerView) find(root, RecyclerView.class);
        // Forty items means two pages of twenty were added, even when the server's answers arrive
        // together.
        waitFor(() -> list.getAdapter().getItemCount() == 40);
        list.scrollToPosition(39);
        // Newest first, position 39 holds i = 104 - 39 = 65; a page inserted twice would put
        // another note there.
        waitFor(() -> rows().contains("note 65"));
    }

    @Test
    public void aTapOpensTheChannelFoundByTheBookmarksUsernameAtTheMessage() {
        cloud(message(5, CHANNEL, 0, "Rain expected tomorrow", null));
        serverBookmarks("{userId: 1, chatId: 10, contentId: 5, metadata: {messageId: 77, text: 'news', url: '2026-12-12 08:00:00.000'}}");
        open();
        waitFor(() -> rows().size() == 1);
        row("Rain expected tomorrow").performClick();
        // The tap opens the chat screen, which shows the channel's title together with the message
        // id that was reached.
        waitFor(() -> find("Daily News, message 5") != null);
    }

    @Test
    public void aMessageBookmarkedInTheChatIsListedSentAndListedAgainAfterARefetch() throws Exception {
        // The chat is put into MessagesController so that ChatActivity can open the channel at
        // message 5.
        MessagesController.getInstance().putChat(ConnectionsManager.getInstance().cloud().findChat("news"), false);
        cloud(message(5, CHANNEL, 0, "Rain expected tomorrow", null));
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        Bundle args = new Bundle();
        args.putInt("chat_id", CHANNEL);
        args.putInt("message_id", 5);
        activity.presentFragment(new ChatActivity(args));
        click("Bookmark");
        activity.onBackPressed();
        click("Bookmarks");
        waitFor(() -> rows().equals(Arrays.asList("Rain expected tomorrow")));
        waitFor(() -> ApiTestBase.rows("SELECT bookmark_id FROM bookmarked_messages", 1).equals(Arrays.asList("1")));
        // The server assigned bookmark id 1 and holds message 5 as enabled.
        assertEquals(Arrays.asList("5:true"), serverState());

        activity.onBackPressed();
        // Emptying the local table shows that reopening the screen refetches the list from the
        // server instead of relying on the table.
        MessagesStorage.getInstance().getDatabase().executeFast("DELETE FROM bookmarked_messages").stepThis().dispose();
        click("Bookmarks");
        waitFor(() -> rows().equals(Arrays.asList("Rain expected tomorrow")));
    }

    @Test
    public void aPendingNumberChangeIsSentBeforeTheBookmarksLoad() {
        // The server still holds the old number, and the prefs flag a pending change away from it.
        server.seed("{users: [{id: 1, telegramId: '1001', phone: '989120000000'}]}");
        OddgramPrefs.getInstance(app).edit().putString("LAST_PHONE_NUMBER", "989120000000")
                .putBoolean("NEED_CHANGE_USER_NUMBER", true).commit();
        local(message(41, 0, 1002, "Meeting moved to Thursday", null));
        serverBookmarks("{userId: 1, chatId: -1002, contentId: 41, metadata: {url: '2026-12-10 08:00:00.000'}}");

        open();
        waitFor(() -> rows().size() == 1);

        // The bookmarks only appear after the change was sent, so by then the server has the new
        // phone and the flag is cleared.
        assertEquals(PHONE, server.getUser(1).get("phone").getAsString());
        assertFalse(UserDataHelper.getInstance(app).needChangeUserNumber());
    }

    @Test
    public void anEmptyServerListShowsTheEmptyText() {
        open();
        // isShown also requires every ancestor to be visible, not just the text view.
        waitFor(() -> find("No bookmarks yet") != null && find("No bookmarks yet").isShown());
    }

    @Test
    public void deleteRemovesTheChosenRowsHereAndOnTheServer() {
        for (int i = 1; i <= 3; i++) {
            local(message(40 + i, 0, 1002, "note " + i, null));
        }
        serverBookmarks("{userId: 1, chatId: -1002, contentId: 41, metadata: {url: '2026-12-01 08:00:00.000'}}",
                "{userId: 1, chatId: -1002, contentId: 42, metadata: {url: '2026-12-02 08:00:00.000'}}",
                "{userId: 1, chatId: -1002, contentId: 43, metadata: {url: '2026-12-03 08:00:00.000'}}");
        open();
        waitFor(() -> rows().size() == 3);

        // A long click starts selection mode with note 3 selected; the next plain click adds note
        // 1, so the button counts two.
        assertTrue(row("note 3").performLongClick());
        row("note 1").performClick();
        click("Delete (2)");

        waitFor(() -> ApiTestBase.rows("SELECT message_id FROM bookmarked_messages", 1).equals(Arrays.asList("42")));
        assertEquals(Arrays.asList("note 2"), rows());
        // serverState lists oldest first, so 41 and 43 are disabled on the server while 42 is
        // kept.
        assertEquals(Arrays.asList("41:false", "42:true", "43:false"), serverState());
    }

    @Test
    public void openingResendsUnsyncedBookmarksAndPushesPendingRemovals() {
        serverBookmarks("{userId: 1, chatId: -1002, contentId: 40, metadata: {url: '2026-12-01 08:00:00.000'}}");
        // Bookmark id 1 with enable 0 is a row already on the server and waiting for removal; the
        // next row, with id -1 and enable 1, was never sent.
        localRow(40, -1002, 0, "'2026-12-01 08:00:00.000'", "", 1, 0);
        localRow(41, -1002, 0, "'2026-12-02 08:00:00.000'", "", -1, 1);
        local(message(41, 0, 1002, "not yet on the server", null));

        open();
        // After opening, the removal has been pushed and row 40 dropped, and 41 has been sent and
        // received server id 2.
        waitFor(() -> ApiTestBase.rows("SELECT message_id, bookmark_id FROM bookmarked_messages", 2).equals(Arrays.asList("41,2")));

        assertEquals(Arrays.asList("40:false", "41:true"), serverState());
        assertEquals(Arrays.asList("not yet on the server"), rows());
    }

    @Test
    public void pagesOfTwentyLoadAsTheEndOfTheListComesIntoView() {
        for (int i = 0; i < 25; i++) {
            local(message(100 + i, 0, 1002, "note " + i, null));
            // The minutes run down from 59 as i rises, so note 0 is the newest and sits at the
            // top.
            localRow(100 + i, -1002, 0, String.format(Locale.US, "'2026-12-01 08:%02d:00.000'", 59 - i), "", 500 + i, 1);
        }
        open();
        RecyclerView list = (RecyclerView) find(root, RecyclerView.class);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("note 0", rows().get(0));

        list.scrollToPosition(19);
        // Bringing position 19, the end of the first page, into view loads the remaining 5 rows.
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        list.scrollToPosition(24);
        waitFor(() -> rows().contains("note 24"));
    }

    @Test
    public void searchStepsThroughTheHitsOfAllRowsWithoutWrapping() {
        for (int i = 0; i < 24; i++) {
            String text = i == 2 ? "Apple pie recipe" : "note " + i;
            // The hits are i = 2 by text, i = 9 by a caption in a different case, and i = 22 by
            // its document's file name; all other rows miss.
            TLRPC.Message m = message(100 + i, 0, 1002, i == 9 ? "" : text, i == 9 ? "a green APPLE" : null);
            if (i == 22) {
                m.media = new TLRPC.MessageMedia();
                m.media.document = document(new TLRPC.TL_documentAttributeFilename(), "apple-prices.pdf");
            }
            local(m);
            localRow(100 + i, -1002, 0, String.format(Locale.US, "'2026-12-01 08:%02d:00.000'", 59 - i), "", 500 + i, 1);
        }
        open();
        RecyclerView list = (RecyclerView) find(root, RecyclerView.class);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        TextView up = (TextView) find("Up");
        TextView down = (TextView) find("Down");

        search("apple");
        waitFor(() -> find("1 of 3") != null);
        // A search loads every row, 24 instead of the first page of 20, so a hit at position 22
        // can be counted and reached.
        assertEquals(24, list.getAdapter().getItemCount());
        assertTrue(down.isEnabled());
        assertFalse(up.isEnabled());
        // The current hit's row gets this highlight colour as its background.
        assertEquals(0xfffff3b0, ((ColorDrawable) row("Apple pie recipe").getBackground()).getColor());

        down.performClick();
        down.performClick();
        assertNotNull(find("3 of 3"));
        waitFor(() -> row("note 22") != null);
        assertEquals(0xfffff3b0, ((ColorDrawable) row("note 22").getBackground()).getColor());
        assertFalse(down.isEnabled());
        assertTrue(up.isEnabled());
        // Down at the last hit does nothing: the counter stays at 3 of 3 instead of wrapping to 1.
        down.performClick();
        assertNotNull(find("3 of 3"));
        up.performClick();
        assertNotNull(find("2 of 3"));
        assertTrue(up.isEnabled() && down.isEnabled());

        search("banana");
        waitFor(() -> find("2 of 3") == null);
        // With no hits the counter disappears, and both arrows are disabled.
        assertFalse(up.isEnabled() || down.isEnabled());
    }

    @Test
    public void sharedMediaListsTheBookmarkedMediaFilesAndMusic() {
        TLRPC.Message photo = message(41, 0, 1002, "", "Our team at the top");
        photo.media.photo = new TLRPC.Photo();
        TLRPC.Message file = message(42, 0, 1002, "", null);
        file.media = new TLRPC.MessageMedia();
        file.media.document = document(new TLRPC.TL_documentAttributeFilename(), "report.pdf");
        TLRPC.Message song = message(43, 0, 1002, "", null);
        song.media = new TLRPC.MessageMedia();
        song.media.document = document(new TLRPC.TL_documentAttributeFilename(), "song.mp3");
        // The audio attribute next to the file name makes this a music file rather than a plain
        // file.
        song.media.document.attributes.add(new TLRPC.TL_documentAttributeAudio());
        TLRPC.Message voice = message(45, 0, 1002, "", null);
        voice.media = new TLRPC.MessageMedia();
        voice.media.document = document(new TLRPC.TL_documentAttributeAudio(), null);
        // A voice note has only an audio attribute marked as voice, with no file name, so its row
        // shows the kind of media.
        voice.media.document.attributes.get(0).voice = true;
        int i = 0;
        for (TLRPC.Message m : new TLRPC.Message[]{photo, file, song, message(44, 0, 1002, "plain text", null), voice}) {
            local(m);
            // Message number i is bookmarked on day i, so the voice note (the fifth) is newest and
            // is listed first.
            localRow(m.id, -1002, 0, "'2026-12-0" + (++i) + " 08:00:00.000'", "", i, 1);
        }
        open();
        waitFor(() -> rows().size() == 5);
        // media with no text shows its kind, or its file's name
        assertEquals(Arrays.asList("Voice message", "plain text", "song.mp3", "report.pdf", "Our team at the top"), rows());

        click("Shared media");
        waitFor(() -> find("Our team at the top") != null);
        // The shared media tab starts on photos, so the PDF is not shown until Files is chosen.
        assertNull(find("report.pdf"));
        click("Files");
        waitFor(() -> find("report.pdf") != null);
        assertNull(find("song.mp3"));
        click("Music");
        waitFor(() -> find("song.mp3") != null);
        assertNull(find("report.pdf"));
    }

    @Test
    public void closingFinishesTheControllerSoTheScreenOpensAgainFromTheFirstPage() {
        local(message(41, 0, 1002, "Meeting moved to Thursday", null));
        localRow(41, -1002, 0, "'2026-12-01 08:00:00.000'", "", 1, 1);
        LaunchActivity activity = open();
        waitFor(() -> rows().size() == 1);
        // settle lets pending background work finish before the screen closes.
        settle();

        activity.onBackPressed();
        // After Back, no list is left in the visible tree.
        assertNull(find(root, RecyclerView.class));
        click("Bookmarks");
        // The row appears again on reopening, which shows the controller starts over from the
        // first page.
        waitFor(() -> rows().size() == 1);
    }

    @Test
    public void aTableWithAMissingBookmarkTimeIsClearedAndFetchedAgain() {
        local(message(41, 0, 1002, "from the server", null));
        local(message(50, 0, 1002, "stale", null));
        // A row whose bookmark time is NULL makes the whole table be cleared and refetched, so the
        // stale message is never listed.
        localRow(50, -1002, 0, "NULL", "", 9, 1);
        serverBookmarks("{userId: 1, chatId: -1002, contentId: 41, metadata: {url: '2026-12-10 08:00:00.000'}}");

        open();
        waitFor(() -> rows().size() == 1);

        assertEquals(Arrays.asList("from the server"), rows());
        assertEquals(Arrays.asList("41"), ApiTestBase.rows("SELECT message_id FROM bookmarked_messages", 1));
    }

    @Test
    public void aChannelBookmarkWhoseLocalCopyIsAnEmptyMessageIsFetchedFromTheCloud() throws Exception {
        // An empty message is written straight into the messages table so that the local copy
        // exists but has no content.
        TLRPC.Message gone = new TLRPC.TL_messageEmpty();
        gone.id = 5;
        NativeByteBuffer data = new NativeByteBuffer(64);
        gone.serializeToStream(data);
        SQLitePreparedStatement state = MessagesStorage.getInstance().getDatabase().executeFast("REPLACE INTO messages VALUES(?, ?, 0, ?)");
        // The key holds the message id in the low 32 bits and the channel id above them: 5 | (10
        // << 32) = 42949672965.
        state.bindLong(1, 5 | ((long) CHANNEL << 32));
        state.bindLong(2, -CHANNEL);
        state.bindByteBuffer(3, data);
        state.stepThis().dispose();
        cloud(message(5, CHANNEL, 0, "Rain expected tomorrow", null));
        localRow(5, -CHANNEL, ACCESS_HASH, "'2026-12-12 08:00:00.000'", "'news'", 1, 1);

        open();
        // The empty local copy is passed over, and the text comes from the cloud.
        waitFor(() -> rows().equals(Arrays.asList("Rain expected tomorrow")));
    }

    // ---- the rules ----

    @Test
    public void pagesStartAtTwentyTimesThePagePlusTheRowsSkippedAndMergeChannelAndChatRowsByTime() {
        for (int i = 0; i < 25; i++) {
            // Every third row (i = 0, 3, 6, ...) is a channel message kept only in the cloud; the
            // rest are local private messages.
            boolean inChannel = i % 3 == 0;
            TLRPC.Message m = message(100 + i, inChannel ? CHANNEL : 0, 1002, "row " + i, null);
            if (inChannel) {
                cloud(m);
            } else {
                local(m);
            }
            // The minutes fall as i rises, so row i sits at position i when channel and private
            // rows are merged by time.
            localRow(100 + i, inChannel ? -CHANNEL : -1002, inChannel ? ACCESS_HASH : 0,
                    String.format(Locale.US, "'2026-12-01 08:%02d:00.000'", 59 - i), inChannel ? "'news'" : "", 500 + i, 1);
        }
        BookmarkDatabase db = BookmarkDatabase.getInstance();

        // Page 1 with none skipped starts at 20 and returns rows 20 to 24; page 0 with 3 skipped
        // returns twenty rows, 3 to 22.
        assertEquals(texts(20, 25), texts(db.fetchMessages(1, 0)));
        assertEquals(texts(3, 23), texts(db.fetchMessages(0, 3)));
        assertEquals(texts(23, 25), texts(db.fetchMessages(1, 3)));
        // Page -1 with 22 skipped returns the rows from 22 to the end.
        assertEquals(texts(22, 25), texts(db.fetchMessages(-1, 22)));
        // Page 2 starts at 40, past the 25 rows, so it is empty.
        assertEquals(0, db.fetchMessages(2, 0).size());
    }

    @Test
    public void everyMessageReleasesOnePermitWhateverItsSource() throws Exception {
        local(message(1, 0, 1002, "local", null));
        cloud(message(2, 0, 1002, "cloud", null));
        HashMap<Integer, Integer> dates = new HashMap<>();
        for (int key = 0; key < 3; key++) {
            dates.put(key, 1000 + key);
        }

        // Starting at -2 permits, the semaphore needs three releases before tryAcquire succeeds,
        // one for each id, including 3, which exists nowhere.
        Semaphore sem = new Semaphore(-2);
        HashMap<Integer, MessageObject> found = MessageLoader.getInstance().loadMessages(ids(1, 2, 3), dates, sem);
        assertTrue(sem.tryAcquire(5, TimeUnit.SECONDS));
        // The result map uses the request's positions as keys, and only the two messages that were
        // found are present.
        assertEquals(Arrays.asList(0, 1), new ArrayList<>(found.keySet()));
        // The date comes from the dates map for key 1, replacing the message's own date.
        assertEquals(1001, found.get(1).messageOwner.date);

        HashMap<Integer, Number[]> pairs = new HashMap<>();
        // Each pair holds the message id, the channel and the access hash; pair 0 has the wrong
        // access hash 1, so it finds nothing.
        pairs.put(0, new Number[]{5, CHANNEL, 1L});
        pairs.put(1, new Number[]{6, CHANNEL, ACCESS_HASH});
        cloud(message(6, CHANNEL, 0, "in the channel", null));
        // One permit below zero means both pairs must release before tryAcquire succeeds.
        sem = new Semaphore(-1);
        found = MessageLoader.getInstance().loadChannelMessages(pairs, dates, sem);
        assertTrue(sem.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals("in the channel", found.get(1).messageText.toString());
        assertNull(found.get(0));

        // Offline loading must still release once for each requested id, or tryAcquire would time
        // out.
        ConnectionsManager.setNetworkOnline(false);
        sem = new Semaphore(-1);
        MessageLoader.getInstance().loadMessages(ids(2, 3), dates, sem);
        assertTrue(sem.tryAcquire(5, TimeUnit.SECONDS));
    }

    @Test
    public void deletingDisablesSyncedRowsUntilTheServerConfirmsAndDropsUnsyncedOnesAtOnce() {
        serverBookmarks("{userId: 1, chatId: -1002, contentId: 40, metadata: {url: '2026-12-01 08:00:00.000'}}");
        localRow(40, -1002, 0, "'2026-12-01 08:00:00.000'", "", 1, 1);
        localRow(41, -1002, 0, "'2026-12-02 08:00:00.000'", "", -1, 1);
        localRow(42, -1002, 0, "'2026-12-03 08:00:00.000'", "", -1, 1);

        // Deleting nothing returns false.
        assertFalse(BookmarkDatabase.getInstance().deleteBookmarks(new ArrayList<Integer[]>()));
        assertTrue(BookmarkDatabase.getInstance().deleteBookmarks(new ArrayList<>(Arrays.asList(
                new Integer[]{40, -1002}, new Integer[]{41, -1002}, new Integer[]{99, -1002}))));

        // Right after the call, the synced row 40 stays but is disabled, the unsynced 41 is gone
        // at once, and 99, which has no row, is ignored.
        assertEquals(Arrays.asList("40,0", "42,1"), ApiTestBase.rows("SELECT message_id, enable FROM bookmarked_messages ORDER BY message_id", 2));
        // Row 40 is dropped only once the server has confirmed its removal.
        waitFor(() -> ApiTestBase.rows("SELECT message_id FROM bookmarked_messages", 1).equals(Arrays.asList("42")));
        assertEquals(Arrays.asList("40:false"), serverState());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mediaLoadingPagesOnUntilAPageComesBackEmpty() {
        for (int i = 0; i < 25; i++) {
            TLRPC.Message m = message(100 + i, 0, 1002, "note " + i, null);
            // Only i = 3 and i = 22 carry documents, one on each page of twenty.
            if (i == 3 || i == 22) {
                m.media = new TLRPC.MessageMedia();
                m.media.document = document(new TLRPC.TL_documentAttributeFilename(), "file" + i + ".pdf");
            }
            local(m);
            localRow(100 + i, -1002, 0, String.format(Locale.US, "'2026-12-01 08:%02d:00.000'", 59 - i), "", 500 + i, 1);
        }
        final List<Object[]> posted = new ArrayList<>();
        NotificationCenter.getInstance().addObserver((id, args) -> posted.add(args), NotificationCenter.mediaDidLoaded);

        new BookmarksMediaLoader().loadMedia(1, 7, null);
        // The loader keeps posting until an answer whose sixth argument is true.
        waitFor(() -> !posted.isEmpty() && (Boolean) posted.get(posted.size() - 1)[5]);

        Object[] last = posted.get(posted.size() - 1);
        // The 7 is the second argument given to loadMedia, echoed back in the notification.
        assertEquals(Arrays.asList(-1L, 2, 7, 1), Arrays.asList(last[0], last[1], last[3], last[4]));
        List<String> names = new ArrayList<>();
        for (MessageObject m : (List<MessageObject>) last[2]) {
            names.add(m.getDocumentName());
        }
        // The two files come from both pages, newest first.
        assertEquals(Arrays.asList("file3.pdf", "file22.pdf"), names);
    }

    // ---- helpers ----

    private LaunchActivity open() {
        // Each call builds a new activity, resets root and taps the home row's Bookmarks entry.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        click("Bookmarks");
        return activity;
    }

    private void search(String query) {
        EditText field = (EditText) find(root, EditText.class);
        field.setText(query);
        // The search runs from the editor's search action, as if the keyboard's search key were
        // pressed.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void click(String text) {
        View view = find(text);
        // A matched label may not be clickable itself, so the loop climbs to its nearest clickable
        // ancestor; a label with no match gives a null view here.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idling the main looper runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(String text) {
        return find(root, text);
    }

    private static View find(View view, Object what) {
        // Any view that is not VISIBLE hides its whole subtree, so GONE and INVISIBLE views never
        // match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // what is either a Class, matched by instance, or an object whose toString must equal a
        // TextView's text exactly.
        if (what instanceof Class ? ((Class<?>) what).isInstance(view)
                : view instanceof TextView && what.toString().contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the rows laid out on the screen, top to bottom. */
    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        View list = find(root, RecyclerView.class);
        if (list != null) {
            // Only the list's laid-out children are read, and the first child of each row is taken
            // as its text view, so rows off the screen are left out.
            for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
                texts.add(((TextView) ((ViewGroup) ((ViewGroup) list).getChildAt(i)).getChildAt(0)).getText().toString());
            }
        }
        return texts;
    }

    private View row(String text) {
        View view = find(text);
        // The row is the parent of its text view, whose clicks and background the tests check.
        return view != null ? (View) view.getParent() : null;
    }

    private static TLRPC.Message message(int id, int channelId, int fromId, String text, String caption) {
        TLRPC.Message m = new TLRPC.Message();
        m.id = id;
        m.from_id = fromId;
        m.to_id = new TLRPC.Peer();
        // A channel id of 0 makes a private message to user 1001, the current user.
        if (channelId != 0) {
            m.to_id.channel_id = channelId;
        } else {
            m.to_id.user_id = 1001;
        }
        // Every message gets the same fixed date; the loaders replace it with the bookmark's date.
        m.date = 1700000000;
        m.message = text;
        if (caption != null) {
            m.media = new TLRPC.MessageMedia();
            m.media.caption = caption;
        }
        return m;
    }

    private static TLRPC.Document document(TLRPC.DocumentAttribute name, String fileName) {
        TLRPC.Document document = new TLRPC.Document();
        // The passed attribute carries the file name; for a voice note it is null.
        name.file_name = fileName;
        document.attributes.add(name);
        return document;
    }

    private static void local(TLRPC.Message m) {
        MessagesStorage.getInstance().putMessages(new ArrayList<>(Arrays.asList(m)), false, false, false, 0);
    }

    private static void cloud(TLRPC.Message m) {
        ConnectionsManager.getInstance().cloud().putMessage(m);
    }

    /** A bookmarked_messages row; the time and username are SQL literals. */
    private static void localRow(int messageId, int dialogId, long accessHash, String time, String username, long bookmarkId, int enable) {
        try {
            MessagesStorage.getInstance().getDatabase().executeFast(String.format(Locale.US,
                    "INSERT INTO bookmarked_messages(message_id, dialog_id, access_hash, bookmark_time, username, bookmark_id, enable) "
                            + "VALUES(%d, %d, %d, %s, %s, %d, %d)", messageId, dialogId, accessHash, time,
                    username.isEmpty() ? "''" : username, bookmarkId, enable)).stepThis().dispose();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serverBookmarks(String... bookmarks) {
        // In the first test, the server numbered the bookmarks in seed order, starting at 1.
        server.seed("{bookmarks: [" + String.join(",", bookmarks) + "]}");
    }

    /** The user's bookmarks on the server as contentId:enabled, oldest first. */
    private List<String> serverState() {
        try {
            // The list is read with the same user id, phone secret and token that the app would
            // send.
            URL url = new URL(server.getUrl() + "api/bookmark/list?userId=1&secret=" + PHONE + "&token=" + ApiServer.tokenFor(PHONE, 1));
            JsonArray list;
            try (InputStream in = url.openStream()) {
                list = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("entity");
            }
            List<String> state = new ArrayList<>();
            for (JsonElement e : list) {
                // Each entry is inserted at the front, so the result runs in the reverse of the
                // server's order.
                state.add(0, e.getAsJsonObject().get("contentId").getAsLong() + ":" + e.getAsJsonObject().get("enabled").getAsBoolean());
            }
            return state;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static HashMap<Integer, Integer> ids(int... messageIds) {
        HashMap<Integer, Integer> ids = new HashMap<>();
        for (int i = 0; i < messageIds.length; i++) {
            // The keys are positions 0, 1, 2..., the same keys that the dates map and the loader's
            // result use.
            ids.put(i, messageIds[i]);
        }
        return ids;
    }

    private static List<String> texts(int from, int to) {
        List<String> texts = new ArrayList<>();
        // Half-open range: texts(20, 25) gives rows 20 to 24.
        for (int i = from; i < to; i++) {
            texts.add("row " + i);
        }
        return texts;
    }

    private static List<String> texts(List<MessageObject> messages) {
        List<String> texts = new ArrayList<>();
        for (MessageObject m : messages) {
            texts.add(m.messageText.toString());
        }
        return texts;
    }
}
