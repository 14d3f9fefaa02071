/*
 * Finds messages by id, first in the local messages table and then on the server for any that are
 * not stored locally. Each loader method returns its result map at once, keyed by the caller's
 * keys. Network replies add to that same map later from their callbacks. The caller learns that
 * messages are ready only through the permits each path releases on the shared semaphore. Every
 * message that is found takes its date from the caller's dates map under the same key, so the
 * stored date is ignored.
 */
package org.telegram.armin.messages;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.telegram.SQLite.SQLiteCursor;
import org.telegram.SQLite.SQLiteException;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.NativeByteBuffer;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class MessageLoader {
    private static volatile MessageLoader instance = null;

    /**
     * Lazy singleton using double-checked locking; the volatile field makes sure other threads see
     * a fully built instance.
     */
    public static MessageLoader getInstance() {
        MessageLoader localInstance = instance;
        if (localInstance == null) {
            synchronized (MessageLoader.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MessageLoader();
                }
            }
        }
        return localInstance;
    }

    public HashMap<Integer, MessageObject> loadMessages(final HashMap<Integer, Integer> ids,
                                                        final HashMap<Integer, Integer> dates,
                                                        final Semaphore semaphore) {

        final HashMap<Integer, MessageObject> result = new HashMap<>();
        ArrayList<Integer> removeArray = new ArrayList<>();

        // Each id found locally and not empty releases one permit here, and its key is queued for
        // removal so the server is not asked for it.
        for (int msgId : ids.values()) {
            TLRPC.Message message = queryMessage(semaphore, msgId);

            // Reverse lookup by value: if two keys map to the same message id, only the first key
            // the map iterates to gets the result.
            int key = findKeyByValue(ids, msgId);

            if (message != null && key != -1 && !(message instanceof TLRPC.TL_messageEmpty)) {
                message.date = dates.get(key);

                MessageObject messageObject = new MessageObject(message, null, false);
                result.put(key, messageObject);

                removeArray.add(key);

                semaphore.release();

                Log.d("taylor", semaphore.availablePermits() + ": 1");
            }
        }

        // Keys are removed after the loop because removing them during iteration of ids.values()
        // would throw ConcurrentModificationException.
        for (Integer key : removeArray) {
            ids.remove(key);
        }

        // All ids that are still missing go into one batched request instead of one request per
        // id.
        if (ids.size() > 0) {
            TLRPC.TL_messages_getMessages req = new TLRPC.TL_messages_getMessages();
            req.id = new ArrayList<>();
            req.id.addAll(ids.values());

            ConnectionsManager.getInstance().sendRequest(req, new RequestDelegate() {
                @Override
                public void run(TLObject response, final TLRPC.TL_error error) {
                    if (error == null) {
                        TLRPC.messages_Messages messages = (TLRPC.messages_Messages) response;
                        // One permit is released for each message the server returns, including
                        // empty ones and ones with no matching key.
                        for (int i = 0; i < messages.messages.size(); i++) {
                            TLRPC.Message message = messages.messages.get(i);

                            int key = findKeyByValue(ids, message.id);

                            if (key != -1 && !(message instanceof TLRPC.TL_messageEmpty)) {
                                message.date = dates.get(key);

                                MessageObject messageObject = new MessageObject(message, null, false);
                                result.put(key, messageObject);
                            }

                            semaphore.release();

                            Log.d("taylor", semaphore.availablePermits() + ": 2");
                        }
                    } else {
                        // On error, one permit is released per id still in the map, the same count
                        // the request asked for.
                        for (int i = 0; i < ids.size(); i++) {
                            Log.d("taylor", semaphore.availablePermits() + ": 3");
                            semaphore.release();
                        }
                    }
                }
            });
        }

        return result;
    }

    public HashMap<Integer, MessageObject> loadChannelMessages(final HashMap<Integer, Number[]> idPairs,
                                                               final HashMap<Integer, Integer> dates,
                                                               final Semaphore semaphore) {
        final HashMap<Integer, MessageObject> result = new HashMap<>();
        // Each pair holds the message id, the channel id and the channel's access hash; channel
        // messages are fetched with one request per message.
        for (final Number[] pair : idPairs.values()) {
            // The low 32 bits hold the message id and the high 32 bits the channel id: message 5
            // in channel 10 gives 5 | (10 << 32) = 42949672965. pair[2] is the channel's access
            // hash.
            long msgId = pair[0].longValue() | (pair[1].longValue() << 32);
            TLRPC.Message message = queryMessage(semaphore, msgId);

            if (message != null) {
                // Both the message id and the channel id must match, because the same message id
                // can exist in different channels.
                int key = findKeyByPair(idPairs, pair[0].intValue(), pair[1].intValue());

                if (key != -1 && !(message instanceof TLRPC.TL_messageEmpty)) {
                    message.date = dates.get(key);

                    MessageObject messageObject = new MessageObject(message, null, false);
                    result.put(key, messageObject);

                    semaphore.release();

                    Log.d("taylor", semaphore.availablePermits() + ": 4");
                    // Only a local row that produced a result skips the network; an empty one is
                    // asked of the server like a missing one, whose callback releases its permit.
                    continue;
                }
            }

            // Reached when there is no local row, the row has no data, the lookup failed, or the
            // message is empty or has no key.
            TLRPC.InputChannel inputChannel = new TLRPC.TL_inputChannel();
            inputChannel.channel_id = pair[1].intValue();
            inputChannel.access_hash = pair[2].longValue();

            TLRPC.TL_channels_getMessages req = new TLRPC.TL_channels_getMessages();
            req.channel = inputChannel;
            req.id.add(pair[0].intValue());

            ConnectionsManager.getInstance().sendRequest(req, new RequestDelegate() {
                @Override
                public void run(TLObject response, final TLRPC.TL_error error) {
                    if (error == null) {
                        TLRPC.messages_Messages messages = (TLRPC.messages_Messages) response;
                        for (int i = 0; i < messages.messages.size(); i++) {
                            TLRPC.Message message = messages.messages.get(i);

                            int key = findKeyByPair(idPairs, pair[0].intValue(), pair[1].intValue());

                            if (key != -1 && !(message instanceof TLRPC.TL_messageEmpty)) {
                                message.date = dates.get(key);

                                MessageObject messageObject = new MessageObject(message, null, false);
                                result.put(key, messageObject);
                            }
                        }

                    }

                    // Exactly one permit is released per request, whether it succeeded or failed
                    // and however many messages came back.
                    semaphore.release();

                    Log.d("taylor", semaphore.availablePermits() + ": 5");
                }
            });
        }

        return result;
    }

    /**
     * Returns the locally stored message, or null when there is no row, the row's data column is
     * null, or SQLite throws; the id and date come from their own columns.
     */
    private TLRPC.Message queryMessage(Semaphore semaphore, long messageId) {
        TLRPC.Message result = null;

        try {
            // Locale.US keeps the number in ASCII digits, so the SQL stays valid under locales
            // that use other numerals.
            SQLiteCursor cursor = MessagesStorage.getInstance().getDatabase().queryFinalized(String.format(Locale.US, "SELECT data, mid, date FROM messages WHERE mid = %d", messageId));
            if (cursor.next()) {
                NativeByteBuffer data = cursor.byteBufferValue(0);

                if (data != null) {
                    // The first int32 in the buffer is the TL constructor id, which picks the
                    // Message subclass to deserialize into.
                    result = TLRPC.Message.TLdeserialize(data, data.readInt32(false), false);
                    data.reuse();
                    result.id = cursor.intValue(1);
                    result.date = cursor.intValue(2);
                }
            } else if (ConnectionsManager.getInstance().getConnectionState() != ConnectionsManager.ConnectionStateConnected) {
                semaphore.release();
                Log.d("taylor", semaphore.availablePermits() + ": 6");
            }
            cursor.dispose();
        } catch (SQLiteException e) {
            Log.d("TAYLOR_MessageHelper", e.getMessage());
        }

        return result;
    }

    /**
     * Linear scan that returns -1 when no key matches; the comparison unboxes the stored Integer,
     * so it compares values.
     */
    private Integer findKeyByValue(HashMap<Integer, Integer> hashMap, int value) {
        for (Integer key : hashMap.keySet()) {
            if (hashMap.get(key) == value)
                return key;
        }

        return -1;
    }

    /**
     * Linear scan that returns -1 when no entry matches both the message id and the channel id.
     */
    private Integer findKeyByPair(HashMap<Integer, Number[]> hashMap, int messageId, int channelId) {
        for (Integer key : hashMap.keySet()) {
            if (hashMap.get(key)[0].intValue() == messageId
                    && hashMap.get(key)[1].intValue() == channelId) {
                return key;
            }
        }

        return -1;
    }

}
