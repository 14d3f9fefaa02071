/*
 * Keeps bookmarks in the bookmarked_messages table of MessagesStorage and keeps that table in step
 * with the server through ApiHelper. fetchMessages reads enabled rows newest first into
 * position-keyed maps. MessageLoader turns those maps into MessageObjects, and the results are
 * reassembled in row order. Deleting a bookmark disables rows the server knows and removes rows it
 * does not. Server pages of pageSize arrive in insertFromServer, which stores them, posts
 * bookmarkMessagesLoaded and asks for the next page. restoreCache resends pending additions and
 * disables.
 */
package org.telegram.armin.ui.Modules.Bookmarks;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.telegram.SQLite.SQLiteCursor;
import org.telegram.SQLite.SQLiteException;
import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.armin.messages.MessageLoader;
import org.telegram.armin.messages.MessageRef;
import org.telegram.hojjat.DTOS.BookmarkDTO;
import org.telegram.hojjat.network.ApiHelper;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;

public class BookmarkDatabase {
    /**
     * Row position to message id, for rows whose access hash is zero.
     */
    private HashMap<Integer, Integer> chatMessageIds;
    /**
     * Row position to {message id, dialog id, access hash}, for rows with a nonzero access hash.
     */
    private HashMap<Integer, Number[]> entriesWithAccessHash;
    /**
     * Row position to bookmark time in epoch seconds.
     */
    private HashMap<Integer, Integer> bookmarkTimes;
    private long pageSize = 100;
    /**
     * Count of server pages stored so far. The next request starts at loadedBatches * pageSize, so
     * after 2 batches it asks from offset 200.
     */
    private long loadedBatches = 0;

    private static volatile BookmarkDatabase Instance = null;

    public static BookmarkDatabase getInstance() {
        BookmarkDatabase localInstance = Instance;
        if (localInstance == null) {
            synchronized (BookmarkDatabase.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new BookmarkDatabase();
                }
            }
        }
        return localInstance;
    }


    /**
     * Rebuilds the three maps, keyed by row position in bookmark_time DESC order. Page -1 returns
     * every row after the first skipCount rows, because LIMIT -1 means no limit. Any other page
     * returns 20 rows from offset 20 * page + skipCount, so page 2 with 0 gives rows 40 to 59.
     */
    private void queryBookmarks(int page, int skipCount) {
        try {
            // The maps are replaced on each query, so their keys always start at position 0 of the
            // current page.
            chatMessageIds = new HashMap<>();
            entriesWithAccessHash = new HashMap<>();
            bookmarkTimes = new HashMap<>();

            SQLiteCursor cursor;
            if (page == -1)
                cursor = MessagesStorage.getInstance().getDatabase().queryFinalized(String.format(Locale.US, "SELECT message_id, dialog_id, access_hash, bookmark_time " +
                        "FROM bookmarked_messages WHERE enable = 1 ORDER BY bookmark_time DESC LIMIT -1 OFFSET %d", skipCount));
            else
                cursor = MessagesStorage.getInstance().getDatabase().queryFinalized(String.format(Locale.US, "SELECT message_id, dialog_id, access_hash, bookmark_time " +
                        "FROM bookmarked_messages WHERE enable = 1 ORDER BY bookmark_time DESC LIMIT %d OFFSET %d", 20, 20 * page + skipCount));
            int position = 0;

            while (cursor.next()) {
                Integer mid = cursor.intValue(0);
                // Dialog ids are negated on read. insertFromServer stores channel ids already
                // negated, so a chat id of 5 stored as -5 reads back as 5.
                Integer cid = -cursor.intValue(1);
                Long ahash = cursor.longValue(2);

                // A nonzero access hash sends the row to loadChannelMessages, and any other row
                // goes to loadMessages.
                if (ahash != 0) {
                    entriesWithAccessHash.put(position, new Number[]{mid, cid, ahash});
                } else {
                    chatMessageIds.put(position, mid);
                }

                String strBDate = cursor.stringValue(3);
                try {
                    // The stored string is parsed in the default time zone, then divided by 1000
                    // and cast to int seconds.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    Date bookmarkDate = format.parse(strBDate);
                    int ts = (int) (bookmarkDate.getTime() / 1000);
                    bookmarkTimes.put(position, ts);
                } catch (ParseException e) {
                    Log.e("armintag", e.getMessage());
                }
                // Position advances for every row, so keys from both maps follow the ORDER BY
                // sequence together.
                position++;
            }
            cursor.dispose();
        } catch (SQLiteException e) {
            Log.e("SQLITE-ARMIN", e.getMessage());
        }
    }

    public ArrayList<MessageObject> fetchMessages(int page, int skipCount) {
        queryBookmarks(page, skipCount);

        ArrayList<MessageObject> out = new ArrayList<>();
        // negative permits: acquire() waits until every loader has released once
        Semaphore sem = new Semaphore(-(chatMessageIds.size() + entriesWithAccessHash.size() - 1));
        Log.d("armin", sem.availablePermits() + ", " + chatMessageIds.size() + ", " + entriesWithAccessHash.size());
        HashMap<Integer, MessageObject> chats = MessageLoader.getInstance().loadMessages(chatMessageIds, bookmarkTimes, sem);
        HashMap<Integer, MessageObject> chnls = MessageLoader.getInstance().loadChannelMessages(entriesWithAccessHash, bookmarkTimes, sem);

        try {
            sem.acquire();
        } catch (InterruptedException e) {
        }

        ArrayList<Integer> keys = new ArrayList<>();
        for (Integer x : chats.keySet()
                ) {
            keys.add(x);
        }

        for (Integer x : chnls.keySet()
                ) {
            keys.add(x);
        }
        // HashMap keys come back unordered, so sorting restores the newest-first positions. Each
        // position is looked up in chats first.
        Collections.sort(keys);

        for (Integer x : keys
                ) {

            if (chats.containsKey(x))
                out.add(chats.get(x));
            else
                out.add(chnls.get(x));
        }

        return out;
    }

    public boolean deleteBookmarks(ArrayList<Integer[]> ids) {
        if (ids == null || ids.size() <= 0) return false;
        try {

            // Each pair is {message_id, dialog_id}. A pair with no matching row is skipped, and
            // the method still returns true.
            for (Integer[] pair : ids
                    )
            {
                SQLiteCursor cursor = MessagesStorage.getInstance().getDatabase().queryFinalized(String.format(Locale.US, "SELECT bookmark_id FROM bookmarked_messages " +
                        "WHERE message_id = %d and dialog_id = %d", pair[0], pair[1]));
                if (cursor.next()) {
                    long bid = cursor.longValue(0);
                    // A row with a server id is kept with enable = 0, so removeDisabledFromServer
                    // can resend the disable. A row with a negative id, which queueUnsynced treats
                    // as unsynced when it is -1, is deleted outright.
                    if (bid >= 0) {
                        MessagesStorage.getInstance().getDatabase().executeFast(String.format(Locale.US, "UPDATE bookmarked_messages SET enable = 0 " +
                                "WHERE message_id = %d and dialog_id = %d", pair[0], pair[1])).stepThis().dispose();
                        ApiHelper.getInstance(ApplicationLoader.applicationContext).disableBookmark(bid);
                    } else {
                        MessagesStorage.getInstance().getDatabase().executeFast(String.format(Locale.US, "DELETE FROM bookmarked_messages " +
                                "WHERE message_id = %d and dialog_id = %d", pair[0], pair[1])).stepThis().dispose();
                    }
                }
                cursor.dispose();
            }

            return true;
        } catch (SQLiteException e) {
            Log.e("SQLITE-ARMIN", e.getMessage());
            return false;
        }
    }

    /**
     * Returns the username of the most recent row for the negated dialog id, or null when no row
     * exists or the query fails.
     */
    public String getUsername(int dialogId) {
        try {
            SQLiteCursor cursor = MessagesStorage.getInstance().getDatabase().queryFinalized(String.format(Locale.US, "SELECT username " +
                    "FROM bookmarked_messages " +
                    "WHERE dialog_id = %d ORDER BY bookmark_time DESC LIMIT 1", -dialogId));
            if (cursor.next()) {
                String username = cursor.stringValue(0);
                cursor.dispose();
                return username;
            }
            cursor.dispose();
        } catch (SQLiteException e) {
            Log.e("SQLITE-ARMIN", e.getMessage());
        }
        return null;
    }

    /**
     * Records the server id on a row that was stored before the server assigned one.
     */
    public void updateBookmarkId(Long bid, long dialogId, long messageId) {
        try {
            MessagesStorage.getInstance().getDatabase().executeFast(String.format(Locale.US, "UPDATE bookmarked_messages SET bookmark_id = %d " +
                    "WHERE dialog_id = %d AND message_id = %d", bid, dialogId, messageId)).stepThis().dispose();
        } catch (SQLiteException e) {
        }
    }

    /**
     * Returns true when a server page was requested because no enabled rows exist. The controller
     * then waits for a notification instead of reading the table.
     */
    public boolean syncPage() {
        removeInconsistentRows();
        if (isEmpty()) {
            ApiHelper.getInstance(ApplicationLoader.applicationContext).listBookmarks(loadedBatches * pageSize, pageSize);
            return true;
        } else return false;
    }

    /**
     * Any enabled row without a bookmark_time clears the whole table, disabled rows included, and
     * isEmpty then triggers a fresh server sync.
     */
    private void removeInconsistentRows() {
        try {
            SQLiteCursor cursor = MessagesStorage.getInstance().getDatabase().queryFinalized(String.format(Locale.US, "SELECT bookmark_time FROM bookmarked_messages WHERE enable = 1"));
            boolean inconsistency = false;
            while (cursor.next()) {
                if (cursor.stringValue(0) == null) {
                    inconsistency = true;
                    break;
                }
            }
            cursor.dispose();
            if (inconsistency) {
                Log.d("SQLITE-ARMIN", "inconsistency detected in bookmarked_messages table. will clear all data.");
                MessagesStorage.getInstance().getDatabase().executeFast(String.format(Locale.US, "DELETE FROM bookmarked_messages")).stepThis().dispose();
            }
        } catch (SQLiteException e) {
        }
    }

    public void restoreCache() {
        queueUnsynced();
        removeDisabledFromServer();
    }

    /**
     * Sends each enabled row that has bookmark_id -1 to the server. The stored bookmark_time
     * string goes to the MessageRef constructor, and insertFromServer later writes the ref's url
     * back into that column.
     */
    private void queueUnsynced() {
        try {
            SQLiteCursor cursor = MessagesStorage.getInstance().getDatabase().queryFinalized("SELECT message_id, dialog_id, access_hash, bookmark_time, username " +
                    "FROM bookmarked_messages " +
                    "WHERE bookmark_id = -1 and enable = 1 ORDER BY bookmark_time DESC");

            while (cursor.next()) {
                MessageRef messageRef = new MessageRef(cursor.stringValue(3));
                String username = cursor.stringValue(4);
                // A non-empty username marks a channel row. Its access hash travels in messageId
                // and its username in text, the same fields insertFromServer reads back.
                if (username.length() > 0) {
                    messageRef.messageId = cursor.longValue(2);
                    messageRef.text = username;
                }
                int message_id = cursor.intValue(0);
                int dialog_id = cursor.intValue(1);
                ApiHelper.getInstance(ApplicationLoader.applicationContext).addBookmark(dialog_id, message_id, messageRef);
            }
            cursor.dispose();
        } catch (SQLiteException e) {
            Log.e("SQLITE-ARMIN", e.getMessage());
        }
    }

    /**
     * Resends a disable for every disabled row. deleteByBookmarkId removes a row by its server id.
     */
    private void removeDisabledFromServer() {
        try {
            SQLiteCursor cursor = MessagesStorage.getInstance().getDatabase().queryFinalized("SELECT bookmark_id " +
                    "FROM bookmarked_messages " +
                    "WHERE enable = 0 ORDER BY bookmark_time DESC");

            while (cursor.next()) {
                long bookmarkId = cursor.longValue(0);
                ApiHelper.getInstance(ApplicationLoader.applicationContext).disableBookmark(bookmarkId);
            }
            cursor.dispose();
        } catch (SQLiteException e) {
            Log.e("SQLITE-ARMIN", e.getMessage());
        }
    }

    /**
     * Returns true when no enabled row exists. A query error also returns true, which makes
     * syncPage request from the server.
     */
    private boolean isEmpty() {
        SQLiteCursor c = null;
        try {
            c = MessagesStorage.getInstance().getDatabase().queryFinalized("SELECT COUNT(id) FROM bookmarked_messages WHERE enable = 1");
            if (c.next()) {
                if (c.intValue(0) > 0) {
                    c.dispose();
                    return false;
                }
            }
            c.dispose();
            return true;
        } catch (SQLiteException e) {
            if (c != null) c.dispose();
            return true;
        }
    }

    public void insertFromServer(List<BookmarkDTO> response) {
        try {
            for (BookmarkDTO item : response
                    ) {
                // Disabled entries, or entries with a null flag, are skipped. INSERT OR IGNORE
                // leaves any row the table rejects as a duplicate unchanged.
                if (item.getEnabled() == null || !item.getEnabled()) continue;

                Long bid = item.getId();
                int cid = item.getChatId();
                int mid = item.getContentId();
                MessageRef messageRef = new Gson().fromJson(item.getMetadata(), MessageRef.class);

                SQLitePreparedStatement preparedStatement = MessagesStorage.getInstance().getDatabase().executeFast("INSERT OR IGNORE INTO bookmarked_messages(message_id, dialog_id, bookmark_time, bookmark_id, access_hash, username) VALUES(?, ?, ?, ?, null, \"\")");
                // A nonzero messageId marks a channel entry. Its access hash and username are
                // stored, and its chat id is negated before binding.
                if (messageRef.messageId != 0) {
                    preparedStatement.dispose();
                    preparedStatement = MessagesStorage.getInstance().getDatabase().executeFast("INSERT OR IGNORE INTO bookmarked_messages(message_id, dialog_id, bookmark_time, bookmark_id, access_hash, username) VALUES(?, ?, ?, ?, ?, ?)");
                    preparedStatement.bindLong(5, messageRef.messageId);
                    preparedStatement.bindString(6, messageRef.text);
                    cid = -cid;
                }

                preparedStatement.bindInteger(1, mid);
                preparedStatement.bindInteger(2, cid);
                preparedStatement.bindString(3, messageRef.url);
                preparedStatement.bindLong(4, bid);
                preparedStatement.stepThis().dispose();
            }

            if (response.size() > 0) {
                // Counting the page here moves the next request past it. The notification makes
                // the controller clear syncing and read the rows just stored.
                loadedBatches++;
                new Handler(ApplicationLoader.applicationContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.bookmarkMessagesLoaded);
                    }
                });
            }

        } catch (SQLiteException e) {
            Log.e("armintag", e.getMessage());
            return;
        }

        // The page at loadedBatches * pageSize is requested after each page stored; an SQL error
        // returns above rather than ask for the same offset again. An empty page never gets here:
        // ApiHelper reports it as bookmarkListFetchFailed, which ends these requests.
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                ApiHelper.getInstance(ApplicationLoader.applicationContext).listBookmarks(loadedBatches * pageSize, pageSize);
            }
        });

    }

    public void deleteByBookmarkId(long bookmark_id) {
        try {
            MessagesStorage.getInstance().getDatabase().executeFast(String.format(Locale.US, "DELETE FROM bookmarked_messages WHERE bookmark_id = %d", bookmark_id)).stepThis().dispose();
        } catch (SQLiteException e) {
        }
    }

    /**
     * The next getInstance builds a new database object, with loadedBatches back at 0.
     */
    public void resetInstance() {
        Instance = null;
    }
}
