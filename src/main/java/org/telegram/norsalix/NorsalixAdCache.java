/*
 * Keeps, in private SharedPreferences, one sponsored ad per public channel and one list-item ad
 * per list type, so repeated lookups reuse a stored ad instead of asking the Norsalix SDK each
 * time. Channel ads live in "CNA<id>" with their fetch time in "CNAT<id>", and list ads live in
 * "LIA_<type>" and "LIAT_<type>" plus a "LIA_<type>_clicked" flag. getChatAd and getListItemAd
 * read these keys first and call the shared Norsalix from NorsalixHolder only when nothing usable
 * is stored. Ads are turned to JSON with Gson both ways, and the static key builders label a chat,
 * user or message for the SDK's targeting data.
 */
package org.telegram.norsalix;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import io.norsalix.ListItemAd;
import io.norsalix.Norsalix;
import io.norsalix.URAd;

import java.util.ArrayList;
import java.util.List;

import org.telegram.hojjat.AppFeatures;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;

public class NorsalixAdCache {
    /**
     * Created once, inside the class lock in getInstance.
     */
    private static NorsalixAdCache instance;
    private final SharedPreferences prefs;
    private Context appContext;

    /**
     * Only the first call's context is used; contexts passed later are ignored.
     */
    public static NorsalixAdCache getInstance(Context context) {
        NorsalixAdCache localInstance = instance;
        if (localInstance == null) {
            synchronized (NorsalixAdCache.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new NorsalixAdCache(context);
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    private NorsalixAdCache(Context context) {
        // The application context is kept, not the caller's, so a process-wide singleton does not
        // hold an Activity.
        this.appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("NATIVE_AD_HELPER1", Context.MODE_PRIVATE);
    }

    public CachedChatAd[] getChatAd(TLRPC.Chat chat, TLRPC.ChatFull chatInfo) {
        // Returns no ad when the feature switch is off, the chat is not a public channel, the user
        // created or edits it, the user is not in it, or it is one of two fixed chat ids.
        if (!AppFeatures.hasAdvUrad() || !AndroidUtilities.isPublicChannel(chat) || chat.creator || chat.editor || ChatObject.isNotInChat(chat) || chat.id == 1000170429L || chat.id == 1003315160L)
            return new CachedChatAd[0];

        // AppFeatures values are taken as seconds and turned into milliseconds, with 600 and 3600
        // passed in the calls.
        int duration = AppFeatures.advUradDuration(600) * 1000;
        int cooldown = AppFeatures.advUradCooldown(3600) * 1000;

        long time = System.currentTimeMillis();
        // A chat never fetched reads 0, so time minus 0 is far past the cooldown and the first
        // call goes straight to a fetch.
        long fetchTime = prefs.getLong("CNAT" + chat.id, 0);

        // Check if we have cached ad
        if (time - fetchTime < duration) {
            // With duration 600 s and cooldown 3600 s and a fetch at t=0: at 300 s the stored ad
            // comes back, at 1800 s nothing comes back, and at 4000 s a new fetch runs.
            String adJson = prefs.getString("CNA" + chat.id, null);
            if (adJson != null)
                return new CachedChatAd[]{new Gson().fromJson(adJson, CachedChatAd.class)};
        } else if (time - fetchTime > cooldown) {
            // Update cache
            prefs.edit().putLong("CNAT" + chat.id, time).apply();
            // The fetch time is written and the old ad dropped before the request, so an empty
            // reply still starts a new cooldown and leaves no stale ad.
            prefs.edit().remove("CNA" + chat.id).apply();

            Norsalix norsalix = NorsalixHolder.getNorsalix(appContext);
            URAd.Options options = new URAd.Options();
            options.setTchId(chat.id);
            options.setTchMembers(chatInfo.participants_count);
            options.setTchData(getDialogAdKey(chat, null, null));
            options.setAcceptableVisuals(URAd.Options.VisualTypes.NO_VISUAL, URAd.Options.VisualTypes.IMAGE);
            URAd ad = norsalix.getURAd(options);
            if (ad != null) {
                // The SDK is told the ad was rendered as soon as it is fetched, before any view
                // shows it.
                norsalix.onURAdRendered(ad.getSecretKey());

                CachedChatAd cachedAd = new CachedChatAd();
                cachedAd.ad = ad;
                cachedAd.visual = pickImageVisual(ad);
                cachedAd.time = time;

                // Only the fetch path writes the ad; the read path above never refreshes CNAT, so
                // one ad lasts a single duration window.
                prefs.edit().putString("CNA" + chat.id, new Gson().toJson(cachedAd)).apply();

                return new CachedChatAd[]{cachedAd};
            }
        }

        // Reached inside the window with no stored ad, between duration and cooldown, or when the
        // SDK returns null.
        return new CachedChatAd[0];
    }

    /**
     * The stored ad is tried first; noLoad=true makes this a cache-only lookup that returns null
     * instead of calling the SDK.
     */
    public CachedListItemAd getListItemAd(int type, boolean noLoad) {
        String typeKey = type + "";
        CachedListItemAd adHolder = loadListItemAd(typeKey);
        if (adHolder == null && !noLoad) {
            Norsalix norsalix = NorsalixHolder.getNorsalix(appContext);
            ListItemAd ad = norsalix.getListItemAd(getListTypeName(type));
            if (ad != null) {
                norsalix.onListItemAdRendered(ad.getSecretKey());

                // The clicked flag is not written here because loadListItemAd has already removed
                // it when it returned null.
                prefs.edit().putString("LIA_" + typeKey, new Gson().toJson(ad)).putLong("LIAT_" + typeKey, System.currentTimeMillis()).apply();
                adHolder = new CachedListItemAd(ad, System.currentTimeMillis(), false);
            } else
                adHolder = null;
        }
        return adHolder;
    }

    public void markListItemClicked(int type) {
        // The flag lasts until the stored ad expires, when loadListItemAd removes it with the ad.
        prefs.edit().putBoolean("LIA_" + type + "_clicked", true).apply();
    }

    public boolean isListItemClicked(int type) {
        return prefs.getBoolean("LIA_" + type + "_clicked", false);
    }

    public static String getMessageAdKey(MessageObject message) {
        int fromId = 0;
        // A negative from_id becomes positive (from_id -42 gives "divartch:42"), a channel post
        // uses its channel id, and any other message gives "divartch:0".
        if (message.messageOwner.from_id < 0)
            fromId = -message.messageOwner.from_id;
        else if (message.messageOwner.post)
            fromId = message.messageOwner.to_id.channel_id;

        return "divartch:" + fromId;
    }

    /**
     * The prefix encodes the dialog kind; chat wins over user, ec only splits tue from tu, and
     * null comes back when chat and user are both null.
     */
    public static String getDialogAdKey(TLRPC.Chat chat, TLRPC.User user, TLRPC.EncryptedChat ec) {
        if (chat != null) {
            if (ChatObject.isChannel(chat)) {
                if (AndroidUtilities.isPublicChannel(chat))
                    return "tch:" + chat.id;
                else if (chat.megagroup)
                    return "tmg:" + chat.id;
                else
                    return "tpch:" + chat.id;
            } else {
                return "tgr:" + chat.id;
            }
        } else if (user != null) {
            if (user.bot) {
                return "tbot:" + user.id;
            } else {
                if (ec != null)
                    return "tue:" + user.id;
                else
                    return "tu:" + user.id;
            }
        }

        return null;
    }

    /**
     * Types 0 and 913 both give tl-all and types 2 and 4 both give tl-groups; any unlisted type
     * gives null.
     */
    private String getListTypeName(int type) {
        if (type == 0)
            return "tl-all";
        else if (type == 1)
            return "tl-server";
        else if (type == 2)
            return "tl-groups";
        else if (type == 3)
            return "tl-users";
        else if (type == 4)
            return "tl-groups";
        else if (type == 5)
            return "tl-channels";
        else if (type == 6)
            return "tl-bots";
        else if (type == 7)
            return "tl-megaGroups";
        else if (type == 8)
            return "tl-favs";
        else if (type == 9)
            return "tl-groupsAll";
        else if (type == 913)
            return "tl-all";
        return null;
    }


    /**
     * Returns the stored ad while it is fresh and carries its stored clicked flag; otherwise
     * clears all three keys for that type and returns null.
     */
    private CachedListItemAd loadListItemAd(String type) {
        long fetchTime = prefs.getLong("LIAT_" + type, 0);
        String adJson = prefs.getString("LIA_" + type, null);
        boolean clicked = prefs.getBoolean("LIA_" + type + "_clicked", false);

        if (adJson != null) {
            ListItemAd ad = new Gson().fromJson(adJson, ListItemAd.class);
            // The ad's own duration is compared with elapsed milliseconds, so a duration of 60000
            // stays fresh for one minute after the fetch.
            if (System.currentTimeMillis() - fetchTime < ad.getDuration().intValue())
                return new CachedListItemAd(ad, fetchTime, clicked);
        }

        prefs.edit()
                .remove("LIAT_" + type)
                .remove("LIA_" + type)
                .remove("LIA_" + type + "_clicked")
                .apply();

        return null;
    }

    /**
     * Keeps only JPEG and PNG visuals and picks one at random, giving null when none match or the
     * list is null.
     */
    private URAd.Visual pickImageVisual(URAd ad) {
        List<URAd.Visual> visuals = new ArrayList<>();

        if (ad.getVisuals() != null) {
            for (URAd.Visual v : ad.getVisuals())
                if ("image/jpeg".equals(v.getMimeType()) || "image/png".equals(v.getMimeType()))
                    visuals.add(v);
        }

        return pickRandom(visuals);
    }


    /**
     * Math.random() is in [0,1), so the index stays between 0 and size-1: size 3 and random 0.7
     * give index 2.
     */
    private <T> T pickRandom(List<T> list) {
        if (list != null && list.size() > 0)
            return list.get((int) (list.size() * Math.random()));
        return null;
    }

    public static class CachedChatAd {
        public URAd ad;
        public URAd.Visual visual;
        public long time;
    }

    /**
     * Extends TL_dialog, so an ad holder is typed as a dialog; time is the fetch time in
     * milliseconds.
     */
    public static class CachedListItemAd extends TLRPC.TL_dialog {
        public ListItemAd ad;
        public long time;
        public boolean clicked;

        CachedListItemAd(ListItemAd ad, long time, boolean clicked) {
            this.ad = ad;
            this.time = time;
            this.clicked = clicked;
        }
    }
}
