/*
 * Resolves a trend's channel and message to Telegram objects and reports the results through
 * NotificationCenter instead of return values. Each lookup tries the in-memory MessagesController
 * first, then the on-disk MessagesStorage, and only then the network, posting a NoNetwork failure
 * when offline. Chat resolution posts chatResolved or chatResolveFailed with a channel id. Message
 * resolution posts messageResolved or messageResolveFailed with the DTO, after storing the found
 * message in its messageOwner field. Network replies are written to storage before any
 * notification is posted, and the notifications on the network paths are posted on the UI thread.
 */
package org.telegram.hojjat.ui.Modules.Trends;

import android.util.Log;

import ir.teletalk.app.R;

import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.telegram.SQLite.SQLiteCursor;
import org.telegram.SQLite.SQLiteException;
import org.telegram.hojjat.DTOS.BaseContentDTO;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.NativeByteBuffer;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class TrendsHelper {

    /**
     * Local hits notify synchronously on the calling thread; only the username lookup answers
     * later. The name is used only as the username sent in that lookup.
     */
    public static void resolveChat(final int channelId, String name) {
        if (isChatCached(channelId)) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.chatResolved, channelId);
            return;
        }
        // Found on disk but not in memory, so it is put into the controller first and later
        // getChat calls hit the cache.
        TLRPC.Chat chat = loadChatFromStorage(channelId);
        if (chat != null) {
            MessagesController.getInstance().putChat(chat, true);
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.chatResolved, channelId);
            return;
        }
        if (ConnectionsManager.isNetworkOnline()) {
            resolveUsername(name);
        } else {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.chatResolveFailed, channelId, LocaleController.getString("NoNetwork", R.string.NoNetwork));
        }
    }

    private static boolean isChatCached(final int channelId) {
        return MessagesController.getInstance().getChat(channelId) != null;
    }

    /**
     * Blocks the caller until the storage queue has run the read. The one-element array carries
     * the result out of the inner class, and the semaphore starts with 0 permits so acquire waits
     * for the single release.
     */
    private static TLRPC.Chat loadChatFromStorage(final int channelId) {
        final Semaphore semaphore = new Semaphore(0);
        final TLRPC.Chat[] chat = new TLRPC.Chat[1];
        MessagesStorage.getInstance().getStorageQueue().postRunnable(new Runnable() {
            @Override
            public void run() {
                chat[0] = MessagesStorage.getInstance().getChat(channelId);
                semaphore.release();
            }
        });
        try {
            // If the wait is interrupted, the error is logged and chat[0] may still be null, which
            // callers treat as not found.
            semaphore.acquire();
        } catch (Exception e) {
            FileLog.e("tmessages", e);
        }
        return chat[0];
    }

    private static TLRPC.Message loadMessageFromDb(final long trendMsgId, long channelId) {
        // channel messages are stored with the channel id in the upper 32 bits of mid
        final long messageId = (channelId << 32) | trendMsgId;
        return queryMessageById(messageId);
    }

    /**
     * Returns null when no row matches, when the data column is null, or when the query throws an
     * SQLiteException, which is swallowed.
     */
    private static TLRPC.Message queryMessageById(long id) {
        TLRPC.Message result = null;
        try {
            SQLiteCursor cursor = MessagesStorage.getInstance().getDatabase().queryFinalized(String.format(Locale.US, "SELECT data, mid, date FROM messages WHERE mid = %d", id));
            if (cursor.next()) {
                NativeByteBuffer nativeByteBuffer = cursor.byteBufferValue(0);
                if (nativeByteBuffer != null) {
                    // The blob is deserialized from its leading constructor id, and then id and
                    // date are overwritten from the row's own columns.
                    result = TLRPC.Message.TLdeserialize(nativeByteBuffer, nativeByteBuffer.readInt32(false), false);
                    nativeByteBuffer.reuse();
                    result.id = cursor.intValue(1);
                    result.date = cursor.intValue(2);
                }
            }
            cursor.dispose();
        } catch (SQLiteException e) {
        }
        return result;
    }

    /**
     * Every chat in the reply is announced with its own id, which may differ from the channel id
     * passed to resolveChat. On an error reply nothing is posted.
     */
    private static void resolveUsername(final String channelName) {
        TLRPC.TL_contacts_resolveUsername req = new TLRPC.TL_contacts_resolveUsername();
        req.username = channelName;
        ConnectionsManager.getInstance().sendRequest(req, new RequestDelegate() {
            @Override
            public void run(TLObject response, TLRPC.TL_error error) {
                if (error == null) {
                    final TLRPC.TL_contacts_resolvedPeer res = (TLRPC.TL_contacts_resolvedPeer) response;
                    MessagesController.getInstance().putChats(res.chats, false);
                    MessagesController.getInstance().putUsers(res.users, false);
                    // Persisted, so a later resolveChat finds the chat through loadChatFromStorage
                    // without sending a request.
                    MessagesStorage.getInstance().putUsersAndChats(res.users, res.chats, false, true);
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            for (TLRPC.Chat chat : res.chats) {
                                NotificationCenter.getInstance().postNotificationName(NotificationCenter.chatResolved, chat.id);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Follows the same cache, disk and network order as resolveChat, but a found chat leads
     * straight into resolveMessage. The network path resolves the chat by the channel name taken
     * from the DTO, not by its id.
     */
    public static void resolveTrendMessage(final BaseContentDTO msg) {
        Log.d("TrendsHelper", "resolveTrendMessage: msg=" + msg);
        TLRPC.Chat chat = MessagesController.getInstance().getChat(msg.getChatId());
        if (chat == null) {
            chat = loadChatFromStorage(msg.getChatId());
            if (chat != null) {
                // Cached in memory, so the next call for this chat skips the blocking storage
                // read.
                MessagesController.getInstance().putChat(chat, true);
            }
        }
        if (chat != null) {
            resolveMessage(msg, chat);
        } else {
            if (!ConnectionsManager.isNetworkOnline()) {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.messageResolveFailed, msg, LocaleController.getString("NoNetwork", R.string.NoNetwork));
            } else {
                TLRPC.TL_contacts_resolveUsername req = new TLRPC.TL_contacts_resolveUsername();
                req.username = msg.getChannel().getName();
                Log.d("TrendsHelper", "resolveTrendMessage: 1");
                ConnectionsManager.getInstance().sendRequest(req, new RequestDelegate() {
                    @Override
                    public void run(TLObject response, TLRPC.TL_error error) {
                        if (error == null) {
                            final TLRPC.TL_contacts_resolvedPeer res = (TLRPC.TL_contacts_resolvedPeer) response;
                            MessagesController.getInstance().putChats(res.chats, false);
                            MessagesController.getInstance().putUsers(res.users, false);
                            MessagesStorage.getInstance().putUsersAndChats(res.users, res.chats, false, true);
                            // When the reply has no chat, or on an error reply, nothing is posted
                            // and the DTO stays unresolved.
                            if (res.chats != null && res.chats.size() > 0) {
                                // Only the first returned chat is used. resolveMessage runs on the
                                // UI thread, as it does for a chat found locally.
                                AndroidUtilities.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        resolveMessage(msg, res.chats.get(0));
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Looks the message up in the local messages table first, using the combined channel and
     * message id, and only then asks the server with channels.getMessages. That request needs the
     * chat's id and access_hash.
     */
    private static void resolveMessage(final BaseContentDTO dto, TLRPC.Chat chat) {
        Log.d("TrendsHelper", "resolveMessage: ");
        final TLRPC.Message message = loadMessageFromDb(dto.getContentId(), dto.getChatId());
        if (message != null) {
            Log.d("TrendsHelper", "resolveMessage: resolved from db");
            dto.messageOwner = message;
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.messageResolved, dto);
            return;
        }
        if (!ConnectionsManager.isNetworkOnline()) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.messageResolveFailed, dto, LocaleController.getString("NoNetwork", R.string.NoNetwork));
            return;
        }
        TLRPC.InputChannel channel = new TLRPC.TL_inputChannel();
        channel.channel_id = chat.id;
        channel.access_hash = chat.access_hash;
        TLRPC.TL_channels_getMessages req = new TLRPC.TL_channels_getMessages();
        req.channel = channel;
        // The request's id list holds ints, so the long content id is cast to int.
        req.id.add((int) dto.getContentId());
        Log.d("TrendsHelper", "resolveMessage: 2");
        ConnectionsManager.getInstance().sendRequest(req, new RequestDelegate() {
            @Override
            public void run(TLObject response, TLRPC.TL_error error) {
                if (error == null) {
                    final TLRPC.messages_Messages messagesRes = (TLRPC.messages_Messages) response;
                    // An empty reply, like an error reply, posts nothing.
                    if (messagesRes.messages != null && messagesRes.messages.size() > 0) {
                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stored in MessagesStorage before the DTO is updated; only the
                                // first returned message becomes messageOwner.
                                MessagesStorage.getInstance().putMessages(messagesRes.messages, false, true, true, 0);
                                dto.messageOwner = messagesRes.messages.get(0);
                                NotificationCenter.getInstance().postNotificationName(NotificationCenter.messageResolved, dto);
                            }
                        });
                    }
                }
            }
        });
    }
}
