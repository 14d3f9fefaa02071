/*
 * Loads bookmarked messages in pages on a background thread, filters them by media type, and posts
 * the growing set of matches to the UI thread through NotificationCenter.mediaDidLoaded. Each
 * loadMedia call starts its own thread. Each pass of its loop fetches one page from
 * BookmarkDatabase, appends the matching messages to a list kept across pages, and queues a
 * UI-thread post holding a copy of that list. The loop stops after a pass that finds no messages
 * at all.
 */
package org.telegram.armin.ui.Modules.Media;

import java.util.ArrayList;

import org.telegram.armin.ui.Modules.Bookmarks.BookmarkDatabase;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;

public class BookmarksMediaLoader implements BookmarksMediaPresenter {

    @Override
    public void loadMedia(final int type, final int classGuid, final ArrayList<MessageObject> existingMessages) {
        // Collects matches across every page and is never cleared, so it only grows; the UI thread
        // only ever sees copies of it.
        final ArrayList<MessageObject> mediaMessages = new ArrayList<>();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call pages with its own offset. Integer.MAX_VALUE marks the end of data; the
                // last notification argument is true only once offset reaches it.
                int offset = 0;
                final ArrayList<MessageObject> messages = new ArrayList<>();
                // The existing messages go through the same filter, but only on the first pass,
                // since the list is cleared after each page; they also keep that first pass
                // non-empty, so offset advances even when the database returns nothing.
                if (existingMessages != null) {
                    messages.addAll(existingMessages);
                }

                while (offset != Integer.MAX_VALUE) {
                    // Every fetch passes the same existing-message count, while offset goes up by
                    // one per page.
                    messages.addAll(BookmarkDatabase.getInstance().fetchMessages(offset, (existingMessages != null) ? existingMessages.size() : 0));

                    for (MessageObject messageObject : messages) {
                        // Type 0 keeps media with an empty document name that is neither music nor
                        // voice; 1 keeps named documents that are neither music nor voice; 4 keeps
                        // music only; any other type keeps nothing, yet pages are still fetched
                        // and empty lists posted. Each continue skips the add below.
                        switch (type) {
                            case 0:
                                if (messageObject.isMediaEmpty() ||
                                        !"".equals(messageObject.getDocumentName()) ||
                                        messageObject.isMusic() ||
                                        messageObject.isVoice()) {
                                    continue;
                                }
                                break;
                            case 1:
                                if ("".equals(messageObject.getDocumentName()) ||
                                        messageObject.isMusic() ||
                                        messageObject.isVoice()) {
                                    continue;
                                }
                                break;
                            case 4:
                                if (!messageObject.isMusic()) {
                                    continue;
                                }
                                break;
                            default:
                                continue;
                        }
                        mediaMessages.add(messageObject);
                    }

                    // offset counts pages, not rows: pages of 3, 5, then 0 messages move offset
                    // from 0 to 1, then 2, then MAX_VALUE.
                    offset = (messages.size() == 0) ? Integer.MAX_VALUE : offset + 1;

                    messages.clear();
                    final boolean end = offset == Integer.MAX_VALUE;
                    // A copy, so the queued runnable sees a fixed list while this thread keeps
                    // adding to mediaMessages.
                    final ArrayList<MessageObject> found = new ArrayList<>(mediaMessages);

                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // mediaMessages is never cleared, so total and the posted list cover
                            // every match collected up to this page, not just this page.
                            int total = found.size();
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.mediaDidLoaded,
                                    -1L, total, found, classGuid, type, end);
                        }
                    });
                }
            }
        });
        thread.start();
    }
}
