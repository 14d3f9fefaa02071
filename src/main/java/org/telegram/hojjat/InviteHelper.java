package org.telegram.hojjat;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.telegram.hojjat.network.ApiHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;

/**
 * Requests locality checks for users and groups not yet invited, and records invited ids in
 * preferences.
 */
public class InviteHelper {
    private static InviteHelper instance;
    private Context context;

    public InviteHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InviteHelper getInstance(Context context) {
        InviteHelper localInstance = instance;
        if (localInstance == null) {
            synchronized (InviteHelper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = instance = new InviteHelper(context);
                }
            }
        }
        return localInstance;
    }

    public void sendUserInvite(TLRPC.User user) {
        final OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        // With the ribbon turned off, no checks are requested.
        if (prefs.getBoolean("SHOW_INVITE_RIBBON", true) == false)
            return;
        // Ids are stored as decimal strings. The current user and the two fixed ids are never
        // checked.
        if (prefs.getStringSet("INVITED_USERS", new HashSet<String>()).contains(user.id + "") == false
                && user.self == false && user.id != 777000 && user.id != 333000) {

            ApiHelper.getInstance(context).checkUserLocality(user);
        }
    }

    public void sendChatInvite(TLRPC.ChatFull chatFull) {
        final OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        if (prefs.getBoolean("SHOW_INVITE_RIBBON", true) == false)
            return;

        // A group is checked only when its participant list is present and it was not invited
        // before.
        if (!(chatFull == null
                || chatFull.participants == null
                || chatFull.participants.participants == null)
                && prefs.getStringSet("INVITED_GROUPS", new HashSet<String>()).contains(chatFull.id + "") == false
                ) {
            ApiHelper.getInstance(context).checkGroupLocality(chatFull);
        }
    }

    public void markUserInvited(TLRPC.User user) {
        final OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        Set<String> invitedStored = prefs.getStringSet("INVITED_USERS", new HashSet<String>());
        invitedStored.add(user.id + "");
        prefs.edit().putStringSet("INVITED_USERS", invitedStored).apply();


        // Invited users are also queued for logging, and inviteStoredUsers sends that queue.
        Set<String> toBeLoggedStored = prefs.getStringSet("TO_BE_LOGGED_INVITES", new HashSet<String>());
        toBeLoggedStored.add(user.id + "");
        prefs.edit().putStringSet("TO_BE_LOGGED_INVITES", toBeLoggedStored).apply();
        ApiHelper.getInstance(context).inviteStoredUsers();
    }

    public void markChatInvited(TLRPC.ChatFull chatFull) {
        final OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        Set<String> invitedStored = prefs.getStringSet("INVITED_GROUPS", new HashSet<String>());
        invitedStored.add(chatFull.id + "");
        prefs.edit().putStringSet("INVITED_GROUPS", invitedStored).apply();

        Set<String> toBeLoggedStored = prefs.getStringSet("TO_BE_LOGGED_INVITES", new HashSet<String>());
        TLRPC.User me = UserConfig.getCurrentUser();
        if (!(chatFull == null
                || chatFull.participants == null
                || chatFull.participants.participants == null)) {
            // Every member except the current user is queued, and null entries are skipped. If
            // there is no current user, all members are queued.
            for (TLRPC.ChatParticipant p : chatFull.participants.participants) {
                if (p != null) {
                    if (me == null || me.id != p.user_id)
                        toBeLoggedStored.add(p.user_id + "");
                }
            }
        }

        prefs.edit().putStringSet("TO_BE_LOGGED_INVITES", toBeLoggedStored).apply();
        ApiHelper.getInstance(context).inviteStoredUsers();
    }

    public void fetchInviteText() {
        ApiHelper.getInstance(context).fetchInviteText();
    }

    public List<String> getInviteTexts() {
        final OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        String inviteTextsJson = prefs.getString("INVITE_USER_TEXT", null);
        // Missing or unparseable JSON falls back to a single default text.
        if (inviteTextsJson != null) {
            try {
                return new Gson().fromJson(inviteTextsJson, new TypeToken<List<String>>() {
                }.getType());
            } catch (Exception e) {
            }
        }
        final List<String> result = new ArrayList<String>();
        result.add(getDefaultInviteText());
        return result;
    }

    public void setInviteTexts(List<String> texts) {
        final OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        prefs.edit().putString("INVITE_USER_TEXT", new Gson().toJson(texts)).apply();
    }

    public static String getDefaultInviteText() {
        return "\u0645\u0646 \u0627\u0632 \u062a\u0644\u0647\u200c\u062a\u0627\u06a9 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0645\u06cc\u06a9\u0646\u0645 \u0648 \u067e\u06cc\u0634\u0646\u0647\u0627\u062f \u0645\u06cc\u06a9\u0646\u0645 \u062a\u0648 \u0647\u0645 \u062a\u0644\u0647\u200c\u062a\u0627\u06a9 \u0631\u0648 \u0646\u0635\u0628 \u06a9\u0646\u06cc!\n" +
                "\u062a\u0644\u0647\u200c\u062a\u0627\u06a9 \u0631\u0648 \u0627\u0632\u06cc\u0646\u062c\u0627 \u062f\u0627\u0646\u0644\u0648\u062f \u06a9\u0646:\n" +
                "@example_app";
    }

    public String getForwardedHeader() {
        final OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        // A fetch is triggered on every call. The value returned is whatever is stored at call
        // time, with a built-in default when nothing is stored.
        ApiHelper.getInstance(context).fetchForwardHeader();
        String value = prefs.getString("FORWARDED_FROM_HOTS_HEADER", null);
        if (value == null) {
            value = "\u0627\u0631\u0633\u0627\u0644 \u0634\u062f\u0647 \u0627\u0632 \u062f\u0627\u063a\u200c\u062a\u0631\u06cc\u0646\u200c\u0647\u0627\u06cc \u062a\u0644\u0647\u200c\u062a\u0627\u06a9.\n(\u062a\u0644\u0647\u200c\u062a\u0627\u06a9\u06cc \u0634\u0648!  -> @example_app)\n\n";
        }
        return value;
    }
}
