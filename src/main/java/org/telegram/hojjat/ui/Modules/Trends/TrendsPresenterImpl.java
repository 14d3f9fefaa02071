/*
 * Presenter for a trending-messages screen that connects a view, a TrendsAdapter and the
 * TrendsManager and ApiHelper backends, and reacts to NotificationCenter events for list pages,
 * message resolution, file downloads and moderation results. A message action first checks whether
 * the message's owner object is present; if it is missing, the message is parked in a pending
 * field or list, TrendsHelper resolves it, and the messageResolved notification replays the same
 * action. Moderation actions store their target, open a confirmation dialog, call ApiHelper on
 * confirmation, and then wait for a result notification that matches the stored target. One shared
 * instance registers its observers when it is built, and finish unregisters them and clears the
 * singleton so the next getInstance builds a fresh one.
 */
package org.telegram.hojjat.ui.Modules.Trends;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import ir.teletalk.app.R;

import java.util.ArrayList;
import java.util.List;

import org.telegram.hojjat.AnalyticsHelper;
import org.telegram.hojjat.DTOS.BaseContentDTO;
import org.telegram.hojjat.MessageMediaType;
import org.telegram.hojjat.network.ApiHelper;
import org.telegram.hojjat.ui.Cells.TrendMessageCell;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * Acts in three roles: delegate for per-message cell actions, presenter the view calls, and
 * observer of NotificationCenter events.
 */
public class TrendsPresenterImpl implements TrendMessageCell.TrendMsgCellDelegate
        , TrendsPresenter, NotificationCenter.NotificationCenterDelegate
{
    Context context;
    /**
     * Messages waiting for resolution before a download start or stop can run. startLoading and
     * stopLoading each remove the message from the other list, so the latest command is the one
     * replayed after resolution.
     */
    List<BaseContentDTO> startingMessages = new ArrayList<>();
    List<BaseContentDTO> stoppingMessages = new ArrayList<>();
    int[] observedNotifications;
    TrendsAdapter adapter;
    TrendsView view;
    /**
     * Tab shown first; a reload or first load fetches this media type.
     */
    MessageMediaType currentMessageType = MessageMediaType.video;
    private static TrendsPresenterImpl instance;

    /**
     * Pending targets, each holding the message an action waits on. Notifications compare them by
     * reference, and each is cleared once its result arrives.
     */
    BaseContentDTO infoMessage;
    BaseContentDTO blockedMessage;
    BaseContentDTO reportedMessage;
    /**
     * Unlike the message targets, the channel target is matched by name with equals, because the
     * channel notifications carry a String.
     */
    String blockedChannelName;
    BaseContentDTO playingVideoMessage;
    private BaseContentDTO photoMessage;
    BaseContentDTO dailutedMessage;

    /**
     * Lazily creates the shared presenter with double-checked locking. Once an instance exists,
     * the context passed on later calls is ignored.
     */
    public static TrendsPresenterImpl getInstance(Context context) {
        TrendsPresenterImpl localInstance = instance;
        if (localInstance == null) {
            synchronized (TrendsPresenterImpl.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new TrendsPresenterImpl(context);
                }
            }
        }
        return localInstance;
    }

    public TrendsPresenterImpl(Context context) {
        // Stores the application context so the long-lived singleton does not hold on to the
        // caller's Activity.
        this.context = context.getApplicationContext();
        // The same array drives both registerObservers and unregisterObservers, so any id added
        // here is also removed in finish.
        observedNotifications = new int[]{NotificationCenter.trendMessagesLoaded,
                NotificationCenter.trendMessgesLoadFailed, NotificationCenter.noMoreTrendMessage,
                NotificationCenter.FileDidLoaded, NotificationCenter.FileDidFailedLoad,
                NotificationCenter.FileLoadProgressChanged, NotificationCenter.chatResolved,
                NotificationCenter.messageResolved, NotificationCenter.messageResolveFailed,
                NotificationCenter.contentBlocked, NotificationCenter.contentBlockFailed,
                NotificationCenter.channelBlocked, NotificationCenter.channelBlockFailed
                , NotificationCenter.contentDailuted, NotificationCenter.contentDailuteFaild
        };
        registerObservers();
    }

    private void registerObservers() {
        for (int i : observedNotifications) {
            NotificationCenter.getInstance().addObserver(this, i);
        }
    }

    private void unregisterObservers() {
        for (int i : observedNotifications) {
            NotificationCenter.getInstance().removeObserver(this, i);
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Every event is dropped while no view is attached, including resolve results, so pending
        // fields set before that stay set.
        if (view == null) return;
        if (id == NotificationCenter.trendMessagesLoaded) {
            Log.d("TrendsPresenterImpl", "didReceivedNotification: ");
            MessageMediaType messageMediaType = (MessageMediaType) args[0];
            List<BaseContentDTO> list = (List<BaseContentDTO>) args[1];
            // Pages for a tab other than the selected one are not appended, since the adapter only
            // shows the current type. firstLoad is taken before appending, so onListFirstLoad
            // fires only when the list was empty.
            if (messageMediaType == currentMessageType) {
                boolean firstLoad = adapter.items.size() == 0;
                adapter.appendItems(list);
                if (firstLoad)
                    view.onListFirstLoad();
            }
        } else if (id == NotificationCenter.trendMessgesLoadFailed) {
            MessageMediaType messageMediaType = (MessageMediaType) args[0];
            // Footer states used in this class are 0 before a request in loadMore, 1 when no more
            // messages exist, and 2 on a failed page.
            if (messageMediaType == currentMessageType)
                adapter.setFooterState(2);
        } else if (id == NotificationCenter.noMoreTrendMessage) {
            MessageMediaType messageMediaType = (MessageMediaType) args[0];
            if (messageMediaType == currentMessageType)
                adapter.setFooterState(1);
        } else if (id == NotificationCenter.messageResolved) {
            BaseContentDTO base = (BaseContentDTO) args[0];
            // The resolved message is matched against the pending slots in this order, and only
            // the first match is replayed. Each slot is cleared before the replay, because the
            // replayed method skips a message still recorded as pending.
            if (infoMessage == base) {
                infoMessage = null;
                showMessageInfo(base);
            } else if (playingVideoMessage == base) {
                playingVideoMessage = null;
                playVideo(base);
            }else if(photoMessage==base) {
                photoMessage = null;
                showPhoto(base);
            }else if (startingMessages.contains(base)) {
                startingMessages.remove(base);
                startLoading(base);
            } else if (stoppingMessages.contains(base)) {
                stoppingMessages.remove(base);
                stopLoading(base);
            }
        } else if (id == NotificationCenter.messageResolveFailed) {
            // A failed resolution clears the matching slot. Download commands also tell the view,
            // so the cell can leave its loading state. The error text is shown for every failure,
            // even when no slot matched.
            BaseContentDTO base = (BaseContentDTO) args[0];
            if (infoMessage == base) {
                infoMessage = null;
            } else if (playingVideoMessage == base) {
                playingVideoMessage = null;
            }else if(photoMessage==base){
                photoMessage = null;
            } else if (startingMessages.contains(base)) {
                startingMessages.remove(base);
                view.notifyLoadCommandCouldNotExecute(base);
            } else if (stoppingMessages.contains(base)) {
                stoppingMessages.remove(base);
                view.notifyLoadCommandCouldNotExecute(base);
            }
            String errorText = (String) args[1];
            AndroidUtilities.showNiceToast(context, errorText, Toast.LENGTH_SHORT);
        } else if (id == NotificationCenter.FileDidLoaded) {
            // File events pass only the file name string through to the view, which maps it back
            // to its cells.
            String file = (String) args[0];
            if (view != null) view.notifyFileDidLoaded(file);
        } else if (id == NotificationCenter.FileDidFailedLoad) {
            String file = (String) args[0];
            if (view != null) view.notifyFileDidFailedLoading(file);
        } else if (id == NotificationCenter.FileLoadProgressChanged) {
            String file = (String) args[0];
            Float progress = (Float) args[1];
            if (view != null) view.notifyFileLoadProgressChanged(file, progress);
        } else if (id == NotificationCenter.contentBlocked) {
            BaseContentDTO base = (BaseContentDTO) args[0];
            // A confirmed block removes the item from the list. The failure branch below only
            // hides progress and clears the target.
            if (base == blockedMessage) {
                view.showLoadingProgress(false);
                adapter.removeItem(blockedMessage);
                blockedMessage = null;
                AndroidUtilities.showNiceToast(context, "پیام بلاک شد", Toast.LENGTH_LONG);
            }
        } else if (id == NotificationCenter.contentBlockFailed) {
            BaseContentDTO base = (BaseContentDTO) args[0];
            if (base == blockedMessage) {
                view.showLoadingProgress(false);
                blockedMessage = null;
                AndroidUtilities.showNiceToast(context, "بلاک کردن پیام با مشکل مواجه شد!", Toast.LENGTH_LONG);
            }
        } else if (id == NotificationCenter.channelBlocked) {
            String channelName = (String) args[0];
            // args[0] is the receiver of equals, so the stored name may be null here without
            // failing the comparison.
            if (channelName.equals(blockedChannelName)) {
                view.showLoadingProgress(false);
                blockedChannelName = null;
                AndroidUtilities.showNiceToast(context, "کانال بلاک شد", Toast.LENGTH_LONG);
            }
        } else if (id == NotificationCenter.channelBlockFailed) {
            String channelName = (String) args[0];
            if (channelName.equals(blockedChannelName)) {
                view.showLoadingProgress(false);
                blockedChannelName = null;
                AndroidUtilities.showNiceToast(context, "بلاک کردن کانال با مشکل مواجه شد!", Toast.LENGTH_LONG);
            }
        }else if(id==NotificationCenter.contentDailuted){
            BaseContentDTO base = (BaseContentDTO) args[0];
            if (base == dailutedMessage) {
                view.showLoadingProgress(false);
                dailutedMessage = null;
                AndroidUtilities.showNiceToast(context, "امتیاز پیام کم شد", Toast.LENGTH_LONG);
            }
        }else if(id==NotificationCenter.contentDailuteFaild){
            BaseContentDTO base = (BaseContentDTO) args[0];
            if (base == dailutedMessage) {
                view.showLoadingProgress(false);
                dailutedMessage = null;
                AndroidUtilities.showNiceToast(context, "کم کردن امتیاز پیام با مشکل مواجه شد!", Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void viewsInitialized() {
        // Builds the adapter from the manager's cached messages, so reattaching a view shows the
        // earlier list without a new request.
        if (view != null) {
            reloadAdapter();
            view.setCurrentMessageType(currentMessageType);
        }
    }

    @Override
    public void messageTypeSelected(MessageMediaType type) {
        // Reselecting the current tab scrolls to the top instead of reloading.
        if (currentMessageType == type) {
            // scroll to first
            view.scrollListToPosition(0, false);
        } else {
            currentMessageType = type;
            reloadAdapter();
        }
    }

    private void reloadAdapter() {
        // The adapter gets a copy, so its appends and removals do not change the manager's list
        // directly.
        List<BaseContentDTO> list = new ArrayList<>();
        list.addAll(TrendsManager.getInstance(context).getMessages(currentMessageType));
        adapter = new TrendsAdapter(context, list, this);
        view.setListAdapter(adapter);
    }

    @Override
    public void endOfListReached() {
        Log.d("TrendsPresenterImpl", "endOfListReached: ");
        // A new page is requested only when the adapter reports that it is in its loading state.
        if (adapter.isLoading()) {
            loadMore();
        }
    }

    @Override
    public void loadMore() {
        Log.d("TrendsPresenterImpl", "loadMore: ");
        // When offline, a toast is shown, but the footer is still reset and the request still goes
        // to TrendsManager.
        if (!ConnectionsManager.isNetworkOnline()) {
            AndroidUtilities.showNiceToast(context, LocaleController.getString("NoNetwork", R.string.NoNetwork), Toast.LENGTH_SHORT);
        }
        adapter.setFooterState(0);
        TrendsManager.getInstance(context).loadMessages(currentMessageType);
    }

    @Override
    public void refreshListData() {
        // Clears the manager's loaders before rebuilding the adapter from whatever messages the
        // manager then returns.
        TrendsManager.getInstance(context).clearLoaders();
        reloadAdapter();
    }

    @Override
    public void pageUpClicked() {
        view.scrollListToPosition(0, false);
    }

    @Override
    public void finish() {
        Log.d("TrendsPresenterImpl", "finish: ");
        // Stops observing first, then clears the manager's instance and this singleton, so no
        // event reaches a finished presenter.
        unregisterObservers();
        TrendsManager.getInstance(context).clearInstance();
        instance = null;
    }

    @Override
    public void setView(TrendsView view) {
        this.view = view;
    }

    @Override
    public void messageInfoClicked(BaseContentDTO message) {
        if (view != null)
            showMessageInfo(message);
    }

    private void showMessageInfo(BaseContentDTO message) {
        // A chat id of 0 cannot be opened, so an error toast is shown and no resolution is
        // started.
        if (message.getChatId() == 0) {
            AndroidUtilities.showNiceToast(context, LocaleController.getString("UnexpectedError", R.string.UnexpectedError), Toast.LENGTH_SHORT);
        } else if (infoMessage != message) {
            if (message.messageOwner == null) {
                infoMessage = message;
                TrendsHelper.resolveTrendMessage(message);
            } else {
                // A TL_messageEmpty owner is treated as a deleted message: ApiHelper.removeContent
                // is called with its id and channel name, and a toast is shown. The item stays in
                // the adapter.
                if(message.messageOwner instanceof TLRPC.TL_messageEmpty){
                    removeDeletedMessage(message);
                    AndroidUtilities.showNiceToast(context,LocaleController.getString("TrendMessageIsDeleted", R.string.TrendMessageIsDeleted),Toast.LENGTH_SHORT);
                }else
                    view.openMessageInChannel(message.getChatId(), (int) message.getContentId());
            }
        }
    }

    private void removeDeletedMessage(BaseContentDTO message) {
        ApiHelper.getInstance(context).removeContent(message.getContentId(),message.getChannel().getName());
    }

    @Override
    public void playVideo(BaseContentDTO message) {
        // Same resolve-then-act pattern as showMessageInfo, but with no chat id check.
        if (playingVideoMessage != message) {
            if (message.messageOwner == null) {
                playingVideoMessage = message;
                TrendsHelper.resolveTrendMessage(message);
            } else {
                if(message.messageOwner instanceof TLRPC.TL_messageEmpty){
                    removeDeletedMessage(message);
                    AndroidUtilities.showNiceToast(context,LocaleController.getString("TrendMessageIsDeleted", R.string.TrendMessageIsDeleted),Toast.LENGTH_SHORT);
                }
                else
                    view.playVideo(message.messageOwner);
            }
        }
    }

    @Override
    public void showPhoto(BaseContentDTO message) {
        if (photoMessage != message) {
            if (message.messageOwner == null) {
                photoMessage = message;
                TrendsHelper.resolveTrendMessage(message);
            } else {
                if(message.messageOwner instanceof TLRPC.TL_messageEmpty){
                    removeDeletedMessage(message);
                    AndroidUtilities.showNiceToast(context,LocaleController.getString("TrendMessageIsDeleted", R.string.TrendMessageIsDeleted),Toast.LENGTH_SHORT);
                }
                else
                    view.showPhoto(message.messageOwner);
            }
        }
    }

    @Override
    public void startLoading(BaseContentDTO message) {
        // Example: a tap on download for an unresolved message adds it to startingMessages and
        // starts resolution. If stop is tapped before the result arrives, the message moves to
        // stoppingMessages, so messageResolved replays stopLoading instead.
        if (!startingMessages.contains(message)) {
            stoppingMessages.remove(message);
            if (message.messageOwner == null) {
                startingMessages.add(message);
                TrendsHelper.resolveTrendMessage(message);
            } else {
                if(message.messageOwner instanceof TLRPC.TL_messageEmpty){
                    removeDeletedMessage(message);
                    view.notifyLoadCommandCouldNotExecute(message);
                    AndroidUtilities.showNiceToast(context,LocaleController.getString("TrendMessageIsDeleted", R.string.TrendMessageIsDeleted),Toast.LENGTH_SHORT);
                }
                else {
                    logEvent("trends_download_media_start");
                    // Needs messageOwner.media to hold a document, because the file is requested
                    // from that field.
                    FileLoader.getInstance().loadFile(message.messageOwner.media.document, true, false);
                }
            }
        }
    }

    @Override
    public void stopLoading(BaseContentDTO message) {
        if (!stoppingMessages.contains(message)) {
            startingMessages.remove(message);
            if (message.messageOwner == null) {
                stoppingMessages.add(message);
                TrendsHelper.resolveTrendMessage(message);
            } else {
                if(message.messageOwner instanceof TLRPC.TL_messageEmpty){
                    removeDeletedMessage(message);
                    view.notifyLoadCommandCouldNotExecute(message);
                    AndroidUtilities.showNiceToast(context,LocaleController.getString("TrendMessageIsDeleted", R.string.TrendMessageIsDeleted),Toast.LENGTH_SHORT);
                }else {
                    logEvent("trends_download_media_stop");
                    // Cancels the download for the same document object that startLoading
                    // requested.
                    FileLoader.getInstance().cancelLoadFile(message.messageOwner.media.document);
                }
            }
        }
    }

    @Override
    public void reportMessage(BaseContentDTO message) {
        // Reports need no server result notification, so only the target is stored before the
        // dialog opens.
        reportedMessage = message;
        view.showReportDialog();
    }

    @Override
    public void dailuteMessage(BaseContentDTO message) {
        dailutedMessage = message;
        view.showDailuteMessageDialog();
    }

    @Override
    public void blockMessage(BaseContentDTO message) {
        blockedMessage = message;
        view.showBlockMessageDialog();
    }

    @Override
    public void blockChannel(BaseContentDTO message) {
        blockedChannelName = message.getChannel().getName();
        view.showBlockChannelDialog();
    }

    @Override
    public void reportDialogActionClicked(boolean done) {
        // On confirmation, the report is sent, the message is marked seen, and it is removed from
        // both the adapter and the manager's cached list, so a later reload does not bring it
        // back.
        if (done && reportedMessage != null) {
            ApiHelper.getInstance(context).reportContent(reportedMessage.getContentId(),reportedMessage.getChannel().getName());
            TrendsManager.getInstance(context).markSeen(reportedMessage);
            adapter.removeItem(reportedMessage);
            TrendsManager.getInstance(context).getMessages(currentMessageType).remove(reportedMessage);
        }
        // Cleared on both answers, so a stale target is never reported by a later dialog.
        reportedMessage = null;
    }

    @Override
    public void blockMessageDialogActionClicked(boolean done) {
        // The target stays set after confirmation until contentBlocked or contentBlockFailed
        // matches it and hides the progress.
        if (done) {
            view.showLoadingProgress(true);
            ApiHelper.getInstance(context).blockContent(blockedMessage);
        } else
            blockedMessage = null;
    }

    @Override
    public void blockChannelDialogActionClicked(boolean done) {
        // Progress stays visible until a channelBlocked or channelBlockFailed event carries the
        // same name.
        if (done) {
            view.showLoadingProgress(true);
            ApiHelper.getInstance(context).blockChannel(blockedChannelName);
        } else
            blockedChannelName = null;
    }

    @Override
    public void dailuteMessageDialogActionClicked(boolean done) {
        if(done){
            view.showLoadingProgress(true);
            // The target stays set until contentDailuted or contentDailuteFaild matches it by
            // reference.
            ApiHelper.getInstance(context).dailuteContent(dailutedMessage);
        }else{
            dailutedMessage = null;
        }
    }

    @Override
    public void shareMessage(BaseContentDTO message) {
        view.showShareAlertForMessage(message);
    }

    public void logEvent(String event) {
        // Events are logged only when the view is a BaseFragment that has an analytics helper;
        // otherwise nothing is recorded.
        if(view!=null&&view instanceof BaseFragment) {
            AnalyticsHelper analyticsHelper = ((BaseFragment) view).getAnalyticsHelper();
            if(analyticsHelper!=null)
                analyticsHelper.logEventWithBundle(event, null);
        }
    }
}
