/*
 * Loads the trends feed page by page, keeping one loader per media type, and each loader has its
 * own list, offset and end-of-feed flag. A single shared manager hands out these loaders. Each
 * loader calls the API with itself as the Retrofit callback and reports through
 * NotificationCenter: trendMessagesLoaded with the new items, noMoreTrendMessage once a page comes
 * back empty, or trendMessgesLoadFailed. Items marked seen are kept by channel name and content id
 * in a RecentMessageIds store and are dropped from each page before it is added or announced.
 */
package org.telegram.hojjat.ui.Modules.Trends;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.telegram.hojjat.DTOS.AckDTO;
import org.telegram.hojjat.DTOS.BaseContentDTO;
import org.telegram.hojjat.MessageMediaType;
import org.telegram.hojjat.RecentMessageIds;
import org.telegram.hojjat.network.ApiHelper;
import org.telegram.messenger.NotificationCenter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TrendsManager {

    private Context appContext;

    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully built
     * manager.
     */
    private static volatile TrendsManager instance;

    List<TrendsFeedLoader> loaders = new ArrayList<>();

    /**
     * Static and replaced by each new manager, so all loaders read the store of the most recently
     * constructed manager.
     */
    private static RecentMessageIds seenMessages;

    public TrendsManager(Context context) {
        // The application context is kept, so the long-lived singleton holds no Activity context.
        appContext = context.getApplicationContext();
        seenMessages = new RecentMessageIds(context);
    }

    public static TrendsManager getInstance(Context context) {
        TrendsManager localInstance = instance;
        if (localInstance == null) {
            synchronized (TrendsManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new TrendsManager(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Does nothing if this type's loader already has a request in flight.
     */
    public void loadMessages(MessageMediaType currentMessageType) {
        TrendsFeedLoader loader = getLoader(currentMessageType);
        loader.startLoading();
    }

    public void clearLoaders() {
        // New loaders start again from offset 0, with empty lists and a fresh timestamp, the next
        // time a type is requested.
        loaders = new ArrayList<>();
    }

    public void clearInstance() {
        // The next getInstance builds a new manager, which also reloads the seen-ids store.
        instance = null;
    }

    /**
     * The key "channelName:contentId" must match the one built in filterSeenMessages. The store's
     * add keeps it bounded, and saveIds keeps the ids for the next manager.
     */
    public void markSeen(BaseContentDTO trendMsg) {
        // Example: channel "news" with content 42 is stored as "news:42" and is then dropped from
        // any later page.
        seenMessages.add(trendMsg.getChannel().getName() + ":" + trendMsg.getContentId());
        seenMessages.saveIds();
    }

    public List<BaseContentDTO> getMessages(MessageMediaType mediaType) {
        TrendsFeedLoader loader = getLoader(mediaType);
        // The loader's own list, not a copy, so pages added later show up in it.
        return loader.messages;
    }

    private TrendsFeedLoader getLoader(MessageMediaType mediaType) {
        TrendsFeedLoader loader;
        // A linear search that compares types by ==, so each type gets at most one loader, created
        // on first use.
        for (TrendsFeedLoader existing : loaders) {
            if (existing.type == mediaType) {
                return existing;
            }
        }
        loader = new TrendsFeedLoader(mediaType, appContext);
        loaders.add(loader);
        return loader;
    }

    static class TrendsFeedLoader implements Callback<AckDTO<List<BaseContentDTO>>> {

        MessageMediaType type;
        List<BaseContentDTO> messages = new ArrayList<>();
        /**
         * Taken once at creation and sent with every page request of this loader.
         */
        Long timestamp;
        /**
         * Advances by pageSize for each non-empty page, before filtering, so it counts server
         * items rather than kept ones. Example: a page of 30 with 5 already seen gives offset 30
         * and 25 new items.
         */
        Long offset = 0L;
        Long pageSize = 30L;
        Context context;

        boolean endReached;

        /**
         * True from startLoading until a result is posted. onResponse, onFailure and the
         * end-reached branch of fetchPage all clear it when they post.
         */
        boolean loading;
        boolean forceRefresh;

        public TrendsFeedLoader(MessageMediaType type, Context context) {
            this.type = type;
            this.timestamp = System.currentTimeMillis();
            this.context = context.getApplicationContext();
        }

        void startLoading() {
            if (loading) {
                return;
            }
            loading = true;
            fetchPage();
        }

        private void fetchPage() {
            // Once the server has returned an empty page, no further request is sent; each later
            // call just repeats noMoreTrendMessage.
            if (endReached) {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.noMoreTrendMessage, type);
                loading = false;
                return;
            }
            ApiHelper.getInstance(context).fetchHots(timestamp, type, forceRefresh, offset, pageSize, this);
        }

        @Override
        public void onResponse(Call<AckDTO<List<BaseContentDTO>>> call, Response<AckDTO<List<BaseContentDTO>>> response) {
            if (response.isSuccessful()) {
                AckDTO<List<BaseContentDTO>> res = response.body();
                // A non-success HTTP status and a non-zero error code both fall through to the
                // failure notification.
                if (res.getErrorCode() == 0) {
                    List<BaseContentDTO> data = res.getEntity();
                    if (data.size() != 0) {
                        offset += pageSize;
                        filterSeenMessages(data);
                        messages.addAll(data);
                        // Checked again after filtering, which can empty a full page; in that case
                        // loading stays true while the next page is fetched.
                        if (data.size() > 0) {
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.trendMessagesLoaded, type, data);
                            loading = false;
                        } else {
                            // every item of this page was filtered out, fetch the next one
                            fetchPage();
                        }
                    } else {
                        endReached = true;
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.noMoreTrendMessage, type);
                        loading = false;
                    }
                    return;
                }
            }
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.trendMessgesLoadFailed, type);
            loading = false;
        }

        @Override
        public void onFailure(Call<AckDTO<List<BaseContentDTO>>> call, Throwable t) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.trendMessgesLoadFailed, type);
            loading = false;
        }

        private void filterSeenMessages(List<BaseContentDTO> data) {
            Iterator<BaseContentDTO> iterator = data.iterator();
            while (iterator.hasNext()) {
                BaseContentDTO item = iterator.next();
                // Drops items already seen and items already in this loader's list, using contains
                // and so BaseContentDTO's equals. data is edited in place, so the list posted with
                // trendMessagesLoaded is the filtered one.
                if (seenMessages.contains(item.getChannel().getName() + ":" + item.getContentId()) || messages.contains(item)) {
                    iterator.remove();
                }
            }
        }
    }

}
