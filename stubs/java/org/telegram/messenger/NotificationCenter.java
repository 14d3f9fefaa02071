// Stand-in for the messenger core: its notification hub. postNotificationName delivers, on the
// posting thread, to every observer of that id at the time of the post.
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationCenter {
    public static final int updateInterfaces = 1;
    public static final int FileDidLoaded = 2;
    public static final int FileDidFailedLoad = 3;
    public static final int FileLoadProgressChanged = 4;
    public static final int mediaDidLoaded = 5;
    public static final int appFeaturesChanged = 6;
    public static final int befrestAuthChanged = 7;
    public static final int bookmarkListFetchFailed = 8;
    public static final int bookmarkMessagesLoaded = 9;
    public static final int bottomNavVisibilityStateChanged = 10;
    public static final int channelBlockFailed = 11;
    public static final int channelBlocked = 12;
    public static final int chatResolveFailed = 13;
    public static final int chatResolved = 14;
    public static final int contentBlockFailed = 15;
    public static final int contentBlocked = 16;
    public static final int contentDailuteFaild = 17;
    public static final int contentDailuted = 18;
    public static final int gapDailyConsumptionResolved = 19;
    public static final int gapRequestCouldNotBeSent = 20;
    public static final int gapRequestReceived = 21;
    public static final int gapRequestSent = 22;
    public static final int gapRequestUpdated = 23;
    public static final int gapResolveDailyConsumptionFailed = 24;
    public static final int inviteUserTextLoaded = 25;
    public static final int messageResolveFailed = 26;
    public static final int messageResolved = 27;
    public static final int nearbyPeopleResolveFailed = 28;
    public static final int nearbyPeopleResolved = 29;
    public static final int needsShowNorsalixInfoDialog = 30;
    public static final int noMoreTrendMessage = 31;
    public static final int otherGramsLoaded = 32;
    public static final int radarStateLoaded = 33;
    public static final int shouldInviteGroup = 34;
    public static final int shouldInviteUser = 35;
    public static final int trendMessagesLoaded = 36;
    public static final int trendMessgesLoadFailed = 37;
    public static final int updateGapRequest = 38;
    public static final int updateGapRequestsDialog = 39;
    public static final int userDataUpdateFaild = 40;
    public static final int userDataUpdated = 41;
    public static final int userLocationUpdateFailed = 42;
    public static final int userLocationUpdated = 43;
    public static final int userNumberChanged = 44;
    public static final int versionDidLoad = 45;

    private static volatile NotificationCenter Instance = null;

    private final HashMap<Integer, ArrayList<NotificationCenterDelegate>> observers = new HashMap<>();

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, Object... args);
    }

    public static NotificationCenter getInstance() {
        NotificationCenter localInstance = Instance;
        if (localInstance == null) {
            synchronized (NotificationCenter.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new NotificationCenter();
                }
            }
        }
        return localInstance;
    }

    /**
     * Every post is delivered at once, on the caller's thread, whereas the messenger's own hub
     * holds posts back while it has been told that an animation is in progress.
     */
    public void postNotificationName(int id, Object... args) {
        ArrayList<NotificationCenterDelegate> receivers;
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list == null || list.isEmpty()) {
                return;
            }
            receivers = new ArrayList<>(list);
        }
        for (NotificationCenterDelegate receiver : receivers) {
            receiver.didReceivedNotification(id, args);
        }
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list == null) {
                list = new ArrayList<>();
                observers.put(id, list);
            }
            if (!list.contains(observer)) {
                list.add(observer);
            }
        }
    }

    public void removeObserver(NotificationCenterDelegate observer, int id) {
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list != null) {
                list.remove(observer);
            }
        }
    }
}
