// Stand-in for the messenger core: its controller of users, chats and dialogs in memory, and of
// the font size and ghost mode settings (read from mainconfig when it is made).
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class MessagesController {
    public static final int UPDATE_MASK_AVATAR = 2;

    private static volatile MessagesController Instance = null;

    private final Context context;
    private final ConcurrentHashMap<Integer, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, TLRPC.User> usersByUsernames = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, TLRPC.EncryptedChat> encryptedChats = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Long, TLRPC.TL_dialog> dialogs_dict = new ConcurrentHashMap<>();
    public int fontSize;
    public boolean ghostModeEnabled;

    /**
     * One controller per application context, so a new application (a new test) gets a fresh one.
     */
    public static MessagesController getInstance() {
        MessagesController localInstance = Instance;
        if (localInstance == null || localInstance.context != ApplicationLoader.applicationContext) {
            synchronized (MessagesController.class) {
                localInstance = Instance;
                if (localInstance == null || localInstance.context != ApplicationLoader.applicationContext) {
                    Instance = localInstance = new MessagesController(ApplicationLoader.applicationContext);
                }
            }
        }
        return localInstance;
    }

    private MessagesController(Context context) {
        this.context = context;
        SharedPreferences preferences = context.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
        fontSize = preferences.getInt("fons_size", 16);
        ghostModeEnabled = preferences.getBoolean("ghostModeEnabled", false);
    }

    /**
     * The fromCache argument is ignored in this stub, so every user given here replaces the one
     * held under its id; in the messenger's own controller, fromCache decides whether a user from
     * the cache may replace one already held.
     */
    public void putUser(TLRPC.User user, boolean fromCache) {
        if (user == null) {
            return;
        }
        users.put(user.id, user);
        if (user.username != null && user.username.length() > 0) {
            usersByUsernames.put(user.username.toLowerCase(), user);
        }
    }

    public void putUsers(ArrayList<TLRPC.User> users, boolean fromCache) {
        if (users == null) {
            return;
        }
        for (TLRPC.User user : users) {
            putUser(user, fromCache);
        }
    }

    public void putChat(TLRPC.Chat chat, boolean fromCache) {
        if (chat == null) {
            return;
        }
        chats.put(chat.id, chat);
    }

    public void putChats(ArrayList<TLRPC.Chat> chats, boolean fromCache) {
        if (chats == null) {
            return;
        }
        for (TLRPC.Chat chat : chats) {
            putChat(chat, fromCache);
        }
    }

    public void putEncryptedChat(TLRPC.EncryptedChat encryptedChat, boolean fromCache) {
        if (encryptedChat == null) {
            return;
        }
        encryptedChats.put(encryptedChat.id, encryptedChat);
    }

    public TLRPC.User getUser(Integer id) {
        return users.get(id);
    }

    /**
     * The user with that username (any case), or null.
     */
    public TLRPC.User getUser(String username) {
        if (username == null || username.length() == 0) {
            return null;
        }
        return usersByUsernames.get(username.toLowerCase());
    }

    public TLRPC.Chat getChat(Integer id) {
        return chats.get(id);
    }

    public TLRPC.EncryptedChat getEncryptedChat(Integer id) {
        return encryptedChats.get(id);
    }

    /**
     * A dialog is muted when its "notify2_<dialog id>" setting in Notifications is 2.
     */
    public boolean isDialogMuted(long dialog_id) {
        SharedPreferences preferences = context.getSharedPreferences("Notifications", Context.MODE_PRIVATE);
        return preferences.getInt("notify2_" + dialog_id, 0) == 2;
    }
}
