/*
 * Operations the bookmark screen calls on its controller. Search direction 0 starts a search, 1
 * steps forward and 2 steps back.
 */
package org.telegram.armin.ui.Modules.Bookmarks;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;

public interface BookmarkPresenter {
    void setView(BookmarkViewImpl view);
    void finish();
    void loadMessages();
    void search(String query, ArrayList<MessageObject> objects, int direction);
    void deleteMessage(ArrayList<Integer[]> ids, ArrayList<MessageObject> messages);
    void showMessages(ArrayList<MessageObject> messages);
    void reset();
}
