// Stand-in for the messenger core: its connection to the messenger's servers. sendRequest answers
// contacts.resolveUsername, channels.getMessages and messages.getMessages from an in-memory cloud
// of users, chats, messages and files that runs and tests seed through cloud().
package org.telegram.tgnet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.FileLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionsManager {
    public static final int ConnectionStateConnecting = 1;
    public static final int ConnectionStateWaitingForNetwork = 2;
    public static final int ConnectionStateConnected = 3;

    private static volatile ConnectionsManager Instance = null;
    private static volatile Boolean networkOnline = null;

    private final Cloud cloud = new Cloud();
    private final DispatchQueue networkQueue = new DispatchQueue("networkQueue");
    private final AtomicInteger lastRequestToken = new AtomicInteger();
    private volatile int connectionState = 0;

    public static ConnectionsManager getInstance() {
        ConnectionsManager localInstance = Instance;
        if (localInstance == null) {
            synchronized (ConnectionsManager.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new ConnectionsManager();
                }
            }
        }
        return localInstance;
    }

    public Cloud cloud() {
        return cloud;
    }

    /**
     * What setNetworkOnline gave, or else whether the device has a connected network.
     */
    public static boolean isNetworkOnline() {
        Boolean online = networkOnline;
        if (online != null) {
            return online;
        }
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * true or false fixes the answer of isNetworkOnline; null hands it back to the device.
     */
    public static void setNetworkOnline(Boolean online) {
        networkOnline = online;
    }

    /**
     * What setConnectionState gave, or else connected while the network is online and waiting for
     * network otherwise.
     */
    public int getConnectionState() {
        int state = connectionState;
        if (state != 0) {
            return state;
        }
        // No connection is ever made, so Connecting is reported only when set, whereas the
        // messenger's client reports Connecting while it reaches its servers.
        return isNetworkOnline() ? ConnectionStateConnected : ConnectionStateWaitingForNetwork;
    }

    /**
     * 0 makes the state follow the network again.
     */
    public void setConnectionState(int state) {
        connectionState = state;
    }

    /**
     * Answers on the network thread: with the cloud's response, or with a TL_error when the
     * cloud can't answer or the network is offline. Returns the request's token.
     */
    public int sendRequest(final TLObject request, final RequestDelegate delegate) {
        final int token = lastRequestToken.incrementAndGet();
        networkQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                TLObject response;
                // An offline request fails at once here with a -1000 error, whereas the
                // messenger's client keeps the request waiting until the connection comes back.
                if (!isNetworkOnline()) {
                    response = new TLRPC.TL_error(-1000, "NETWORK_OFFLINE");
                } else {
                    response = cloud.answer(request);
                }
                if (delegate == null) {
                    return;
                }
                try {
                    if (response instanceof TLRPC.TL_error) {
                        delegate.run(null, (TLRPC.TL_error) response);
                    } else {
                        delegate.run(response, null);
                    }
                } catch (Exception e) {
                    Log.e("ConnectionsManager", "request delegate failed", e);
                }
            }
        });
        return token;
    }

    /**
     * The messenger's servers, in memory. What is put in is copied, and every answer is a fresh
     * copy, so neither side sees the other's later changes.
     */
    public static class Cloud {
        private final HashMap<Integer, TLRPC.User> users = new HashMap<>();
        private final HashMap<Integer, TLRPC.Chat> chats = new HashMap<>();
        private final HashMap<Long, TLRPC.Message> messages = new HashMap<>();
        private final HashMap<String, byte[]> files = new HashMap<>();

        public synchronized void putUser(TLRPC.User user) {
            users.put(user.id, copy(user));
        }

        public synchronized void putChat(TLRPC.Chat chat) {
            chats.put(chat.id, copy(chat));
        }

        /**
         * A channel message (to_id.channel_id set) is kept under its channel; any other message
         * under its id.
         */
        public synchronized void putMessage(TLRPC.Message message) {
            messages.put(key(message), copy(message));
        }

        public synchronized void deleteMessage(int channelId, int messageId) {
            messages.remove(key(channelId, messageId));
        }

        /**
         * The bytes of a file (a Document, PhotoSize or FileLocation) that FileLoader loads.
         */
        public synchronized void putFile(TLObject location, byte[] data) {
            files.put(FileLoader.getAttachFileName(location), data.clone());
        }

        public synchronized byte[] getFile(String fileName) {
            byte[] data = files.get(fileName);
            return data != null ? data.clone() : null;
        }

        /**
         * The chat with this public username, or null.
         */
        public synchronized TLRPC.Chat findChat(String username) {
            for (TLRPC.Chat chat : chats.values()) {
                if (username.equalsIgnoreCase(chat.username)) {
                    return copy(chat);
                }
            }
            return null;
        }

        public synchronized void clear() {
            users.clear();
            chats.clear();
            messages.clear();
            files.clear();
        }

        synchronized TLObject answer(TLObject request) {
            if (request instanceof TLRPC.TL_contacts_resolveUsername) {
                return resolveUsername(((TLRPC.TL_contacts_resolveUsername) request).username);
            } else if (request instanceof TLRPC.TL_channels_getMessages) {
                TLRPC.TL_channels_getMessages req = (TLRPC.TL_channels_getMessages) request;
                TLRPC.Chat channel = req.channel != null ? chats.get(req.channel.channel_id) : null;
                if (!(channel instanceof TLRPC.TL_channel) || channel.access_hash != req.channel.access_hash) {
                    return new TLRPC.TL_error(400, "CHANNEL_INVALID");
                }
                return getMessages(channel.id, req.id);
            } else if (request instanceof TLRPC.TL_messages_getMessages) {
                return getMessages(0, ((TLRPC.TL_messages_getMessages) request).id);
            }
            // Any request type other than these three gets METHOD_INVALID here, whereas the
            // messenger's servers serve many more methods.
            return new TLRPC.TL_error(400, "METHOD_INVALID");
        }

        private TLObject resolveUsername(String username) {
            if (username != null) {
                TLRPC.TL_contacts_resolvedPeer res = new TLRPC.TL_contacts_resolvedPeer();
                for (TLRPC.User user : users.values()) {
                    if (username.equalsIgnoreCase(user.username)) {
                        res.peer = new TLRPC.Peer();
                        res.peer.user_id = user.id;
                        res.users.add(copy(user));
                        return res;
                    }
                }
                for (TLRPC.Chat chat : chats.values()) {
                    if (username.equalsIgnoreCase(chat.username)) {
                        res.peer = new TLRPC.Peer();
                        if (chat instanceof TLRPC.TL_channel) {
                            res.peer.channel_id = chat.id;
                        } else {
                            res.peer.chat_id = chat.id;
                        }
                        res.chats.add(copy(chat));
                        return res;
                    }
                }
            }
            return new TLRPC.TL_error(400, "USERNAME_NOT_OCCUPIED");
        }

        private TLObject getMessages(int channelId, ArrayList<Integer> ids) {
            TLRPC.messages_Messages res = new TLRPC.messages_Messages();
            ArrayList<Integer> userIds = new ArrayList<>();
            ArrayList<Integer> chatIds = new ArrayList<>();
            if (channelId != 0) {
                chatIds.add(channelId);
            }
            for (Integer id : ids) {
                TLRPC.Message message = messages.get(key(channelId, id));
                if (message == null) {
                    TLRPC.Message empty = new TLRPC.TL_messageEmpty();
                    empty.id = id;
                    if (channelId != 0) {
                        empty.to_id = new TLRPC.Peer();
                        empty.to_id.channel_id = channelId;
                    }
                    res.messages.add(empty);
                    continue;
                }
                res.messages.add(copy(message));
                if (message.from_id > 0 && !userIds.contains(message.from_id)) {
                    userIds.add(message.from_id);
                }
                if (message.to_id != null) {
                    if (message.to_id.user_id != 0 && !userIds.contains(message.to_id.user_id)) {
                        userIds.add(message.to_id.user_id);
                    }
                    if (message.to_id.chat_id != 0 && !chatIds.contains(message.to_id.chat_id)) {
                        chatIds.add(message.to_id.chat_id);
                    }
                }
            }
            for (Integer id : userIds) {
                if (users.containsKey(id)) {
                    res.users.add(copy(users.get(id)));
                }
            }
            for (Integer id : chatIds) {
                if (chats.containsKey(id)) {
                    res.chats.add(copy(chats.get(id)));
                }
            }
            return res;
        }

        private static long key(TLRPC.Message message) {
            return key(message.to_id != null ? message.to_id.channel_id : 0, message.id);
        }

        private static long key(int channelId, int messageId) {
            return ((long) channelId << 32) | (messageId & 0xffffffffL);
        }

        private static TLRPC.User copy(TLRPC.User user) {
            NativeByteBuffer buffer = new NativeByteBuffer(256);
            user.serializeToStream(buffer);
            NativeByteBuffer data = new NativeByteBuffer(buffer.toByteArray());
            return TLRPC.User.TLdeserialize(data, data.readInt32(true), true);
        }

        private static TLRPC.Chat copy(TLRPC.Chat chat) {
            NativeByteBuffer buffer = new NativeByteBuffer(256);
            chat.serializeToStream(buffer);
            NativeByteBuffer data = new NativeByteBuffer(buffer.toByteArray());
            return TLRPC.Chat.TLdeserialize(data, data.readInt32(true), true);
        }

        private static TLRPC.Message copy(TLRPC.Message message) {
            NativeByteBuffer buffer = new NativeByteBuffer(256);
            message.serializeToStream(buffer);
            NativeByteBuffer data = new NativeByteBuffer(buffer.toByteArray());
            return TLRPC.Message.TLdeserialize(data, data.readInt32(true), true);
        }
    }
}
