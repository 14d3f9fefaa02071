/*
 * Actions a trends screen sends to its presenter: list scrolling and paging, choice of media type,
 * answers to the report, block and dailute dialogs, and teardown.
 */
package org.telegram.hojjat.ui.Modules.Trends;

import org.telegram.hojjat.MessageMediaType;

public interface TrendsPresenter {

    void endOfListReached();

    void setView(TrendsView view);

    void viewsInitialized();

    void pageUpClicked();

    /**
     * The adapter's footer calls this when it is tapped in its try-again state.
     */
    void loadMore();

    void refreshListData();

    void messageTypeSelected(MessageMediaType type);

    void reportDialogActionClicked(boolean yes);

    void blockMessageDialogActionClicked(boolean yes);

    void blockChannelDialogActionClicked(boolean yes);

    void dailuteMessageDialogActionClicked(boolean yes);

    void finish();

}
