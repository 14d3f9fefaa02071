/*
 * Callbacks the controller uses to drive the bookmark screen: empty state, list contents,
 * removals, search selection with navigation flags, and refresh.
 */
package org.telegram.armin.ui.Modules.Bookmarks;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;

public interface BookmarkView {
    void setEmptyView(int state);
    void showMessages(ArrayList<MessageObject> messages);
    void notifyItemRemoved(MessageObject messageObject);
    void resetSearchLayouts();
    void selectFoundMessage(MessageObject mo, int flags, int searchIndex, int searchResultsSize);
    void update();
}
