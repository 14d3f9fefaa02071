/*
 * Drives ApiHelper's jobs against the local API server that ApiTestBase starts for each test:
 * radar location and nearby people, gap requests and the daily limit, version checks, push auth,
 * install logging, channel and content logging with uploads, hot lists and moderation, bookmarks,
 * and failure paths. Jobs that report through NotificationCenter are watched by an Events recorder
 * registered before the call. Jobs that take a callback use Answer, and effects seen only on the
 * server are polled with waitFor. The server is seeded with JSON-like text (unquoted keys, single
 * quotes), and most tests first sign in as server user 1.
 */
package org.telegram.hojjat.network;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.NotificationCenter.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.armin.messages.MessageRef;
import org.telegram.hojjat.InviteHelper;
import org.telegram.hojjat.MessageMediaType;
import org.telegram.hojjat.DTOS.AudioDTO;
import org.telegram.hojjat.DTOS.AvailableFlirtDTO;
import org.telegram.hojjat.DTOS.BaseContentDTO;
import org.telegram.hojjat.DTOS.FlirtDTO;
import org.telegram.hojjat.DTOS.FlirtStatus;
import org.telegram.hojjat.DTOS.UserDTO;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.TLRPC;

/** ApiHelper's jobs against the replacement API server. */
public class ApiHelperTest extends ApiTestBase {
    /**
     * Bookmark times in the text form stored in bookmark_time. The row checks expect them back
     * unchanged.
     */
    private static final String DAY1 = "2024-05-01 10:00:00.000";
    private static final String DAY2 = "2024-05-02 11:00:00.000";

    // ---- radar ----

    @Test
    public void locateUserThenNearbyPeopleNearestFirst() {
        // Makes server user 1 the current messenger user, with no location stored yet.
        signIn(1);
        // Two users are seeded close to the point located later (35.70, 51.40), about 0.01 and 0.1
        // degrees off, and one several degrees away.
        server.seed("{users: [{id: 2, telegramId: '2002', phone: '2', username: 'near', latitude: 35.71, longitude: 51.41},"
                + "{id: 3, telegramId: '3003', phone: '3', username: 'farther', latitude: 35.80, longitude: 51.50},"
                + "{id: 4, telegramId: '4004', phone: '4', username: 'away', latitude: 38.0, longitude: 46.3}]}");
        // Registered before the calls, because the recorder only sees notifications posted after
        // addObserver.
        Events ev = new Events(nearbyPeopleResolveFailed, nearbyPeopleResolved,
                userLocationUpdated);
        api().fetchNearbyPeople();
        ev.await(nearbyPeopleResolveFailed); // not located yet

        api().locateUser(35.70, 51.40, true);
        ev.await(userLocationUpdated);
        // The server keeps the exact coordinates sent, so a delta of 0 holds.
        assertEquals(35.70, server.getUser(1).get("latitude").getAsDouble(), 0);
        assertEquals(51.40, server.getUser(1).get("longitude").getAsDouble(), 0);

        api().fetchNearbyPeople();
        @SuppressWarnings("unchecked")
        List<UserDTO> near = (List<UserDTO>) ev.await(nearbyPeopleResolved)[0];
        List<String> names = new ArrayList<>();
        for (UserDTO u : near) {
            names.add(u.getUsername());
        }
        // The nearer user comes first, and "away" is not listed.
        assertEquals(asList("near", "farther"), names);
    }

    @Test
    public void getUserAnswersThePublicProfile() {
        signIn(1);
        server.seed("{users: [{id: 2, telegramId: '2002', phone: '0912', username: 'bob', picture: 'p2'}]}");
        // getUser answers through a Retrofit callback, not a notification, so Answer collects the
        // entity.
        Answer<UserDTO> got = new Answer<>();
        api().getUser(2L, got);
        UserDTO bob = got.await();
        assertEquals("bob", bob.getUsername());
        assertEquals("p2", bob.getPicture());
    }

    @Test
    public void requestGapCountsAgainstTheDailyLimit() {
        signIn(1);
        // A daily limit of 1 means the first gap request of the day is accepted and the second is
        // refused.
        server.seed("{radarDailyLimit: 1, users: [{id: 2, telegramId: '2002', phone: '2'}]}");
        Events ev = new Events(gapDailyConsumptionResolved, gapRequestSent,
                gapRequestCouldNotBeSent);
        api().fetchDailyRadarConsumption("1");
        AvailableFlirtDTO today = (AvailableFlirtDTO) ev.await(gapDailyConsumptionResolved)[0];
        assertEquals(1, (int) today.getLimit());
        // Nothing has been used before the first request.
        assertEquals(0, (int) today.getUsed());

        api().requestGap(1L, 2L);
        FlirtDTO flirt = (FlirtDTO) ev.await(gapRequestSent)[0];
        assertNotNull(flirt.getId());
        assertEquals(1L, (long) flirt.getFlirterId());
        assertEquals(2L, (long) flirt.getFlirteeId());
        // The server gives the status as text, and a new flirt starts as "pending".
        assertEquals("pending", flirt.getStatus());
        assertNotNull(flirt.getTime());

        api().requestGap(1L, 2L);
        ev.await(gapRequestCouldNotBeSent); // the day's limit is used up
        // await returns the first recorded notification of an id, so clearing lets the next await
        // see the fresh consumption instead of the earlier one.
        ev.got.clear();
        api().fetchDailyRadarConsumption("1");
        // Used is 1 after one accepted and one refused request, so the refused one did not count.
        assertEquals(1, (int) ((AvailableFlirtDTO) ev.await(gapDailyConsumptionResolved)[0]).getUsed());
    }

    @Test
    public void updateGapAnswersTheFlirt() {
        signIn(1);
        server.seed("{users: [{id: 2, telegramId: '2002', phone: '2'}]}");
        Events ev = new Events(gapRequestSent);
        api().requestGap(1L, 2L);
        final FlirtDTO flirt = (FlirtDTO) ev.await(gapRequestSent)[0];
        // No notification is checked for updateGap, so its effect is polled on the server's copy
        // of the flirt.
        api().updateGap(flirt.getId(), FlirtStatus.accepted);
        waitFor(() -> "accepted".equals(server.getFlirtStatus(flirt.getId())));
    }

    // ---- version, push auth, installs ----

    @Test
    public void checkVersionPostsStatusAndLink() {
        // The seeded latest version is 120 and the minimum is 100.
        server.seed("{version: {version: 120, minVersion: 100, link: 'https://example.org/app.apk'}}");
        Events ev = new Events(versionDidLoad);
        // 110 lies between the minimum (100) and the latest (120).
        api().checkVersion(110);
        Object[] args = ev.await(versionDidLoad);
        assertEquals(1, args[0]); // a newer version is out
        // The second argument is the seeded download link.
        assertEquals("https://example.org/app.apk", args[1]);
    }

    @Test
    public void fetchBefrestAuthPostsTheIssuedAuth() {
        signIn(1);
        Events ev = new Events(befrestAuthChanged);
        // The issued auth is compared with what the server kept for telegram id "1".
        api().fetchBefrestAuth(1, 1);
        // The push service may report an auth problem meanwhile, and the app fetches once more:
        // the auth the server issued last is among those posted.
        waitFor(() -> ev.all(befrestAuthChanged).stream().anyMatch(args -> args[0].equals(server.getPushAuth("1"))));
    }

    @Test
    public void logInstallIsRecordedWithoutCredentials() {
        // No signIn here: the install log is sent with no user set.
        Answer<Object> answer = new Answer<>();
        api().logInstall("inviter=42", "utm_source=site", answer);
        assertEquals(true, answer.await());
        // Exactly one log, carrying both referrer strings as given.
        assertEquals(1, server.getInstallLogs().size());
        assertEquals("inviter=42", server.getInstallLogs().get(0).get("userReferrer").getAsString());
        assertEquals("utm_source=site", server.getInstallLogs().get(0).get("campaignReferrer").getAsString());
    }

    // ---- channels and contents ----

    @Test
    public void logChannelUploadsItsPictureAndUpdatesIt() throws Exception {
        signIn(1);
        // Each channel gets one hot text content, so the channels show up in the text hots (news
        // first, 5 hits against 4).
        server.seed("{contents: [{channel: 'news', contentId: 1, type: 'text', hits: 5},"
                + "{channel: 'sport', contentId: 2, type: 'text', hits: 4}]}");
        TLRPC.TL_channel chat = new TLRPC.TL_channel();
        chat.id = 5005;
        chat.photo = new TLRPC.ChatPhoto();
        chat.photo.photo_small = location(7, 3);
        // Chat 5005 is known to the messages controller with a small photo, but chat 6006 is not,
        // so sport has no picture to upload.
        MessagesController.getInstance().putChat(chat, false);
        // The PNG is written at the path the messenger uses for that photo location. Its bytes are
        // kept to compare with the upload.
        byte[] picture = writeImage(FileLoader.getPathToAttach(chat.photo.photo_small), 32, 24);

        api().logChannel(channel("news", "5005"));
        api().logChannel(channel("sport", "6006")); // no chat photo
        final List<BaseContentDTO> listed = new ArrayList<>();
        // Polls the hots until both channels come back with a picture field set, meaning the
        // logging and any upload have both reached the server.
        waitFor(() -> {
            listed.clear();
            for (BaseContentDTO c : hots(MessageMediaType.text, 0, 10)) {
                if (c.getChannel() != null && c.getChannel().getPicture() != null) {
                    listed.add(c);
                }
            }
            return listed.size() == 2;
        });
        assertEquals("T news", listed.get(0).getChannel().getTitle());
        // The server returns the uploaded bytes unchanged under the picture id the channel got.
        assertArrayEquals(picture, server.getUpload(listed.get(0).getChannel().getPicture()));
        // Sport's picture field holds the text "null", which the loop's non-null check lets
        // through, so it was counted among the two.
        assertEquals("null", listed.get(1).getChannel().getPicture());
    }

    @Test
    public void logContentUploadsThumbnailAndUpdatesUntilListed() throws Exception {
        signIn(1);
        TLRPC.PhotoSize size = new TLRPC.PhotoSize();
        size.location = location(9, 11);
        // The thumbnail's width and height come from this PhotoSize (32 × 24), as the later checks
        // show.
        size.w = 32;
        size.h = 24;
        TLRPC.Message message = new TLRPC.Message();
        message.media = new TLRPC.MessageMedia();
        message.media.photo = new TLRPC.Photo();
        message.media.photo.sizes.add(size);
        byte[] image = writeImage(FileLoader.getPathToAttach(size), 32, 24);
        BaseContentDTO photo = content("news", 11, "image", 50);
        photo.messageOwner = message;
        // A music item, given as an AudioDTO rather than a BaseContentDTO.
        AudioDTO song = new AudioDTO();
        song.setChannel(channel("news", "500"));
        song.setContentId(12);
        song.setType("music");

        api().logContent(content("news", 10, "document", 90), true); // never logged
        api().logContent(photo, true);
        api().logContent(song, true);
        api().logContent(content("news", 13, "text", 30), true);
        // Waits for one listed content of each logged type, since the logging and the upload
        // finish on their own threads.
        waitFor(() -> hots(MessageMediaType.image, 0, 10).size() == 1 && hots(MessageMediaType.music, 0, 10).size() == 1
                && hots(MessageMediaType.text, 0, 10).size() == 1);
        BaseContentDTO listed = hots(MessageMediaType.image, 0, 10).get(0);
        assertArrayEquals(image, server.getUpload(listed.getThumbnail()));
        assertEquals(32, listed.getThumbWidth());
        assertEquals(24, listed.getThumbHeight());
        // "body 13" is the body the content() helper builds from the id.
        assertEquals("body 13", hots(MessageMediaType.text, 0, 10).get(0).getBody());
        // The document-type content was not listed.
        assertTrue(hots(MessageMediaType.document, 0, 10).isEmpty());
    }

    @Test
    public void anUploadAckedWithoutAnIdIsNotSentAgain() throws Exception {
        signIn(1);
        // Counted from the server's handler threads, hence atomic.
        AtomicInteger uploads = new AtomicInteger();
        // Port 0 on the loopback address lets the system choose a free port.
        HttpServer acks = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        acks.createContext("/", x -> { // acknowledges each call, an upload with no id
            // The request body is read in full before the response is sent.
            x.getRequestBody().readAllBytes();
            boolean upload = x.getRequestURI().getPath().endsWith("/upload");
            if (upload) {
                uploads.incrementAndGet();
            }
            // errorCode 0 marks success. An upload answers with an empty entity and every other
            // call with true.
            byte[] body = ("{\"errorCode\": 0, \"entity\": " + (upload ? "{}}" : "true}")).getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        acks.start();
        // Every URL property now names the acknowledging server. The helper instance is cleared so
        // that the next api() call gives one made after the change.
        pointAt("http://localhost:" + acks.getAddress().getPort() + "/");
        api().clearInstance();
        TLRPC.PhotoSize size = new TLRPC.PhotoSize();
        size.location = location(9, 12);
        TLRPC.Message message = new TLRPC.Message();
        message.media = new TLRPC.MessageMedia();
        message.media.photo = new TLRPC.Photo();
        message.media.photo.sizes.add(size);
        writeImage(FileLoader.getPathToAttach(size), 8, 8);
        BaseContentDTO photo = content("news", 14, "image", 50);
        photo.messageOwner = message;
        api().logContent(photo, true);
        // After the first upload, settle leaves about half a second for any repeat to arrive
        // before the count is checked.
        waitFor(() -> uploads.get() > 0);
        settle();
        acks.stop(0);
        assertEquals(1, uploads.get());
    }

    @Test
    public void logChannelAdminRecordsTheAdmin() {
        signIn(1);
        // The admin is given as the signed-in user's telegram id, as text.
        api().logChannelAdmin(channel("news", "5005"), "" + TELEGRAM_ID);
        waitFor(() -> server.getChannelAdmins("news").contains("" + TELEGRAM_ID));
    }

    /**
     * Six text contents ranked by hits, 1 (100), 2 (80), 3 (60), 4 (50), 6 (45), 5 (40, in sport),
     * plus one image with 999 hits that only the image hots list.
     */
    private void seedHots() {
        String news = "{name: 'news', telegramId: '500', title: 'News'}";
        server.seed("{contents: [{channel: " + news + ", contentId: 1, type: 'text', hits: 100},"
                + "{channel: " + news + ", contentId: 2, type: 'text', hits: 80},"
                + "{channel: " + news + ", contentId: 3, type: 'text', hits: 60},"
                + "{channel: " + news + ", contentId: 4, type: 'text', hits: 50},"
                + "{channel: " + news + ", contentId: 6, type: 'text', hits: 45},"
                + "{channel: {name: 'sport', telegramId: '600'}, contentId: 5, type: 'text', hits: 40},"
                + "{channel: " + news + ", contentId: 9, type: 'image', hits: 999}]}");
    }

    @Test
    public void fetchHotsRanksOneTypeByHitsInPages() {
        seedHots();
        // Pages are cut by offset after ranking, so offset 3 gives 4, 6, 5, and the image's 999
        // hits never affect the text list.
        assertEquals(asList(1L, 2L, 3L), ids(hots(MessageMediaType.text, 0, 3)));
        assertEquals(asList(4L, 6L, 5L), ids(hots(MessageMediaType.text, 3, 3)));
        assertEquals(asList(9L), ids(hots(MessageMediaType.image, 0, 10)));
    }

    @Test
    public void theSameContentsFetchedTwiceCountOnceInASet() {
        seedHots();
        // The two fetches give separate objects, so the set holding 3 rather than 6 relies on
        // BaseContentDTO's equals and hashCode matching for the same content.
        Set<BaseContentDTO> seen = new HashSet<>(hots(MessageMediaType.text, 0, 3));
        seen.addAll(hots(MessageMediaType.text, 0, 3));
        assertEquals(3, seen.size());
    }

    @Test
    public void blockReportRemoveAndDailuteTakeEffectInHots() {
        signIn(1);
        seedHots();
        Events ev = new Events(contentBlocked, contentBlockFailed,
                contentDailuted, channelBlocked, channelBlockFailed);
        // Content 77 is not on the server, so blocking it fails.
        BaseContentDTO blocked = content("news", 1, "text", 100);
        BaseContentDTO dailuted = content("news", 2, "text", 80);
        BaseContentDTO unknown = content("news", 77, "text", 1);
        api().blockContent(blocked);
        api().blockContent(unknown);
        api().dailuteContent(dailuted);
        api().reportContent(3L, "news");
        api().removeContent(4L, "news");
        api().blockChannel("sport");
        api().blockChannel("nowhere");
        // Each await checks that the notification carries the very object passed in, or the
        // channel name.
        assertSame(blocked, ev.await(contentBlocked)[0]);
        assertSame(unknown, ev.await(contentBlockFailed)[0]);
        assertSame(dailuted, ev.await(contentDailuted)[0]);
        assertEquals("sport", ev.await(channelBlocked)[0]);
        // After dailuting, content 2's 80 hits rank as 40, below content 6's 45. Content 5's 40 is
        // gone with the sport channel, which leaves 6 and then 2.
        assertEquals("nowhere", ev.await(channelBlockFailed)[0]);
        // 2's rank halves below 6's; 1 is blocked for me, 3 reported, 4 removed, sport blocked.
        waitFor(() -> ids(hots(MessageMediaType.text, 0, 10)).equals(asList(6L, 2L)));
    }

    // ---- bookmarks ----

    private static void bookmarkRow(int messageId, int dialogId, String time) throws Exception {
        // Inserts the local row the app would make before bookmarking on the server. bookmark_id
        // is left unset.
        SQLitePreparedStatement row = MessagesStorage.getInstance().getDatabase()
                .executeFast("INSERT INTO bookmarked_messages(message_id, dialog_id, bookmark_time) VALUES(?, ?, ?)");
        row.bindInteger(1, messageId);
        row.bindInteger(2, dialogId);
        row.bindString(3, time);
        row.stepThis().dispose();
    }

    /**
     * Ordered by message_id so the rows compare in a fixed order.
     */
    private static final String BOOKMARKS = "SELECT message_id, dialog_id, bookmark_time, bookmark_id FROM bookmarked_messages ORDER BY message_id";

    /** Bookmarks the rows on the server one by one, as the app does, and waits for their server ids. */
    private void addBookmarks(final String... times) throws Exception {
        for (int i = 0; i < times.length; i++) {
            // Message ids run 7, 8, … in dialog -500.
            bookmarkRow(7 + i, -500, times[i]);
            api().addBookmark(-500, 7 + i, new MessageRef(times[i]));
            final int added = i + 1;
            // A row counts only once bookmark_id >= 0, meaning the server id has been written
            // back. Waiting after each add keeps the server ids in order 1, 2, ….
            waitFor(() -> rows("SELECT id FROM bookmarked_messages WHERE bookmark_id >= 0", 1).size() == added);
        }
    }

    @Test
    public void addBookmarkStoresTheServerId() throws Exception {
        signIn(1);
        addBookmarks(DAY1, DAY2);
        // Each row reads message_id, dialog_id, time and server id.
        assertEquals(asList("7,-500," + DAY1 + ",1", "8,-500," + DAY2 + ",2"), rows(BOOKMARKS, 4));
    }

    @Test
    public void listBookmarksRestoresTheRowsThenStops() throws Exception {
        signIn(1);
        addBookmarks(DAY1, DAY2);
        // The local rows are removed so that only listBookmarks can bring them back.
        MessagesStorage.getInstance().getDatabase().executeFast("DELETE FROM bookmarked_messages").stepThis().dispose();
        Events ev = new Events(bookmarkMessagesLoaded, bookmarkListFetchFailed);
        api().listBookmarks(0, 100);
        ev.await(bookmarkMessagesLoaded);
        ev.await(bookmarkListFetchFailed); // the next page is empty
        assertEquals(asList("7,-500," + DAY1 + ",1", "8,-500," + DAY2 + ",2"), rows(BOOKMARKS, 4));
    }

    @Test
    public void disableBookmarkDeletesTheRowForGood() throws Exception {
        signIn(1);
        addBookmarks(DAY1);
        // 1 is the server id the single bookmark got.
        api().disableBookmark(1);
        waitFor(() -> rows(BOOKMARKS, 4).isEmpty());
        Events ev = new Events(bookmarkMessagesLoaded);
        api().listBookmarks(0, 100);
        ev.await(bookmarkMessagesLoaded);
        // Listing again after the disable does not bring the row back.
        assertTrue(rows(BOOKMARKS, 4).isEmpty());
    }

    // ---- failing paths ----

    private static final int[] FAILURES = {userLocationUpdateFailed, nearbyPeopleResolveFailed,
            gapResolveDailyConsumptionFailed, gapRequestCouldNotBeSent,
            contentBlockFailed, channelBlockFailed, contentDailuteFaild,
            inviteUserTextLoaded, userDataUpdateFaild, bookmarkListFetchFailed};

    /** Each job that reports its outcome posts its failure (listBookmarks only when asked to). */
    private void assertEachJobPostsItsFailure(boolean listBookmarks) {
        // Registered before any job starts, so no failure notification is missed.
        Events ev = new Events(FAILURES);
        BaseContentDTO content = content("news", 1, "text", 1);
        api().locateUser(35.7, 51.4, true);
        api().fetchNearbyPeople();
        api().fetchDailyRadarConsumption("1");
        api().requestGap(1L, 2L);
        api().blockContent(content);
        api().blockChannel("news");
        api().dailuteContent(content);
        api().fetchInviteText();
        api().updateCurrentUser(null, null, true);
        if (listBookmarks) {
            api().listBookmarks(0, 100);
        }
        // Awaits each failure id, skipping the bookmark one when listBookmarks was not called.
        for (int id : FAILURES) {
            if (id != bookmarkListFetchFailed || listBookmarks) {
                ev.await(id);
            }
        }
        assertSame(content, ev.await(contentBlockFailed)[0]);
        assertSame(content, ev.await(contentDailuteFaild)[0]);
        assertEquals("news", ev.await(channelBlockFailed)[0]);
        // The failed invite fetch posts the default invite text as a one-element list.
        assertEquals(asList(InviteHelper.getDefaultInviteText()), ev.await(inviteUserTextLoaded)[0]);
    }

    @Test
    public void withoutCredentialsEachJobPostsItsFailure() {
        // Runs with no signIn: no server user id in the prefs and no current user.
        assertEachJobPostsItsFailure(true);
    }

    @Test
    public void rejectedCredentialsPostFailures() {
        // The server knows this telegram user under another id and phone.
        server.seed("{users: [{id: 9, telegramId: '" + TELEGRAM_ID + "', phone: '989129999999'}]}");
        // Prefs name server user 1 with PHONE, but the server knows this telegram id as user 9
        // with another phone. This case leaves out listBookmarks.
        prefs().edit().putLong("USER_DATA_USER_ID", 1).commit();
        setCurrentUser(PHONE);
        assertEachJobPostsItsFailure(false);
    }

    @Test
    public void serverDownPostsFailures() {
        signIn(1);
        // The URL still names the stopped server's port, so every call fails to connect.
        server.stop();
        assertEachJobPostsItsFailure(true);
    }
}
