// Stand-in for the messenger core: its local storage. One SQLite database file in the app's files
// dir holds the messenger's users, chats and messages tables and, from the app's own schema
// (assets/schema.sql, run when the database opens), the app's tables.
package org.telegram.messenger;

import android.content.Context;

import org.telegram.SQLite.SQLiteCursor;
import org.telegram.SQLite.SQLiteDatabase;
import org.telegram.SQLite.SQLiteException;
import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.tgnet.NativeByteBuffer;
import org.telegram.tgnet.TLRPC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MessagesStorage {
    private static volatile MessagesStorage Instance = null;

    private final Context context;
    private final DispatchQueue storageQueue = new DispatchQueue("storageQueue");
    private final SQLiteDatabase database;

    /**
     * One storage per application context, so a new application (a new test) opens the database
     * in its own files dir.
     */
    public static MessagesStorage getInstance() {
        MessagesStorage localInstance = Instance;
        if (localInstance == null || localInstance.context != ApplicationLoader.applicationContext) {
            synchronized (MessagesStorage.class) {
                localInstance = Instance;
                if (localInstance == null || localInstance.context != ApplicationLoader.applicationContext) {
                    Instance = localInstance = new MessagesStorage(ApplicationLoader.applicationContext);
                }
            }
        }
        return localInstance;
    }

    private MessagesStorage(Context context) {
        this.context = context;
        database = new SQLiteDatabase(new File(context.getFilesDir(), "messenger.db"));
        try {
            database.executeFast("CREATE TABLE IF NOT EXISTS users(uid INTEGER PRIMARY KEY, name TEXT, data BLOB)").stepThis().dispose();
            database.executeFast("CREATE TABLE IF NOT EXISTS chats(uid INTEGER PRIMARY KEY, name TEXT, data BLOB)").stepThis().dispose();
            database.executeFast("CREATE TABLE IF NOT EXISTS messages(mid INTEGER PRIMARY KEY, uid INTEGER, date INTEGER, data BLOB)").stepThis().dispose();
            for (String statement : readSchema().split(";")) {
                if (statement.trim().length() > 0) {
                    database.executeFast(statement.trim()).stepThis().dispose();
                }
            }
        } catch (SQLiteException | IOException e) {
            throw new IllegalStateException("can't open the database: " + e.getMessage(), e);
        }
    }

    private String readSchema() throws IOException {
        InputStream in = context.getAssets().open("schema.sql");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public DispatchQueue getStorageQueue() {
        return storageQueue;
    }

    /**
     * The stored chat with that id, or null. Runs on the calling thread.
     */
    public TLRPC.Chat getChat(int chatId) {
        try {
            SQLiteCursor cursor = database.queryFinalized("SELECT data FROM chats WHERE uid = ?", chatId);
            TLRPC.Chat chat = null;
            if (cursor.next()) {
                NativeByteBuffer data = cursor.byteBufferValue(0);
                if (data != null) {
                    chat = TLRPC.Chat.TLdeserialize(data, data.readInt32(false), false);
                    data.reuse();
                }
            }
            cursor.dispose();
            return chat;
        } catch (SQLiteException e) {
            FileLog.e("tmessages", e);
            return null;
        }
    }

    /**
     * Stores (or replaces) the users and chats, on the storage queue when useQueue is set.
     */
    public void putUsersAndChats(final ArrayList<TLRPC.User> users, final ArrayList<TLRPC.Chat> chats, final boolean withTransaction, boolean useQueue) {
        // The withTransaction argument is ignored in this stub, so each user and chat is written
        // on its own; the messenger's own storage can wrap these writes in a single transaction
        // when it is set.
        if (useQueue) {
            storageQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    putUsersAndChatsInternal(users, chats);
                }
            });
        } else {
            putUsersAndChatsInternal(users, chats);
        }
    }

    private void putUsersAndChatsInternal(ArrayList<TLRPC.User> users, ArrayList<TLRPC.Chat> chats) {
        try {
            if (users != null) {
                for (TLRPC.User user : users) {
                    SQLitePreparedStatement state = database.executeFast("REPLACE INTO users VALUES(?, ?, ?)");
                    NativeByteBuffer data = new NativeByteBuffer(256);
                    user.serializeToStream(data);
                    state.bindInteger(1, user.id);
                    state.bindString(2, ContactsController.formatName(user.first_name, user.last_name));
                    state.bindByteBuffer(3, data);
                    state.step();
                    state.dispose();
                }
            }
            if (chats != null) {
                for (TLRPC.Chat chat : chats) {
                    SQLitePreparedStatement state = database.executeFast("REPLACE INTO chats VALUES(?, ?, ?)");
                    NativeByteBuffer data = new NativeByteBuffer(256);
                    chat.serializeToStream(data);
                    state.bindInteger(1, chat.id);
                    state.bindString(2, chat.title);
                    state.bindByteBuffer(3, data);
                    state.step();
                    state.dispose();
                }
            }
        } catch (SQLiteException e) {
            FileLog.e("tmessages", e);
        }
    }

    /**
     * Stores (or replaces) the messages in the messages table: mid is the message id, with the
     * channel id in the upper 32 bits for a channel message; uid the dialog id; data the
     * serialized message. TL_messageEmpty is not stored.
     */
    public void putMessages(final ArrayList<TLRPC.Message> messages, final boolean withTransaction, boolean useQueue, boolean isBroadcast, int downloadMask) {
        // The withTransaction, isBroadcast and downloadMask arguments are ignored in this stub, so
        // nothing here starts a media download; in the messenger's own storage, downloadMask
        // chooses which media of the stored messages is loaded automatically.
        if (useQueue) {
            storageQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    putMessagesInternal(messages);
                }
            });
        } else {
            putMessagesInternal(messages);
        }
    }

    private void putMessagesInternal(ArrayList<TLRPC.Message> messages) {
        try {
            for (TLRPC.Message message : messages) {
                if (message instanceof TLRPC.TL_messageEmpty) {
                    continue;
                }
                long mid = message.id;
                long uid = 0;
                if (message.to_id != null) {
                    if (message.to_id.channel_id != 0) {
                        mid = (message.id & 0xffffffffL) | (((long) message.to_id.channel_id) << 32);
                        uid = -message.to_id.channel_id;
                    } else if (message.to_id.chat_id != 0) {
                        uid = -message.to_id.chat_id;
                    } else {
                        uid = message.out ? message.to_id.user_id : message.from_id;
                    }
                }
                SQLitePreparedStatement state = database.executeFast("REPLACE INTO messages VALUES(?, ?, ?, ?)");
                NativeByteBuffer data = new NativeByteBuffer(512);
                message.serializeToStream(data);
                state.bindLong(1, mid);
                state.bindLong(2, uid);
                state.bindInteger(3, message.date);
                state.bindByteBuffer(4, data);
                state.step();
                state.dispose();
            }
        } catch (SQLiteException e) {
            FileLog.e("tmessages", e);
        }
    }
}
