/*
 * Operations a presenter drives on the trends screen: showing or playing a message's media,
 * scrolling and setting the list adapter, the selected media type, loading progress, the report,
 * block and dailute dialogs, sharing, opening a message in its channel, and file download events.
 */
package org.telegram.hojjat.ui.Modules.Trends;

import org.telegram.hojjat.DTOS.BaseContentDTO;
import org.telegram.hojjat.MessageMediaType;
import org.telegram.tgnet.TLRPC;

public interface TrendsView {

    void showPhoto(TLRPC.Message message);

    void playVideo(TLRPC.Message message);

    void scrollListToPosition(int position, boolean smooth);

    /**
     * Receives a TrendsAdapter, whose last row is always the loading footer.
     */
    void setListAdapter(TrendsAdapter trendsAdapter);

    void setCurrentMessageType(MessageMediaType currentMessageType);

    void showLoadingProgress(boolean show);

    void onListFirstLoad();

    void showDailuteMessageDialog();

    void showBlockChannelDialog();

    void showBlockMessageDialog();

    void showReportDialog();

    void showShareAlertForMessage(BaseContentDTO message);

    void openMessageInChannel(int channelId, int msgId);

    void notifyFileLoadProgressChanged(String file, float progress);

    void notifyFileDidLoaded(String file);

    void notifyFileDidFailedLoading(String file);

    void notifyLoadCommandCouldNotExecute(BaseContentDTO message);
}
