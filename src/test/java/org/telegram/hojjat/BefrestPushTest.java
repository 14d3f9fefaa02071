/*
 * Checks BefrestManager's push connection and BefrestStaticPushReceiver's handling of each push
 * type. A push server tracks connections per server user id, and the API server from ApiTestBase
 * issues push auth. A channel is named by the signed-in user's server id; connect() signs in if
 * needed, connects with fresh auth and lets queued pushes arrive. Message and upgrade pushes
 * become notifications, read back through the shadow NotificationManager, while flirt and control
 * pushes become NotificationCenter events.
 */
package org.telegram.hojjat;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.messenger.NotificationCenter.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.telegram.hojjat.DTOS.FlirtStatus;
import org.telegram.hojjat.DTOS.push.FlirtDataDTO;
import org.telegram.hojjat.network.ApiTestBase;
import org.telegram.hojjat.network.OddgramService;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;

import rest.bef.BefrestFactory;
import standin.api.ApiServer;
import standin.push.PushServer;

/** BefrestManager's connections and BefrestStaticPushReceiver's push types, over the push stand-in. */
public class BefrestPushTest extends ApiTestBase {
    /**
     * The other party's phone in the flirt test.
     */
    private static final String OTHER_PHONE = "989120000002";
    /**
     * getInstance shares one push server across tests, so freshPushServer resets it before each
     * test.
     */
    private final PushServer push = PushServer.getInstance();

    @Before
    public void freshPushServer() {
        push.reset();
    }

    @After
    public void releaseDebug() {
        // DEBUG_VERSION is a static flag; resetting it keeps the beta topic out of later tests.
        BuildVars.DEBUG_VERSION = false;
    }

    @Test
    public void theStartConnectsTheUsersChannelAndItsPushesReachTheReceiver() {
        signIn(1);
        ((ApplicationLoader) app).onCreate(); // the start again, now that the server is up
        // No auth was kept: the receiver's onAuthorizeProblem fetched one, which reconnected.
        waitFor(() -> push.isConnected("1"));
        assertNotNull(server.getPushAuth("1"));
        // The topics are exactly "100" and the SDK level of the running platform.
        assertEquals(asList("100", "" + Build.VERSION.SDK_INT), asList(BefrestFactory.getInstance(app).getCurrentTopics()));

        // A push is a type t with data d; a message with a link gets a tap intent for that link.
        push.publish("1", "{t: 'message', d: {title: 'Hello', text: 'Rain tomorrow', link: 'tg://resolve?domain=news'}}");
        waitFor(() -> shown(875) != null);
        assertEquals("Hello", text(shown(875), Notification.EXTRA_TITLE));
        assertEquals("Rain tomorrow", text(shown(875), Notification.EXTRA_TEXT));
        // getSavedIntent reads the intent held inside the PendingIntent, so its data, package and
        // extras can be checked.
        Intent tap = shadowOf(shown(875).contentIntent).getSavedIntent();
        assertEquals("tg://resolve?domain=news", tap.getDataString());
        assertEquals(app.getPackageName(), tap.getPackage());
        assertTrue(tap.hasExtra("DO_NOT_BLOCK"));
    }

    @Test
    public void savingTheUserDataConnectsAndANewAuthReconnects() {
        // Creating the manager first, as at the start, lets it react to the user data saved below.
        BefrestManager.getInstance(app); // as at the start
        setCurrentUser(PHONE);
        server.seed("{users: [{id: 4, telegramId: '" + TELEGRAM_ID + "', phone: '" + PHONE + "'}]}");
        // The stray "old" topic is gone after the connect, so the topics are replaced rather than
        // added to.
        BefrestFactory.getInstance(app).addTopic("old");
        BuildVars.DEBUG_VERSION = true;
        UserDataHelper.getInstance(app).updateUserData(false);
        waitFor(() -> push.isConnected("4"));
        // rebuilt from scratch, with beta on a debug build
        assertEquals(asList("100", "" + Build.VERSION.SDK_INT, "beta"), asList(BefrestFactory.getInstance(app).getCurrentTopics()));

        // After the reset, the upgrade for channel 4 can arrive only once the manager reconnects
        // with the auth from fetchBefrestAuth, so its notification proves the reconnect.
        push.reset(); // the push server forgets the auth it issued
        push.publish("4", "{t: 'upgrade', d: {version: 100}}");
        api().fetchBefrestAuth(4, 1); // posts befrestAuthChanged with a new auth
        waitFor(() -> shown(874) != null);
        assertTrue(push.isConnected("4"));
    }

    @Test
    public void theServersFlirtPushesPostTheRequestAndItsUpdate() throws Exception {
        connect();
        server.seed("{users: [{id: 2, telegramId: '1002', phone: '" + OTHER_PHONE + "', firstname: 'Reza'}]}");
        Events ev = new Events(gapRequestReceived, gapRequestUpdated);
        OddgramService other = OddgramService.ServiceFactory.create(OddgramService.class);
        // tokenFor signs requests as server user 2, so letsGap from 2 to 1 reaches the current
        // user's channel as a push.
        String token = ApiServer.tokenFor(OTHER_PHONE, 2);

        long before = System.currentTimeMillis();
        other.letsGap(token, OTHER_PHONE, 2L, 1L).execute();
        FlirtDataDTO in = (FlirtDataDTO) ev.await(gapRequestReceived)[0];
        assertEquals(2L, (long) in.getFlirterId());
        assertEquals("Reza", in.getFlirterUser().getFirstname());
        assertFalse(in.isOut);
        assertTrue(in.time >= before); // counted from arrival
        assertEquals(60, in.getTimeLeft());

        // With BLOCK_RADAR_REQUESTS on, a second request posts nothing new; settle makes sure a
        // late post would still have been counted.
        prefs().edit().putBoolean("BLOCK_RADAR_REQUESTS", true).commit();
        other.letsGap(token, OTHER_PHONE, 2L, 1L).execute();
        settle();
        assertEquals(1, ev.all(gapRequestReceived).size());

        // This flirt goes from user 1 to 2, so the server returns its id; the other user's update
        // to it reaches user 1 as gapRequestUpdated.
        Long flirtId = other.letsGap(ApiServer.tokenFor(PHONE, 1), PHONE, 1L, 2L).execute().body().getEntity().getId();
        other.updateGap(token, OTHER_PHONE, flirtId, FlirtStatus.accepted).execute();
        FlirtDataDTO updated = (FlirtDataDTO) ev.await(gapRequestUpdated)[0];
        assertEquals(flirtId, updated.getFlirtId());
        assertEquals(FlirtStatus.accepted, updated.getStatus());
    }

    @Test
    public void messagesShowWithinTheBuildRangeAndRenderOnceByOrder() {
        connect();
        // Bounds are inclusive around the build's version of 100: maxv 99 and minv 101 hide these
        // two messages, while minv 100 with maxv 100 below is shown.
        push.publish("1", "{t: 'message', d: {title: 'Old', maxv: 99}}");
        push.publish("1", "{t: 'message', d: {title: 'New', minv: 101}}");
        settle();
        assertNull(shown(875));

        push.publish("1", "{t: 'message', d: {title: 'A', minv: 100, maxv: 100, order: 7, renderOnce: true}}");
        // B repeats A's order 7 with renderOnce, so only A appears.
        push.publish("1", "{t: 'message', d: {title: 'B', order: 7, renderOnce: true}}");
        settle();
        assertEquals("A", text(shown(875), Notification.EXTRA_TITLE));
        assertNull(shown(875).contentIntent); // no link, no tap action

        push.publish("1", "{t: 'message', d: {title: 'C', order: 8}}"); // not render-once: shown, and recorded
        // D shares order 8 with the recorded C and is render-once, so C's title stays.
        push.publish("1", "{t: 'message', d: {title: 'D', order: 8, renderOnce: true}}");
        settle();
        assertEquals("C", text(shown(875), Notification.EXTRA_TITLE));
        // A message without a title takes the app's name as its title.
        push.publish("1", "{t: 'message', d: {text: 'no title'}}");
        settle();
        assertEquals(app.getString(ir.teletalk.app.R.string.AppName), text(shown(875), Notification.EXTRA_TITLE));
    }

    @Test
    public void upgradesShowAtOrAboveTheBuildWithTheMarketPageWhenNoLink() {
        connect();
        // Version 99 is below the build, so nothing shows; version 100 equals it and is shown.
        push.publish("1", "{t: 'upgrade', d: {version: 99, link: 'https://example.org/old.apk'}}");
        settle();
        assertNull(shown(874));
        push.publish("1", "{t: 'upgrade', d: {version: 100}}");
        settle();
        // With no link, the tap opens the market details page for this package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(shown(874).contentIntent).getSavedIntent().getDataString());
        push.publish("1", "{t: 'upgrade', d: {version: 120, link: 'https://example.org/new.apk'}}");
        settle();
        assertEquals("https://example.org/new.apk", shadowOf(shown(874).contentIntent).getSavedIntent().getDataString());
        // Upgrades use their own notification id, so no message notification appears.
        assertNull(shown(875));
    }

    @Test
    public void aBadMessageIsDroppedAndTheRestOfTheBatchRuns() {
        signIn(1);
        server.seed("{features: {features: ['radar', 'ghost'], params: {}}}");
        AppFeatures.loadFeatures(app);
        Events ev = new Events(appFeaturesChanged);
        // published while away: delivered as one batch when the channel connects
        push.publish("1", "{not json");
        push.publish("1", "{t: 'message'}");
        push.publish("1", "{t: 'lets_flirt', d: 5}");
        push.publish("1", "{t: 'control', d: {command: 'reboot'}}");
        push.publish("1", "{t: 'control', d: {command: 'syncAppFeatures'}}");
        push.publish("1", "{t: 'unknown', d: {title: 'X'}}");
        push.publish("1", "{t: 'message', d: {title: 'Still here'}}");
        // connect() delivers the queued batch and settles, so the last message is already shown.
        // The unparsable text, the message without data, the flirt with a number for data, the
        // unknown command and the unknown type are dropped without stopping the batch.
        connect();
        assertEquals("Still here", text(shown(875), Notification.EXTRA_TITLE));
        assertEquals(7, ev.await(appFeaturesChanged)[0]); // radar, ghost in; trending out: refreshed once
        settle();
        // The only appFeaturesChanged comes from the single syncAppFeatures command.
        assertEquals(1, ev.all(appFeaturesChanged).size());
        assertTrue(AppFeatures.isRadarEnabled());
        assertFalse(AppFeatures.isGhostAllowed());
    }

    /** The current user (server id 1) signed in, its channel connected as after a fetched auth. */
    private void connect() {
        // Signs in only when no server id is held, so a test that already signed in keeps its
        // state.
        if (UserDataHelper.getInstance(app).getUserId() == null) {
            signIn(1);
        }
        // issueAuth hands out auth for channel "1" directly, skipping the fetch; the assertion
        // confirms the connection before settle lets the queued pushes arrive.
        BefrestManager.getInstance(app).connect(push.issueAuth("1"));
        assertTrue(push.isConnected("1"));
        settle();
    }

    /**
     * Returns the latest notification posted under id, or null if there is none.
     */
    private Notification shown(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Reads a text extra as a String, giving null when it is absent.
     */
    private static String text(Notification notification, String key) {
        CharSequence text = notification.extras.getCharSequence(key);
        return text == null ? null : text.toString();
    }
}
