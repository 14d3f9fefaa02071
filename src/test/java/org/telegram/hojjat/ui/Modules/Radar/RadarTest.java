/*
 * Runs the radar feature end to end, with the server, the push connection, the local database and
 * LaunchActivity's UI in play. Setup resets the push server and the presenter singleton and
 * empties the radar_flirts and teletalk_users tables. It then seeds four users on the server, the
 * radar feature and the message texts, grants location and GPS, reruns ApplicationLoader.onCreate,
 * waits until user 1 is connected to push with radar enabled, and starts LaunchActivity. Tests
 * drive this user through helpers that find views by text and tap them, drive the other users
 * through otherSide with their own tokens, and read results back from the server and from
 * radar_flirts.
 */
package org.telegram.hojjat.ui.Modules.Radar;

import org.telegram.run.AppRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.hojjat.AppFeatures;
import org.telegram.hojjat.LocationService;
import org.telegram.hojjat.UserDataHelper;
import org.telegram.hojjat.DTOS.FlirtStatus;
import org.telegram.hojjat.DTOS.UserDTO;
import org.telegram.hojjat.DTOS.push.FlirtDataDTO;
import org.telegram.hojjat.network.ApiTestBase;
import org.telegram.hojjat.network.OddgramService;
import org.telegram.hojjat.ui.Cells.RadarUserCell;
import org.telegram.hojjat.ui.Components.RadiusAnimatedCard;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

import standin.api.ApiServer;
import standin.push.PushServer;

/**
 * The radar from the start: LaunchActivity's home opens the screen, the presenter talks to the
 * replacement server, and answers come back through the push stand-in.
 */
public class RadarTest extends ApiTestBase {
    /**
     * These phone numbers both seed the users and produce their tokens through ApiServer.tokenFor.
     */
    private static final String REZA_PHONE = "989120000002", MINA_PHONE = "989120000003";

    private ActivityController<LaunchActivity> controller;
    private LaunchActivity activity;

    @Before
    public void theStartWithNearbyUsers() throws Exception {
        PushServer.getInstance().reset();
        // The presenter is held in a static field; nulling it makes the next start build a new
        // one, so no state carries over from an earlier test.
        Field instance = RadarPresenterImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        sql("DELETE FROM radar_flirts");
        sql("DELETE FROM teletalk_users");
        shadowOf(Looper.getMainLooper()).idle(); // what the first start's presenter loaded goes nowhere
        // Reza and Mina are placed near each other, while Nazanin's coordinates are far from both;
        // Sara, id 1, is the user of this app.
        server.seed("{users: ["
                + "{id: 1, telegramId: '1001', phone: '" + PHONE + "', username: 'sara', firstname: 'Sara'},"
                + "{id: 2, telegramId: '1002', phone: '" + REZA_PHONE + "', username: 'reza', firstname: 'Reza', lastname: 'Karimi', picture: 'reza', latitude: 35.71, longitude: 51.41},"
                + "{id: 3, telegramId: '1003', phone: '" + MINA_PHONE + "', username: 'mina', firstname: 'Mina', lastname: 'Rahimi', latitude: 35.72, longitude: 51.39},"
                + "{id: 4, telegramId: '1004', phone: '989120000004', username: 'nazanin', firstname: 'Nazanin', latitude: 32.65, longitude: 51.67}],"
                + "features: {features: ['radar'], params: {}},"
                + "messages: {'msg-flirt-start': 'Hi, I found you on radar', 'msg-flirt-confirm': 'Hi, lets talk'}}");
        // The stored user id 1 ties the app to Sara on the server.
        prefs().edit().putLong("USER_DATA_USER_ID", 1).commit();
        setCurrentUser(PHONE);
        // Gives the messenger side users 1002 and 1003 with the usernames reza and mina, which
        // chats and links need.
        for (int id = 1002; id <= 1003; id++) {
            TLRPC.User user = new TLRPC.User();
            user.id = id;
            user.username = id == 1002 ? "reza" : "mina";
            ConnectionsManager.getInstance().cloud().putUser(user);
        }
        // Location permission and GPS start on; the tests that need them off change them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((ApplicationLoader) app).onCreate(); // the start again, now that the server is up
        // Later pushes and the Radar entry depend on both, so the activity starts only once both
        // hold.
        waitFor(() -> PushServer.getInstance().isConnected("1") && AppFeatures.isRadarEnabled());
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closeActivity() {
        // Passing null clears the network override, and unblocking requests keeps a later test
        // from starting with requests blocked.
        ConnectionsManager.setNetworkOnline(null);
        RadarPresenterImpl.setBlockRadarRequests(app, false);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding
    public void aSearchShowsTheNearbyUsersAndTheirAcceptComesBackAsTheAcceptedCard() throws Exception {
        giveFix(35.70, 51.40);
        server.seed("{files: {reza: '" + picture(0x3366cc) + "'}}");
        // The Radar entry is reached from LaunchActivity's home.
        tap("Radar");
        assertTrue(shown("Radar shows you to people nearby and them to you. Your name and photo are shown, never your exact place."));
        // The search stays disabled until the terms are accepted.
        assertFalse(find("Search nearby people").isEnabled());
        tap("I accept the terms");
        tap("Search nearby people");
        waitFor(() -> shown("Reza Karimi"));
        // nearest first, the one in another city left out; the location went to the server first
        assertEquals("[Reza Karimi, Mina Rahimi]", cardNames().toString());
        // The fix was sent to the server as the user's location before the search ran.
        assertEquals(35.70, server.getUser(1).get("latitude").getAsDouble(), 1e-6);
        // The seed gives no limit, and the footer counts against 5.
        assertTrue(shown("0 of 5 daily requests used"));
        waitForPicture(cards().get(0), 0x3366cc); // Reza's, from the server

        tap("Send chat request");
        waitFor(() -> shown("Request sent"));
        assertEquals("pending", server.getFlirtStatus(1));
        // The server's status changes first, then the local row follows.
        waitFor(() -> status(1) == FlirtStatus.pending);
        assertTrue(shown("1 of 5 daily requests used"));

        // Reza accepts through the server, which pushes flirt_updated to this user
        int sent = SendMessagesHelper.getInstance().getSentMessages().size();
        // Reza's token marks flirt 1 as accepted, as his app would.
        assertTrue(otherSide().updateGap(ApiServer.tokenFor(REZA_PHONE, 2), REZA_PHONE, 1L, FlirtStatus.accepted).execute().body().getErrorCode() == 0);
        waitFor(() -> shown("Request accepted"));
        waitFor(() -> status(1) == FlirtStatus.accepted);
        // The first message sent after the accept is the opening text, addressed to Reza's
        // messenger id.
        TLRPC.Message start = SendMessagesHelper.getInstance().getSentMessages().get(sent);
        assertEquals(1002, start.to_id.user_id);
        assertEquals("Hi, I found you on radar", start.message);

        tap("Start messaging");
        // Start messaging shows the link built from Reza's username.
        assertTrue(shown("https://telegram.me/reza"));
    }

    @Test
    public void aCardBoundToAnotherUserMidRevealShowsThatUsersPhotoAndCaption() {
        // A plain activity hosts the cell, so it can be attached and animated without
        // LaunchActivity.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        RadarUserCell cell = new RadarUserCell(host, null);
        host.setContentView(cell);
        cell.setUser(new Gson().fromJson("{id: 2, firstname: 'Reza'}", UserDTO.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Child 1 of the card holds the photo and the caption; child 0 holds the round avatar.
        ViewGroup card = (ViewGroup) cell.getChildAt(0), photoAndCaption = (ViewGroup) card.getChildAt(1);
        RadiusAnimatedCard photo = (RadiusAnimatedCard) photoAndCaption.getChildAt(0);
        // Starts the sending animation that shrinks the photo and fades the caption.
        cell.setStateToSendingRequest(true);
        // until the photo shrinks onto the avatar (its second step) while the caption fades
        for (int i = 0; i < 1000 && photo.getScaleX() > 0.9f; i++) {
            // Runs queued tasks one at a time, at most 1000, until the photo's scale falls to 0.9
            // or below.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Rebinding in the middle of the animation must restore full scale, zero radius and an
        // opaque caption for the new user, with the avatar hidden.
        cell.setUser(new Gson().fromJson("{id: 3, firstname: 'Mina'}", UserDTO.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals(1f, photo.getScaleX(), 0f);
        assertEquals(0f, photo.getRadius(), 0f);
        assertEquals(1f, photoAndCaption.getChildAt(1).getAlpha(), 0f);
        assertEquals(View.INVISIBLE, ((ViewGroup) card.getChildAt(0)).getChildAt(0).getVisibility()); // the round avatar
    }

    @Test
    public void anIncomingRequestShowsInTheDialogAndItsAcceptReachesServerDatabaseAndChat() throws Exception {
        // Reza's app asks to start a flirt with user 1; the push opens the pending-invites dialog.
        assertEquals(0, otherSide().letsGap(ApiServer.tokenFor(REZA_PHONE, 2), REZA_PHONE, 2L, 1L).execute().body().getErrorCode());
        waitFor(() -> dialog() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the buttons get their text
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Reza Karimi"));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("1 request"));
        // The incoming request is stored locally as pending.
        assertEquals(FlirtStatus.pending, status(1));

        // a second request updates the one dialog
        assertEquals(0, otherSide().letsGap(ApiServer.tokenFor(MINA_PHONE, 3), MINA_PHONE, 3L, 1L).execute().body().getErrorCode());
        waitFor(() -> texts(dialog().getWindow().getDecorView()).contains("2 requests"));
        // Mina's request updates the existing dialog rather than opening a second one.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof RadarPendingInvitesDialog).count());

        int sent = SendMessagesHelper.getInstance().getSentMessages().size();
        clickIn(dialog(), "Accept");
        // Accept changes both the server's record and the local row.
        waitFor(() -> "accepted".equals(server.getFlirtStatus(1)) && status(1) == FlirtStatus.accepted);
        waitFor(() -> SendMessagesHelper.getInstance().getSentMessages().size() > sent);
        // Accepting also sends the opening message to Reza's chat.
        assertEquals(1002, SendMessagesHelper.getInstance().getSentMessages().get(sent).to_id.user_id);

        // the accepted card's button opens the chat
        clickIn(dialog(), "Start messaging");
        assertTrue(shown("https://telegram.me/reza"));
    }

    @Test
    public void nextOnAnExpiredCardLeadsToAPendingOneThatCanBeAccepted() throws Exception {
        List<FlirtDataDTO> invites = new ArrayList<>();
        // One expired and one pending invite, both stamped now, so the pending one's 60-second ttl
        // has not run out.
        for (String flirt : new String[]{"{flirtId: 5, status: 'expired', ttl: 60}", "{flirtId: 6, status: 'pending', ttl: 60}"}) {
            FlirtDataDTO invite = new Gson().fromJson(flirt, FlirtDataDTO.class);
            invite.time = System.currentTimeMillis();
            invite.setFlirterUser(new Gson().fromJson("{id: 2, username: 'reza', firstname: 'Reza', lastname: 'Karimi'}", UserDTO.class));
            invites.add(invite);
        }
        // Posting straight to NotificationCenter opens the dialog without any server round trip.
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateGapRequestsDialog, invites);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Accept is disabled while the expired card is shown.
        assertFalse(AppRun.find(dialog().getWindow().getDecorView(), "Accept").isEnabled());
        clickIn(dialog(), "Next");
        assertTrue(AppRun.find(dialog().getWindow().getDecorView(), "Accept").isEnabled());
        clickIn(dialog(), "Accept");
        // The dialog changes the status on the posted object itself.
        assertEquals(FlirtStatus.accepted, invites.get(1).getStatus());
        assertNotNull(AppRun.find(dialog().getWindow().getDecorView(), "Start messaging"));
    }

    @Test
    public void whilePausedTheRequestsAreNotifiedAndBlockingStopsFurtherOnes() throws Exception {
        assertEquals(0, otherSide().letsGap(ApiServer.tokenFor(REZA_PHONE, 2), REZA_PHONE, 2L, 1L).execute().body().getErrorCode());
        waitFor(() -> dialog() != null);
        // No notification is raised while the activity is in the foreground.
        assertNull(notification(4501));
        // going to the background turns the shown requests into a notification
        controller.pause();
        assertEquals("You have 1 new chat request", notification(4501).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, otherSide().letsGap(ApiServer.tokenFor(MINA_PHONE, 3), MINA_PHONE, 3L, 1L).execute().body().getErrorCode());
        waitFor(() -> notification(4501).extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("You have 2 new chat requests"));

        // With blocking on, Nazanin's request produces no local row, and the notification keeps
        // its count of two.
        RadarPresenterImpl.setBlockRadarRequests(app, true);
        assertEquals(0, otherSide().letsGap(ApiServer.tokenFor("989120000004", 4), "989120000004", 4L, 1L).execute().body().getErrorCode());
        settle();
        assertNull(status(3));
        assertEquals("You have 2 new chat requests", notification(4501).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // back in the app, the dialog shows what came while away
        controller.resume();
        waitFor(() -> texts(dialog().getWindow().getDecorView()).contains("2 requests"));
    }

    @Test
    public void skippingTheLastCardLetsTheUserSearchAgainAlsoOnReopening() throws Exception {
        giveFix(35.70, 51.40);
        // The fix is given before the search so the search has a location.
        searchFromTheRadarScreen();
        waitFor(() -> cards().size() == 2);
        tap("Skip");
        // Skipping both cards enables the search again.
        tap("Skip");
        assertTrue(find("Search nearby people").isEnabled());
        activity.onBackPressed();
        tap("Radar");
        // The terms are not asked again on reopening.
        assertFalse(shown("I accept the terms"));
        giveFix(35.70, 51.40);
        tap("Search nearby people");
        waitFor(() -> cards().size() == 2);
    }

    @Test
    public void withoutPermissionUsernameOrGpsTheSearchAsksForItInstead() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap("Radar");
        // With the permission denied, Radar first explains, and OK then requests the permission.
        clickIn(alert("Radar needs your location to find people nearby."), "OK");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With GPS off, the search shows the GPS alert instead of searching.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tap("I accept the terms");
        tap("Search nearby people");
        assertNotNull(alert("Turn on location (GPS) to search nearby people."));
        // Without a username, the search asks for one and stays on the same screen.
        org.telegram.messenger.UserConfig.getCurrentUser().username = null;
        tap("Search nearby people");
        assertNotNull(alert("Choose a username in your settings first, so that people nearby can reach you."));
        assertTrue(shown("Search nearby people"));
    }

    /** The shown alert with that message. */
    private static Dialog alert(String message) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing and holds the message among its visible
        // texts.
        assertTrue(latest != null && latest.isShowing() && texts(latest.getWindow().getDecorView()).contains(message));
        return latest;
    }

    @Test
    public void theCountdownFollowsTheServerClockAndEndsInNoResponse() throws Exception {
        // Flirts now live 4 seconds.
        server.seed("{flirtTtl: 4}");
        giveFix(35.70, 51.40);
        searchFromTheRadarScreen();
        waitFor(() -> !cards().isEmpty());
        tap("Send chat request");
        waitFor(() -> shown("Request sent"));
        // the main thread stalls for two ticks: the card shows the time the flirt really has left
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        // After 2.5 of 4 seconds, about 1.5 seconds remain, so the timer shows 2 or less even
        // though the stalled ticks never ran.
        assertTrue(cardTimer() <= 2);
        waitFor(() -> shown("No response"));
        waitFor(() -> status(1) == FlirtStatus.expired);
        // After expiry, sending is disabled while Skip still works.
        assertFalse(find("Send chat request").isEnabled());
        assertTrue(find("Skip").isEnabled());
    }

    @Test
    public void theFooterCountsTheQuotaAndShakesWhenItIsUsedUp() throws Exception {
        // A daily limit of 1 is used up by the first request.
        server.seed("{radarDailyLimit: 1}");
        giveFix(35.70, 51.40);
        searchFromTheRadarScreen();
        waitFor(() -> !cards().isEmpty());
        TextView footer = (TextView) find("0 of 1 daily requests used");
        assertEquals(app.getResources().getColor(ir.teletalk.app.R.color.darkGray), footer.getCurrentTextColor());
        tap("Send chat request");
        waitFor(() -> shown("You have used all of today's requests"));
        // The footer turns from dark gray to red once the quota is used up.
        assertEquals(app.getResources().getColor(ir.teletalk.app.R.color.red), footer.getCurrentTextColor());

        tap("Skip");
        find("Send chat request").performClick();
        // With no requests left, clicking shakes the footer and sends nothing: the server has no
        // flirt 2 and no sending state is shown.
        assertNotNull(footer.getAnimation()); // the footer shakes
        settle();
        assertNull(server.getFlirtStatus(2));
        assertFalse(shown("Sending request…"));
    }

    @Test
    public void startRestoresTheWaitingCardAndTheRecentPendingRequests() throws Exception {
        // Flirt 7 started 10 seconds ago with a 60-second ttl, so after the restart its card shows
        // 50 seconds or a little less.
        long now = System.currentTimeMillis();
        sql("INSERT INTO teletalk_users (id, username, firstname, lastname) VALUES (2, 'reza', 'Reza', 'Karimi')");
        sql("INSERT INTO teletalk_users (id, username, firstname, lastname) VALUES (3, 'mina', 'Mina', 'Rahimi')");
        sql("INSERT INTO radar_flirts VALUES (7, 2, 1, 0, 60, " + (now - 10000) + ", 1)"); // out, pending
        sql("INSERT INTO radar_flirts VALUES (8, 1, 3, 0, 60, " + now + ", 0)"); // in, pending
        sql("INSERT INTO radar_flirts VALUES (9, 1, 2, 0, 60, " + (now - 7200000) + ", 0)"); // in, too old
        // a restart: a new presenter and a new activity
        controller.pause().stop().destroy();
        Field instance = RadarPresenterImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ((ApplicationLoader) app).onCreate();
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> dialog() != null);
        List<String> dialogTexts = texts(dialog().getWindow().getDecorView());
        assertTrue(dialogTexts.contains("Mina Rahimi"));
        // Only Mina's fresh request is restored; the two-hour-old one is left out.
        assertTrue(dialogTexts.contains("1 request"));
        dialog().dismiss();

        tap("Radar");
        assertEquals("[Reza Karimi]", cardNames().toString());
        assertTrue(shown("Request sent"));
        int left = cardTimer();
        assertTrue("" + left, left >= 48 && left <= 50);
    }

    @Test
    public void withNoFixIn40SecondsTheSearchUsesAPlaceOfItsOwn() throws Exception {
        // Taken before the search so that the 40-second mark is measured from here.
        long start = SystemClock.uptimeMillis();
        searchFromTheRadarScreen();
        assertTrue(shown("Searching nearby…"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View dots = ((ViewGroup) find("Searching nearby…").getParent()).getChildAt(0);
        // The growing dots show that the searching animation runs.
        assertTrue(((ViewGroup) dots).getChildAt(1).getWidth() > 0); // the dots grow
        // their frames moved the clock on; from now on it moves only as the test says
        ShadowChoreographer.setPaused(true);
        // the user is synced, then the map waits for a fix that does not come
        waitFor(() -> !UserDataHelper.getInstance(app).isUserDataChanged());
        // Moves the clock to 39 seconds after the search started; the server must still have no
        // location for user 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 39000 - SystemClock.uptimeMillis()));
        settle();
        assertFalse(server.getUser(1).has("latitude"));
        // Two more seconds pass the 40-second mark, and the search then sends a location of its
        // own to the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> server.getUser(1).has("latitude"));
        double lat = server.getUser(1).get("latitude").getAsDouble();
        assertTrue("" + lat, lat > 29 && lat < 39);
    }

    @Test
    public void locationServiceReportsOneFixOnlyWithAUserPermissionAndNetwork() throws Exception {
        boolean startedByTheApp = false;
        // Drains every service started since the app started and notes whether LocationService was
        // among them.
        for (android.content.Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            startedByTheApp |= started.getComponent().getClassName().equals(LocationService.class.getName());
        }
        assertTrue(startedByTheApp);
        giveFix(35.75, 51.42);
        prefs().edit().remove("USER_DATA_USER_ID").commit();
        // Without a stored user id the service stops itself.
        assertTrue(runLocationService().isStoppedBySelf());
        prefs().edit().putLong("USER_DATA_USER_ID", 1).commit();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without permission the service also stops itself.
        assertTrue(runLocationService().isStoppedBySelf());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectionsManager.setNetworkOnline(false);
        // With the network reported offline it stops too, and none of the three runs sends a
        // location.
        assertTrue(runLocationService().isStoppedBySelf());
        settle();
        assertFalse(server.getUser(1).has("latitude"));

        ConnectionsManager.setNetworkOnline(null);
        org.robolectric.shadows.ShadowService service = runLocationService();
        waitFor(() -> server.getUser(1).has("latitude"));
        assertEquals(35.75, server.getUser(1).get("latitude").getAsDouble(), 1e-6);
        // With all three present, the service sends the fix and then stops itself.
        assertTrue(service.isStoppedBySelf());
    }

    // ---- helpers ----

    private void searchFromTheRadarScreen() {
        tap("Radar");
        tap("I accept the terms");
        tap("Search nearby people");
    }

    private org.robolectric.shadows.ShadowService runLocationService() {
        // Creates the service and sends one start command, then idles so its posted work runs.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(service.get());
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private void giveFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix through the shadow location manager, stamped with the current time.
        shadowOf(locationManager()).simulateLocation(fix);
    }

    /** The server as the other users' apps call it. */
    private static OddgramService otherSide() {
        // A fresh client for the server API; the callers pass other users' tokens to act as them.
        return OddgramService.ServiceFactory.create(OddgramService.class);
    }

    private static void sql(String sql) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Statements run on the storage queue, the thread the messenger uses for its database.
        MessagesStorage.getInstance().getStorageQueue().postRunnable(() -> {
            try {
                SQLitePreparedStatement st = MessagesStorage.getInstance().getDatabase().executeFast(sql);
                st.step();
                st.dispose();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // Releases the latch whether the statement succeeded or threw, so the wait ends
                // either way.
                done.countDown();
            }
        });
        // Waits up to 5 seconds for the statement to run.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** The status stored in radar_flirts for the flirt, or null without a row. */
    private static FlirtStatus status(long flirtId) {
        List<String> found = rows("SELECT status FROM radar_flirts WHERE flirt_id = " + flirtId, 1);
        // The stored integer is the enum's ordinal, so a stored 0 is FlirtStatus's first constant.
        return found.isEmpty() ? null : FlirtStatus.values()[Integer.parseInt(found.get(0))];
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static Dialog dialog() {
        // Returns the first shown RadarPendingInvitesDialog that is still showing, or null if none
        // is.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof RadarPendingInvitesDialog && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    private void tap(String label) {
        View view = find(label);
        assertNotNull(label, view);
        // Climbs from the text's view to the nearest clickable ancestor, because a label inside a
        // button layout may not take clicks itself.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idling lets the click's posted work happen before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickIn(Dialog dialog, String label) {
        View view = AppRun.find(dialog.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        view.performClick();
        // the buttons change their text at the end of a short animation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private View find(String text) {
        return AppRun.find(activity.getWindow().getDecorView(), text);
    }

    private boolean shown(String text) {
        return find(text) != null;
    }


    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is invisible or gone hides its whole subtree, so only text the user could
        // see is collected.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    private List<RadarUserCell> cards() {
        List<RadarUserCell> cards = new ArrayList<>();
        collectCards(activity.getWindow().getDecorView(), cards);
        return cards;
    }

    private static void collectCards(View view, List<RadarUserCell> cards) {
        // Collection stops at a cell and does not look inside it.
        if (view instanceof RadarUserCell) {
            cards.add((RadarUserCell) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCards(((ViewGroup) view).getChildAt(i), cards);
            }
        }
    }

    private List<String> cardNames() {
        List<String> names = new ArrayList<>();
        for (RadarUserCell cell : cards()) {
            // Names are joined as first name, a space and the last name.
            names.add(cell.getUser().getFirstname() + " " + cell.getUser().getLastname());
        }
        return names;
    }

    /** The seconds the first card's timer shows. */
    private int cardTimer() {
        for (String text : texts(cards().get(0))) {
            // The timer is the first text made only of digits.
            if (text.matches("\\d+")) {
                return Integer.parseInt(text);
            }
        }
        throw new AssertionError("no timer on " + texts(cards().get(0)));
    }
}
