/*
 * Presents bookmarked messages: the view calls in, and the controller reads pages of rows from
 * BookmarkDatabase on a worker thread and posts the results to the main looper for the view. When
 * the local table has no enabled rows, the controller waits for a server sync, which
 * NotificationCenter reports as bookmarkMessagesLoaded or bookmarkListFetchFailed, and then loads
 * again. Worker threads and notification callbacks share currentPage and syncing, and change them
 * under the class lock. Search merges the shown messages with all remaining bookmarks and keeps a
 * cursor over the matches for stepping forward and back.
 */
package org.telegram.armin.ui.Modules.Bookmarks;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import org.telegram.hojjat.UserDataHelper;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;

public class BookmarkController implements NotificationCenter.NotificationCenterDelegate, BookmarkPresenter {
    private final Context context;
    private BookmarkView view;
    private ArrayList<MessageObject> searchResults;

    /**
     * Next page to fetch. Integer.MAX_VALUE marks that no pages are left, and loadMessages then
     * returns without fetching.
     */
    private volatile int currentPage = 0;
    /**
     * Position in searchResults of the selected match. Each direction-0 search resets it to 0.
     */
    private int searchIndex = 0;
    /**
     * True while a server page is awaited. It is set from syncPage and cleared when
     * bookmarkMessagesLoaded arrives.
     */
    private volatile boolean syncing = false;

    private static BookmarkController instance;

    @Override
    public void setView(BookmarkViewImpl view) {
        this.view = view;
    }

    @Override
    public void finish() {
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.chatResolved);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.bookmarkMessagesLoaded);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.bookmarkListFetchFailed);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.userNumberChanged);
        // Dropping the database singleton as well means its server batch count starts again at
        // zero.
        BookmarkDatabase.getInstance().resetInstance();
        // The next getInstance builds a fresh controller, and its constructor registers the four
        // observers again.
        instance = null;
    }

    @Override
    public void reset() {
        synchronized (BookmarkController.class) {
            // The next loadMessages fetches page 0, which holds the newest 20 bookmarks.
            currentPage = 0;
        }
    }

    public static BookmarkController getInstance(Context context) {
        BookmarkController localInstance = instance;
        if (localInstance == null) {
            synchronized (BookmarkController.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new BookmarkController(context);
                }
            }
        }
        return localInstance;
    }

    public BookmarkController(Context context) {
        // Only the application context is kept, because the instance lives on until finish is
        // called.
        this.context = context.getApplicationContext();
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.chatResolved);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.bookmarkMessagesLoaded);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.bookmarkListFetchFailed);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.userNumberChanged);
    }

    @Override
    public void loadMessages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // While a number change is pending, only the change is sent. The userNumberChanged
                // notification later calls loadMessages again.
                if (UserDataHelper.getInstance(ApplicationLoader.applicationContext).needChangeUserNumber()
                        ) {
                    UserDataHelper.getInstance(ApplicationLoader.applicationContext).sendUserNumberChange(UserConfig.getCurrentUser().phone, true);
                } else {
                    final int page;
                    synchronized (BookmarkController.class) {
                        // syncPage returns true when no enabled rows exist and a server page was
                        // requested. Loading resumes when bookmarkMessagesLoaded arrives.
                        syncing = BookmarkDatabase.getInstance().syncPage();
                        if (syncing) return;
                        if (currentPage == Integer.MAX_VALUE) return;
                        // Reading and advancing the page under the lock gives concurrent loaders
                        // distinct pages. For example, two calls made at page 3 fetch pages 3 and
                        // 4.
                        page = currentPage++;
                    }

                    final ArrayList<MessageObject> messages = BookmarkDatabase.getInstance().fetchMessages(page, 0);
                    // An empty page marks the end, so later calls stop at the MAX_VALUE check.
                    if (messages.size() == 0) currentPage = Integer.MAX_VALUE;
                    // The view is touched only on the main thread.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showMessages(messages);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void showMessages(ArrayList<MessageObject> messages) {
        // An empty list passes 0 to setEmptyView, and any other list passes 1.
        if (messages.isEmpty()) {
            view.setEmptyView(0);
        } else {
            view.setEmptyView(1);
        }
        view.showMessages(messages);
    }

    @Override
    public void deleteMessage(ArrayList<Integer[]> ids, ArrayList<MessageObject> messages) {
        // The view is changed only after the database reports success. A null or empty ids list
        // returns false, so nothing is removed.
        if (BookmarkDatabase.getInstance().deleteBookmarks(ids)) {
            for (MessageObject messageObject : messages
                    ) {
                view.notifyItemRemoved(messageObject);
            }
            view.update();
        }
    }


    @Override
    public void search(final String query, final ArrayList<MessageObject> messages, int direction) {
        if (direction == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    searchResults = new ArrayList<>();
                    searchIndex = 0;
                    // Page -1 with a skip of messages.size() fetches every enabled bookmark after
                    // those already shown.
                    final ArrayList<MessageObject> objectsBookmarks = BookmarkDatabase.getInstance().fetchMessages(-1, messages.size());

                    // Shown messages come first, then the fetched ones, so both keep the
                    // newest-first order.
                    final MessageObject[] merge = new MessageObject[messages.size() + objectsBookmarks.size()];
                    for (int i = 0; i < merge.length; i++) {
                        if (i < messages.size())
                            merge[i] = messages.get(i);
                        else
                            merge[i] = objectsBookmarks.get(i - messages.size());
                    }

                    for (MessageObject msg : merge
                            ) {
                        String s = msg.messageText.toString();
                        // For media or empty text, the caption replaces the text when present. A
                        // document name is then appended, and matching ignores case.
                        if (s.length() == 0 || !msg.isMediaEmpty()) {
                            if (msg.caption != null)
                                s = msg.caption.toString();
                        }
                        if (msg.getDocumentName() != null)
                            s += msg.getDocumentName();
                        if (s.toLowerCase().contains(query.toLowerCase()))
                            searchResults.add(msg);
                    }

                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // MAX_VALUE stops later paging, because the search has already fetched
                            // every remaining bookmark.
                            currentPage = Integer.MAX_VALUE;
                            showMessages(objectsBookmarks);
                            showMessages(new ArrayList<MessageObject>());
                            if (searchResults.size() > 0) {
                                view.selectFoundMessage(searchResults.get(searchIndex), getNavigationFlags(), searchIndex, searchResults.size());
                            } else {
                                view.resetSearchLayouts();
                            }
                        }
                    });

                }
            }).start();

        } else if (direction == 1) {
            // Direction 1 steps forward and direction 2 steps back, stopping at either end. Any
            // other direction does nothing.
            if (searchResults.size() > 0 && searchIndex < searchResults.size() - 1) {
                searchIndex++;
                view.selectFoundMessage(searchResults.get(searchIndex), getNavigationFlags(), searchIndex, searchResults.size());
            }
        } else if (direction == 2) {
            if (searchResults.size() > 0 && searchIndex > 0) {
                searchIndex--;
                view.selectFoundMessage(searchResults.get(searchIndex), getNavigationFlags(), searchIndex, searchResults.size());
            }
        }
    }

    /**
     * Bit 1 marks that a later match exists and bit 2 that an earlier one does. With 3 results,
     * index 0 gives 1, index 1 gives 3 and index 2 gives 2.
     */
    private int getNavigationFlags() {
        int flags = 0;
        if (searchIndex < searchResults.size() - 1) flags |= 1;
        if (searchIndex > 0) flags |= 2;
        return flags;
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.chatResolved) {
            if (view != null)
                view.update();
        } else if (id == NotificationCenter.bookmarkMessagesLoaded) {
            synchronized (BookmarkController.class) {
                // The flag is cleared before loadMessages so that the new call can proceed past
                // the sync check.
                syncing = false;
            }
            loadMessages();
        } else if (id == NotificationCenter.bookmarkListFetchFailed) {
            synchronized (BookmarkController.class) {
                // The list is cleared only when a failure arrives during a sync, so the view shows
                // its empty state.
                if (syncing)
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showMessages(new ArrayList<MessageObject>());
                        }
                    });
            }
        } else if (id == NotificationCenter.userNumberChanged) {
            loadMessages();
        }
    }
}
