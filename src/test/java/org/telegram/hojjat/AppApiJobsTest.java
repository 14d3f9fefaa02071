/*
 * Drives AppFeatures, UserDataHelper and InviteHelper against the API server from ApiTestBase.
 * Each test seeds server data as relaxed JSON and calls a fetch or send. It then waits on
 * NotificationCenter events through Events, or polls preferences with waitFor. Finally it asserts
 * on the stored preferences and on what the server recorded. Because signIn, setCurrentUser and
 * the seeding all change shared state that the helpers read at call time, each test sets that
 * state up before calling a helper.
 */
package org.telegram.hojjat;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.NotificationCenter.*;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.telegram.hojjat.network.ApiTestBase;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;

/** AppFeatures', UserDataHelper's and InviteHelper's jobs against the replacement API server. */
public class AppApiJobsTest extends ApiTestBase {
    /**
     * A second phone, different from the base PHONE, that the change-number test moves the user
     * to.
     */
    private static final String NEW_PHONE = "989120000002";

    @Test
    public void fetchAppFeaturesPostsTheChangedBitsAndKeepsTheSpec() {
        AppFeatures.loadFeatures(app);
        Events ev = new Events(appFeaturesChanged);
        api().fetchAppFeatures(); // the server has no spec yet: nothing changes
        // settle lets queued work finish, so the empty check below means no event was posted, not
        // that one is still pending.
        settle();
        assertTrue(ev.all(appFeaturesChanged).isEmpty());

        // The assertions below read 'trending.video' as trending limited to the video type. The
        // param is seeded as the string '30' and comes back from advUradCooldown as the number 30.
        server.seed("{features: {features: ['trending', 'trending.video', 'ghost'], params: {'adv.urad.cooldown': '30'}}}");
        api().fetchAppFeatures();
        // trending and radar as before (no 1); gif, text and image dropped (2); ghost added (4)
        assertEquals(6, ev.await(appFeaturesChanged)[0]);
        AppFeatures.loadFeatures(app); // as at the next start
        assertFalse(AppFeatures.isGhostAllowed());
        assertEquals(asList(MessageMediaType.video), AppFeatures.getTrendingTypes());
        // 5 is the value passed in, but the stored 'adv.urad.cooldown' parameter of 30 is what
        // returns.
        assertEquals(30, AppFeatures.advUradCooldown(5));
    }

    @Test
    public void avatarUpdateUploadsThePhotoAndSavesTheUser() throws Exception {
        // The photo fields give the signed-in user an avatar, with a small and a big file written
        // at their attach paths.
        TLRPC.User me = signIn(1);
        me.photo = new TLRPC.UserProfilePhoto();
        me.photo.photo_id = 77;
        me.photo.photo_small = location(3, 1);
        me.photo.photo_big = location(3, 2);
        writeImage(FileLoader.getPathToAttach(me.photo.photo_small), 16, 12);
        // Only the big file's bytes are kept, because the upload is expected to be the big one,
        // matching BIG_AVATAR below.
        byte[] big = writeImage(FileLoader.getPathToAttach(me.photo.photo_big), 32, 24);

        // UserDataHelper's upload is started by this event, not by a direct call, so the test
        // waits on the preference the upload writes.
        NotificationCenter.getInstance().postNotificationName(updateInterfaces, MessagesController.UPDATE_MASK_AVATAR);
        waitFor(() -> prefs().getString("USER_DATA_PROFILE_TELETALK_ID", null) != null);
        String picture = prefs().getString("USER_DATA_PROFILE_TELETALK_ID", null);
        // The saved id is the server's key for the upload, so the uploaded bytes can be fetched
        // back and compared byte for byte.
        assertArrayEquals(big, server.getUpload(picture));
        JsonObject stored = server.getUser(1);
        assertEquals(picture, stored.get("picture").getAsString());
        assertEquals("Sara", stored.get("firstname").getAsString());
        UserDataHelper helper = UserDataHelper.getInstance(app);
        assertEquals(1L, (long) helper.getUserId());
        assertEquals(UserDataHelper.AvatarType.BIG_AVATAR.ordinal(), prefs().getInt("USER_DATA_UPLOADED_AVATAR_TYPE", -1));
        assertEquals(77L, prefs().getLong("USER_DATA_PROFILE_PHOTO_ID", 0));
        assertFalse(helper.isUserDataChanged());
        // A fixed expected string for server id 1 and this phone; the next two tests expect
        // different strings for id 2 and for the new phone.
        assertEquals("cU9UZzVNVEl3TURBd01EQXhNUQ", helper.getUserHash());
    }

    @Test
    public void firstSyncRegistersTheUserAndStoresItsId() {
        // The seeded user already holds id 1 with another telegramId and phone, so registering the
        // current user must give it id 2.
        server.seed("{users: [{id: 1, telegramId: '2002', phone: '989120000009'}]}");
        setCurrentUser(PHONE);
        Events ev = new Events(userDataUpdated);
        UserDataHelper helper = UserDataHelper.getInstance(app);
        helper.updateUserData(true);
        ev.await(userDataUpdated);
        assertEquals(2L, (long) helper.getUserId());
        JsonObject stored = server.getUser(2);
        assertEquals("" + TELEGRAM_ID, stored.get("telegramId").getAsString());
        assertEquals(PHONE, stored.get("phone").getAsString());
        // No avatar was set up, so the stored user has no picture field.
        assertFalse(stored.has("picture"));
        assertEquals("cU9UZzVNVEl3TURBd01EQXhNZw", helper.getUserHash());
    }

    @Test
    public void changeNumberMovesTheUserToTheNewPhone() {
        signIn(1);
        Events ev = new Events(userNumberChanged, userLocationUpdated);
        api().locateUser(35.7, 51.4, true); // the helper now holds the old credentials
        ev.await(userLocationUpdated);
        UserDataHelper helper = UserDataHelper.getInstance(app);
        // The pending change is marked first. setCurrentUser then switches to the new phone before
        // sendUserNumberChange runs, so the credentials after the change belong to NEW_PHONE.
        helper.setNeedChangeUserNumber(true);
        setCurrentUser(NEW_PHONE);
        helper.sendUserNumberChange(NEW_PHONE, true);
        ev.await(userNumberChanged);
        assertEquals(NEW_PHONE, server.getUser(1).get("phone").getAsString());
        assertFalse(helper.needChangeUserNumber());
        assertEquals("cU9UZzVNVEl3TURBd01EQXlNUQ", helper.getUserHash());
        // The second location call succeeds only with the switched credentials; all counts both
        // userLocationUpdated events, the first from before the change.
        api().locateUser(35.8, 51.5, true); // accepted with the new credentials
        waitFor(() -> ev.all(userLocationUpdated).size() == 2);
    }

    @Test
    public void messagesByKeyAreStoredAndPosted() {
        signIn(1);
        // Each message key lands in one preference: 'fwd-hdr' in FORWARDED_FROM_HOTS_HEADER,
        // 'rbn-hdr' in INVITE_RIBBON_TEXT, 'msg-flirt-start' in START_FLIRT_MSG and
        // 'msg-flirt-confirm' in ACCEPT_FLIRT_MSG.
        server.seed("{messages: {'fwd-hdr': 'From hots', 'rbn-hdr': 'Invite friends', 'msg-flirt-start': 'Hi!',"
                + "'msg-flirt-confirm': 'Sure'}, settings: {othergrams: 'org.a,org.b'}}");
        Events ev = new Events(otherGramsLoaded);
        InviteHelper invites = InviteHelper.getInstance(app);
        assertNotEquals("From hots", invites.getForwardedHeader()); // the built-in one until stored
        api().fetchInviteRibbonText();
        api().fetchFlirtStartMessage();
        api().fetchFlirtConfirmMessage();
        api().fetchOtherGrams();
        // The comma-separated othergrams setting arrives as a list in its written order.
        assertEquals(asList("org.a", "org.b"), ev.await(otherGramsLoaded)[0]);
        // The four fetches post no shared event, so the test polls until every key has been
        // written.
        waitFor(() -> prefs().getString("FORWARDED_FROM_HOTS_HEADER", null) != null && prefs().getString("INVITE_RIBBON_TEXT", null) != null
                && prefs().getString("START_FLIRT_MSG", null) != null && prefs().getString("ACCEPT_FLIRT_MSG", null) != null);
        assertEquals("From hots", invites.getForwardedHeader());
        assertEquals("Invite friends", prefs().getString("INVITE_RIBBON_TEXT", null));
        assertEquals("Hi!", prefs().getString("START_FLIRT_MSG", null));
        assertEquals("Sure", prefs().getString("ACCEPT_FLIRT_MSG", null));
    }

    /**
     * Builds a user whose phone is "98" followed by the id; user(3003), for example, has phone
     * "983003".
     */
    private static TLRPC.User user(int id) {
        TLRPC.User user = new TLRPC.User();
        user.id = id;
        user.phone = "98" + id;
        return user;
    }

    /**
     * Builds a group with one participant per member id, in order; group(666) starts with an empty
     * list, which the test below replaces with null.
     */
    private static TLRPC.ChatFull group(int id, int... members) {
        TLRPC.ChatFull chat = new TLRPC.ChatFull();
        chat.id = id;
        chat.participants = new TLRPC.ChatParticipants();
        for (int member : members) {
            TLRPC.ChatParticipant p = new TLRPC.ChatParticipant();
            p.user_id = member;
            chat.participants.participants.add(p);
        }
        return chat;
    }

    @Test
    public void invitesAreSuggestedOnlyForUnknownUsersAndGroups() {
        signIn(1);
        // The server knows telegramId 2002 and group 444, so invite checks treat both as known.
        server.seed("{users: [{id: 2, telegramId: '2002', phone: '2'}], groups: [{telegramId: '444'}]}");
        // 4004 is put in the invited set beforehand, so it counts as already invited.
        prefs().edit().putStringSet("INVITED_USERS", new HashSet<>(asList("4004"))).commit();
        Events ev = new Events(shouldInviteUser, shouldInviteGroup);
        InviteHelper invites = InviteHelper.getInstance(app);
        // known, already invited, the two service ids, and the user themself: none is asked about
        for (int id : new int[]{2002, 4004, 777000, 333000}) {
            invites.sendUserInvite(user(id));
        }
        TLRPC.User self = user(3007);
        self.self = true;
        invites.sendUserInvite(self);
        TLRPC.ChatFull noMembers = group(666);
        noMembers.participants = null;
        invites.sendChatInvite(noMembers);
        // Group 444 is known to the server, and its only member, 2002, is known as well.
        invites.sendChatInvite(group(444, 2002));
        TLRPC.User stranger = user(3003);
        TLRPC.ChatFull strangers = group(555, 3005);
        invites.sendUserInvite(stranger);
        invites.sendChatInvite(strangers);
        // assertSame shows that the event carries the very user object that was passed in.
        assertSame(stranger, ev.await(shouldInviteUser)[0]);
        assertSame(strangers, ev.await(shouldInviteGroup)[0]);
        // With SHOW_INVITE_RIBBON off, even the stranger gets no post, so each event count stays
        // at one.
        prefs().edit().putBoolean("SHOW_INVITE_RIBBON", false).commit();
        invites.sendUserInvite(stranger); // the ribbon is off
        settle();
        assertEquals(1, ev.all(shouldInviteUser).size());
        assertEquals(1, ev.all(shouldInviteGroup).size());
    }

    /**
     * Collects the telegramIds of the invites the server logged, checking on the way that every
     * invite names server user 1 as the inviter.
     */
    private Set<String> invited() {
        Set<String> ids = new HashSet<>();
        for (JsonObject invite : server.getInvites()) {
            assertEquals(1, invite.get("inviterId").getAsInt());
            ids.add(invite.get("telegramId").getAsString());
        }
        return ids;
    }

    @Test
    public void markInvitedSendsTheQueuedInvites() {
        signIn(1);
        InviteHelper invites = InviteHelper.getInstance(app);
        invites.markUserInvited(user(3003));
        // The wait needs both the server count and an empty TO_BE_LOGGED_INVITES, so it ends only
        // when the queued invites have been sent and then removed from the queue.
        waitFor(() -> invited().size() == 1 && prefs().getStringSet("TO_BE_LOGGED_INVITES", null).isEmpty());
        // The current user's own TELEGRAM_ID is among the members but gets no invite, so the group
        // adds 3005 and 3006, making 3 in all.
        invites.markChatInvited(group(555, TELEGRAM_ID, 3005, 3006));
        waitFor(() -> invited().size() == 3 && prefs().getStringSet("TO_BE_LOGGED_INVITES", null).isEmpty());
        assertEquals(new HashSet<>(asList("3003", "3005", "3006")), invited());
        assertTrue(prefs().getStringSet("INVITED_USERS", null).contains("3003"));
        // A group invite also records the group id, 555, in INVITED_GROUPS.
        assertTrue(prefs().getStringSet("INVITED_GROUPS", null).contains("555"));
    }

    @Test
    public void fetchInviteTextPostsTheServerTextElseTheCachedOne() {
        signIn(1);
        Events ev = new Events(inviteUserTextLoaded);
        InviteHelper invites = InviteHelper.getInstance(app);
        invites.fetchInviteText(); // the server has no text yet
        // With no server text, the default text is posted as a one-item list.
        assertEquals(asList(InviteHelper.getDefaultInviteText()), ev.await(inviteUserTextLoaded)[0]);
        server.seed("{messages: {'msg-invite': 'Join me'}}");
        // Clearing the recorded events makes the next await see only the new post, not the earlier
        // default one.
        ev.got.clear();
        invites.fetchInviteText();
        assertEquals(asList("Join me"), ev.await(inviteUserTextLoaded)[0]);
        assertEquals(asList("Join me"), invites.getInviteTexts());
    }
}
