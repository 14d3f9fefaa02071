/*
 * Runs the nearby-people radar screen as one process-wide instance, turning NotificationCenter
 * replies to ApiHelper calls into view updates and state changes. A search is a chain of single
 * steps in refreshSearch: sync user data, get the user id, get a location fix from a hidden map
 * view, send it to the server, fetch the daily quota, then fetch nearby people, with each reply
 * calling refreshSearch again. Sent and received requests are kept in two in-memory lists and
 * mirrored into the radar_flirts table on the storage queue, and start() reloads rows whose time
 * falls within the past 3600000 ms. screenState and cardState record what the screen should show,
 * so a view attached later is rebuilt by setView. Sounds, system notifications and a one-second
 * countdown report how each request is going.
 */
package org.telegram.hojjat.ui.Modules.Radar;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;

import ir.teletalk.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.telegram.SQLite.SQLiteCursor;
import org.telegram.SQLite.SQLiteDatabase;
import org.telegram.SQLite.SQLiteException;
import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.hojjat.DTOS.AvailableFlirtDTO;
import org.telegram.hojjat.DTOS.FlirtDTO;
import org.telegram.hojjat.DTOS.FlirtStatus;
import org.telegram.hojjat.DTOS.UserDTO;
import org.telegram.hojjat.DTOS.push.FlirtDataDTO;
import org.telegram.hojjat.OddgramPrefs;
import org.telegram.hojjat.LocationService;
import org.telegram.hojjat.UserDataHelper;
import org.telegram.hojjat.WeakReferenceRunnable;
import org.telegram.hojjat.network.ApiHelper;
import org.telegram.hojjat.ui.AdBlockerActivity;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.query.MessagesQuery;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

public class RadarPresenterImpl implements RadarPresenter, NotificationCenter.NotificationCenterDelegate {

    /**
     * Lazily created single instance; getInstance reads it without a lock and checks it again
     * under the class lock before creating it.
     */
    private static RadarPresenterImpl instance;
    /**
     * Fires countdownTask once a second while the card waits for an answer; startCountdown
     * replaces it and other paths cancel it.
     */
    private Timer timer;
    /**
     * Seconds left on the card's outgoing request, counted down by FlirtCountdownTask and resynced
     * by updateTimeLeft.
     */
    private int timeLeft;

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static RadarPresenterImpl getInstance(Context context) {
        RadarPresenterImpl instance = RadarPresenterImpl.instance;
        if (instance == null) {
            synchronized (RadarPresenterImpl.class) {
                instance = RadarPresenterImpl.instance;
                if (instance == null) {
                    instance = new RadarPresenterImpl(context);
                    RadarPresenterImpl.instance = instance;
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the application context so the long-lived instance holds no screen, and registers
     * every observer for the life of the process. If the audio lookup fails, audioManager stays
     * null; the play methods catch the resulting error in their ringer check and still try to
     * play.
     */
    private RadarPresenterImpl(Context context) {
        this.context = context.getApplicationContext();
        registerObservers();
        try {
            audioManager = (AudioManager) ApplicationLoader.applicationContext.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            FileLog.e("tmessages", e);
        }
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Context context;

    /**
     * Null whenever no screen is attached, so every view call is guarded and state is kept in
     * screenState and cardState instead.
     */
    private RadarView view;
    /**
     * Blocks a second search while one is running; setNearbyUsers and onSearchFailed clear it.
     */
    private boolean searching;

    /**
     * Filled lazily by refreshSearch and by userDataUpdated.
     */
    private Long userId;

    /**
     * Map objects exist only to obtain a location fix; stopLocationUpdates drops them.
     */
    private GoogleMap map;
    private MapView mapView;
    /**
     * Null means no fix yet for this search, and refreshSearch then starts location updates.
     */
    private Location location;
    /**
     * Set once the server confirms the location (userLocationUpdated); until then refreshSearch
     * resends the location.
     */
    private boolean locationReady;

    /**
     * Daily quota with limit and used counts; null means it has not been fetched for this search,
     * and refreshSearch fetches it before asking for nearby people.
     */
    private AvailableFlirtDTO availableFlirts;

    /**
     * Search results; the first skippedCount entries have been skipped and are left out when the
     * list is shown.
     */
    private List<UserDTO> nearbyUsers = new ArrayList<>();

    private int skippedCount;

    /**
     * User shown on the card, and the request sent to them; both are read by the countdown and the
     * card-state branches.
     */
    private UserDTO currentUser;
    private FlirtDataDTO currentFlirt;


    private int cardState; // 0:sending request 1:waiting for response 2:sending failed 3:request accepted 4:request rejected 5:timed out
    private int screenState = 0;// 0:before search 1:searching 2:Results

    /**
     * Time the current results arrived; resume discards them once they are older than 300000 ms.
     */
    private long searchStartTime;

    /**
     * Posted 40000 ms after location updates start and removed when a fix arrives; it falls back
     * to a stored or random location.
     */
    private WeakReferenceRunnable<RadarPresenterImpl> searchTimeoutTask = new SearchTimeoutTask(this);

    /**
     * Bound to the looper of the thread that creates the instance; used only for the search
     * timeout.
     */
    private Handler handler = new Handler();
    private WeakReferenceRunnable<RadarPresenterImpl> countdownTask = new FlirtCountdownTask(this);


    /**
     * One pool is shared by both sounds. A zero id means that sound has not been loaded, and the
     * loading flags stop a second load from starting while the first is pending.
     */
    private SoundPool soundPool;
    private AudioManager audioManager;
    private int acceptSoundId;
    private int receiveSoundId;
    private boolean acceptSoundLoading;
    private boolean receiveSoundLoading;
    private final NotificationManager notificationManager;

    /**
     * Becomes true after the first radarStateLoaded; stop() does nothing before that.
     */
    private boolean loaded;

    private int[] observedNotifications;


    private List<FlirtDataDTO> incomingFlirts = new ArrayList<>();
    private List<FlirtDataDTO> outgoingFlirts = new ArrayList<>();

    /**
     * Starts the asynchronous database load; the result comes back on the UI thread as
     * radarStateLoaded.
     */
    public void start() {
        Log.d("RadarPresenterImpl", "start: ");
        loadState();
    }

    /**
     * Refreshes the notification state without sound, once the stored state has been loaded.
     */
    public void stop() {
        if (!loaded) {
            return;
        }
        updateNotifications(false);
    }


    /**
     * Subscribes this instance to every id in the array. The constructor calls this, so replies
     * arrive even while no view is attached.
     */
    private void registerObservers() {
        observedNotifications = new int[]{NotificationCenter.userDataUpdated, NotificationCenter.userDataUpdateFaild,
                NotificationCenter.userLocationUpdated, NotificationCenter.userLocationUpdateFailed,
                NotificationCenter.nearbyPeopleResolved, NotificationCenter.nearbyPeopleResolveFailed,
                NotificationCenter.gapRequestSent, NotificationCenter.gapRequestCouldNotBeSent,
                NotificationCenter.gapRequestUpdated, NotificationCenter.gapDailyConsumptionResolved,
                NotificationCenter.gapResolveDailyConsumptionFailed, NotificationCenter.gapRequestReceived,
                NotificationCenter.updateGapRequest, NotificationCenter.radarStateLoaded};
        NotificationCenter instance = NotificationCenter.getInstance();
        for (int observedNotification : observedNotifications) {
            instance.addObserver(this, observedNotification);
        }
    }

    /**
     * Dispatches on the notification id. Search-step replies call refreshSearch to move to the
     * next step, failures go through onSearchFailed, and request replies update cardState, the
     * request lists and the database.
     */
    @Override
    public void didReceivedNotification(int id, Object... args) {
        // args[0] holds the incoming pending flirts and args[1] the outgoing ones, in the order
        // processFlirts posts them. Only already-held outgoing flirts are expired, because the
        // new ones are added afterwards. Only the first outgoing pending flirt with time left
        // restores the waiting card.
        if (id == NotificationCenter.radarStateLoaded) {
            Log.d("RadarPresenterImpl", "didReceivedNotification: radarStateLoaded");
            List<FlirtDataDTO> incoming = (List<FlirtDataDTO>) args[0];
            List<FlirtDataDTO> outgoing = (List<FlirtDataDTO>) args[1];

            Log.d("RadarPresenterImpl", "didReceivedNotification: incoming.size=" + incoming.size() + " outgoing.size=" + outgoing.size());

            expireOutgoingFlirts();
            outgoingFlirts.addAll(outgoing);
            incomingFlirts.addAll(incoming);
            for (FlirtDataDTO req : outgoing) {
                if (req.getStatus() == FlirtStatus.pending && req.getTimeLeft() > 0) {
                    currentFlirt = req;
                    currentUser = currentFlirt.getFlirteeUser();
                    cardState = 1;
                    timeLeft = currentFlirt.getTimeLeft();
                    if (nearbyUsers == null) {
                        nearbyUsers = new ArrayList<>();
                    }
                    // Adds the restored user to the results so showResults can list them and
                    // redraw the card as waiting; cardState 1 also makes showResults restart the
                    // countdown.
                    nearbyUsers.add(currentUser);
                    showResults();
                    break;
                }
            }
            // Prunes finished incoming requests and shows or cancels the notification without
            // playing a sound.
            updateNotifications(false);
            loaded = true;
        } else if (id == NotificationCenter.userDataUpdated) {
            // The update may change the id, so it is read again before the search continues.
            userId = UserDataHelper.getInstance(context).getUserId();
            refreshSearch();

        } else if (id == NotificationCenter.userDataUpdateFaild) {
            onSearchFailed("userDataUpdateFaild", LocaleController.getString("UnexpectedError", R.string.UnexpectedError));

        } else if (id == NotificationCenter.userLocationUpdated) {
            locationReady = true;
            refreshSearch();

        } else if (id == NotificationCenter.userLocationUpdateFailed) {
            onSearchFailed("userLocationUpdateFailed", LocaleController.getString("UnexpectedError", R.string.UnexpectedError));

        } else if (id == NotificationCenter.nearbyPeopleResolved) {
            // This local list shadows the field; an empty or null reply ends the search with the
            // no-results message.
            List<UserDTO> nearbyUsers = (List<UserDTO>) args[0];
            if (nearbyUsers == null || nearbyUsers.size() < 1) {
                onSearchFailed(null, LocaleController.getString("NoNearbyFound", R.string.NoNearbyFound));
            } else {
                setNearbyUsers(nearbyUsers);
            }

        } else if (id == NotificationCenter.nearbyPeopleResolveFailed) {
            onSearchFailed("nearbyPeopleResolveFailed", LocaleController.getString("UnexpectedError", R.string.UnexpectedError));

        } else if (id == NotificationCenter.gapRequestSent) {
            if (currentUser == null) {//non user request called. don't care about it
                return;
            }

            // Only a request started from the card (cardState 0) is handled, so a reply that
            // arrives after the card has moved on is ignored.
            if (cardState == 0) {
                FlirtDTO flirt = (FlirtDTO) args[0];
                // Only a reply for the user now on the card turns it into a waiting card with a
                // countdown, and that request is added to outgoingFlirts and stored.
                if (flirt.getFlirteeId().intValue() == currentUser.getId().longValue()) {
                    currentFlirt = FlirtDataDTO.fromFlirtDto(flirt, currentUser);

                    timeLeft = currentFlirt.getTimeLeft();
                    if (view != null) {
                        view.setCardStateToWaitingForResponse(currentUser, timeLeft);
                    }
                    startCountdown();
                    cardState = 1;
                    outgoingFlirts.add(currentFlirt);
                    // Storing the request and its user lets loadState and processFlirts rebuild
                    // the waiting card after a restart.
                    currentFlirt.persist();
                    currentFlirt.getFlirteeUser().persist();
                }
                // The used count is raised for a request sent while the card is in state 0,
                // matched or not, so the footer updates without fetching the quota again; for
                // example, used 2 of limit 5 becomes 3 of 5.
                availableFlirts.setUsed(availableFlirts.getUsed() + 1);
                updateFooter();
            }
        } else if (id == NotificationCenter.gapRequestCouldNotBeSent) {
            if (currentUser == null) {
                return;
            }
            // A failure is shown only while the card is still sending; state 2 lets the user see
            // that the send did not go through.
            if (cardState == 0) {
                if (view != null) {
                    view.setCardStateToSendingRequestFailed(currentUser);
                }
                cardState = 2;
            }
        } else if (id == NotificationCenter.gapRequestUpdated) {
            FlirtDataDTO flirt = (FlirtDataDTO) args[0];

            // The stored status is updated whether or not the request belongs to the card.
            updateFlirtStatusInDb(flirt.getFlirtId(), flirt.getStatus());

            // The card is waiting on this user: stop the countdown and show the answer. Accepting
            // also sends the opening message to the other user.
            if (currentUser != null && cardState == 1 && currentUser.getId().equals(flirt.getFlirteeId())) {
                if (timer != null) {
                    timer.cancel();
                }
                if (flirt.getStatus() == FlirtStatus.accepted) {
                    if (view != null) {
                        view.setCardStateRequestAccepted(currentUser);
                    }
                    cardState = 3;
                    sendMessageToUsername(currentUser.getUsername(), getStartMessage());
                } else {
                    if (view != null) {
                        view.setCardStateRequestRejected(currentUser);
                    }
                    cardState = 4;
                }
                // persist is false here, so the accept sound plays and a system notification
                // appears only while the main interface is paused.
                handleAcceptedFlirt(flirt, currentUser, false);
            } else if (flirt.getStatus() == FlirtStatus.accepted) {
                for (FlirtDataDTO req : outgoingFlirts) {
                    if (req.getFlirteeId().equals(flirt.getFlirteeId())) {
                        sendMessageToUsername(req.getFlirteeUser().getUsername(), getStartMessage());
                        handleAcceptedFlirt(flirt, req.getFlirteeUser(), true);
                        break;
                    }
                }
            }

        } else if (id == NotificationCenter.gapDailyConsumptionResolved) {
            // With the quota known, the next refreshSearch step asks for nearby people.
            availableFlirts = (AvailableFlirtDTO) args[0];
            refreshSearch();

        } else if (id == NotificationCenter.gapResolveDailyConsumptionFailed) {
            onSearchFailed("gapResolveDailyConsumptionFailed", LocaleController.getString("UnexpectedError", R.string.UnexpectedError));

        } else if (id == NotificationCenter.gapRequestReceived) {
            // A received request is stored with its sender so processFlirts can restore it, then
            // added to the in-memory list and announced with the receive sound.
            FlirtDataDTO request = (FlirtDataDTO) args[0];
            request.persist();
            request.getFlirterUser().persist();

            incomingFlirts.add(request);
            updateNotifications(true);

        } else if (id == NotificationCenter.updateGapRequest) {
            // An answer to a received request is forwarded to updateInGap, which informs the
            // server, the database and the list.
            FlirtDataDTO flirtData = (FlirtDataDTO) args[0];
            updateInGap(flirtData.getFlirtId(), flirtData.getStatus());
        }
    }

    /**
     * Prunes first, so the count covers only pending requests with time left. While the main
     * interface is paused a system notification is shown, otherwise the list is posted to the
     * in-app dialog; an empty list cancels the notification.
     */
    private void updateNotifications(boolean playReceive) {
        removeExpiredFlirts();


        if (incomingFlirts.size() > 0) {
            if (playReceive) {
                playReceiveSound();
            }
            if (ApplicationLoader.mainInterfacePaused) {
                showIncomingNotification();
            } else {
                postIncomingFlirtsUpdate();
            }
        } else {
            cancelNotification();
        }

    }

    /**
     * Posts a copy, so later changes to incomingFlirts do not reach receivers that keep the list.
     */
    private void postIncomingFlirtsUpdate() {
        ArrayList<FlirtDataDTO> data = new ArrayList<>();
        data.addAll(incomingFlirts);
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateGapRequestsDialog, data);
    }

    /**
     * Requests that are no longer pending have already been answered and are dropped quietly.
     * Pending ones with no time left are marked expired, reported to the server and the database,
     * then dropped. Removing through the iterator avoids a concurrent modification error while
     * looping.
     */
    private void removeExpiredFlirts() {
        Iterator<FlirtDataDTO> iterator = incomingFlirts.iterator();
        while (iterator.hasNext()) {
            FlirtDataDTO req = iterator.next();
            if (req.getStatus() != FlirtStatus.pending) {
                iterator.remove();
                continue;
            }
            if (req.getTimeLeft() <= 0) {
                req.setStatus(FlirtStatus.expired);
                ApiHelper.getInstance(context).updateGap(req.getFlirtId(), req.getStatus());
                updateFlirtStatusInDb(req.getFlirtId(), req.getStatus());

                iterator.remove();
            }
        }
    }

    /**
     * Marks timed-out pending requests as expired in memory and in the database only; they stay in
     * outgoingFlirts and the server is not told.
     */
    private void expireOutgoingFlirts() {
        for (FlirtDataDTO f : outgoingFlirts) {
            if (f.getStatus() == FlirtStatus.pending && f.getTimeLeft() <= 0) {
                f.setStatus(FlirtStatus.expired);

                updateFlirtStatusInDb(f.getFlirtId(), FlirtStatus.expired);
            }
        }
    }

    /**
     * Statuses other than accepted do nothing here. The system notification appears when persist
     * is true or the main interface is paused.
     */
    private void handleAcceptedFlirt(FlirtDataDTO flirt, UserDTO user, boolean persist) {
        if (flirt.getStatus() == FlirtStatus.accepted) {
            playAcceptSound();
            if (persist || ApplicationLoader.mainInterfacePaused) {
                showAcceptedNotification(user);
            }

        }
    }

    /**
     * Skips sound when the ringer is silent. The first call creates the pool with 3 streams on the
     * system stream. load returns an id at once, but the sample may not be ready for the play that
     * follows, so the load-complete listener plays any sample once it loads successfully (status
     * 0). Later calls find the id set and play it directly.
     */
    private void playAcceptSound() {
        try {
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                return;
            }
        } catch (Exception e) {
            FileLog.e("tmessages", e);
        }

        try {
            if (soundPool == null) {
                soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        if (status == 0) {
                            soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                        }
                    }
                });
            }
            if (acceptSoundId == 0 && !acceptSoundLoading) {
                acceptSoundLoading = true;
                acceptSoundId = soundPool.load(ApplicationLoader.applicationContext, R.raw.accept, 1);
            }
            if (acceptSoundId != 0) {
                soundPool.play(acceptSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        } catch (Exception e) {
            try {
                FileLog.e("tmessages", e);
            } catch (Exception e2) {
                FileLog.e("tmessages", e2);
            }
        }
    }

    /**
     * Same flow as playAcceptSound with the receive sample. Whichever method runs first creates
     * the shared pool and its listener.
     */
    private void playReceiveSound() {
        try {
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                return;
            }
        } catch (Exception e) {
            FileLog.e("tmessages", e);
        }

        try {
            if (soundPool == null) {
                soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        if (status == 0) {
                            soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                        }
                    }
                });
            }
            if (receiveSoundId == 0 && !receiveSoundLoading) {
                receiveSoundLoading = true;
                receiveSoundId = soundPool.load(ApplicationLoader.applicationContext, R.raw.receive, 1);
            }
            if (receiveSoundId != 0) {
                soundPool.play(receiveSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        } catch (Exception e) {
            try {
                FileLog.e("tmessages", e);
            } catch (Exception e2) {
                FileLog.e("tmessages", e2);
            }
        }
    }

    /**
     * Chooses the singular string when exactly one request waits and the plural string otherwise.
     * The fixed id 4501 means each call replaces the previous notification, and cancelNotification
     * removes it. Tapping opens LaunchActivity, and FLAG_UPDATE_CURRENT refreshes the pending
     * intent with request code 4500.
     */
    private void showIncomingNotification() {
        int count = incomingFlirts.size();
        String text;
        if (count == 1) {
            text = LocaleController.formatString("RadarNewRequestsNotifText_one", R.string.RadarNewRequestsNotifText_one, count);
        } else {
            text = LocaleController.formatString("RadarNewRequestsNotifText", R.string.RadarNewRequestsNotifText, count);
        }

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(bitmap)
                .setTicker(LocaleController.getString("RadarNewRequestsNotifTicker", R.string.RadarNewRequestsNotifTicker))
                .setContentTitle(LocaleController.getString("RadarNotifTitle", R.string.RadarNotifTitle))
                .setContentText(text)
                .setVibrate(new long[]{800, 500, 800})
                .setAutoCancel(true);

        Intent intent = new Intent(context, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 4500, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        notificationManager.notify(4501, builder.build());

    }

    /**
     * Uses the same id as showIncomingNotification, so the notification about waiting requests is
     * removed.
     */
    public void cancelNotification() {
        notificationManager.cancel(4501);
    }

    /**
     * The ticker names the user by first name, falling back to last name when the first name is
     * empty; the body uses first and last name. The view intent is limited to this app's package.
     * The notification id is the user id narrowed to int, so a second accept from the same user
     * replaces the first notification.
     */
    private void showAcceptedNotification(UserDTO user) {
        String firstname = user.getFirstname();
        String lastname = user.getLastname();
        String name = firstname + " " + lastname;

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(bitmap)
                .setTicker(LocaleController.formatString("RadarRequestAcceptedNotif", R.string.RadarRequestAcceptedNotif, firstname.length() > 0 ? firstname : lastname))
                .setContentTitle(LocaleController.getString("RadarNotifTitle", R.string.RadarNotifTitle))
                .setContentText(LocaleController.formatString("RadarRequestAcceptedNotif", R.string.RadarRequestAcceptedNotif, name))
                .setVibrate(new long[]{800, 500, 800})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("https://telegram.me/" + user.getUsername());
        intent.setData(data);
        intent.setPackage(context.getPackageName());
        intent.putExtra("DO_NOT_BLOCK", AdBlockerActivity.createBypassToken());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 4502, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        notificationManager.notify((int) (long) user.getId(), builder.build());

    }

    /**
     * A cancelled Timer cannot be reused, so any old one is cancelled and a new one is made; this
     * keeps a single countdown running. The timer thread must not touch views, so each tick posts
     * countdownTask to the UI thread, first after 1000 ms and then every 1000 ms.
     */
    private void startCountdown() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AndroidUtilities.runOnUIThread(countdownTask);
            }
        }, 1000, 1000);
    }

    /**
     * Ends the search and clears the location, so the next search needs a fresh fix. It also
     * resets the skip count and the card, and records the arrival time for resume's staleness
     * check.
     */
    private void setNearbyUsers(List<UserDTO> nearbyUsers) {
        searching = false;
        locationReady = false;
        location = null;

        this.nearbyUsers = nearbyUsers;
        skippedCount = 0;
        currentUser = null;
        searchStartTime = System.currentTimeMillis();
        showResults();
    }

    /**
     * A view attached later is rebuilt from screenState. The location permission dialog is shown
     * whenever fine location is missing, whatever the screen state.
     */
    @Override
    public void setView(RadarView view) {
        this.view = view;

        if (view != null) {
            if (!AndroidUtilities.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                view.showRequestPermissionDialog();
            }
            if (screenState == 0) {
                showBeforeSearch();
            } else if (screenState == 1) {
                showSearching();
            } else if (screenState == 2) {
                showResults();
            }
        }

    }

    /**
     * screenState is set before the view check, so a view attached later still opens on the
     * results. Only unskipped users are passed, copied out of the sublist; with 10 results and
     * skippedCount 3, entries 3 to 9 are shown. The card is then redrawn from cardState, and a
     * waiting card resyncs its time and restarts the countdown.
     */
    private void showResults() {
        screenState = 2;
        if (view == null) {
            return;
        }
        view.showBeforeSearchLayout(false);
        view.showSearchingLayout(false);
        view.showAfterSearchLayout(true);
        view.showFooter(true);
        view.setupNearbies(new ArrayList<>(nearbyUsers.subList(skippedCount, nearbyUsers.size())));
        updateFooter();

        if (currentUser != null) {
            if (cardState == 0) {
                view.setCardStateToSendingRequest(currentUser, false);
            } else if (cardState == 1) {
                updateTimeLeft();
                view.setCardStateToWaitingForResponse(currentUser, timeLeft);
                startCountdown();
            } else if (cardState == 5) {
                view.setCardStateRequestTimedOut(currentUser, hasDailyQuota());
            } else if (cardState == 3) {
                view.setCardStateRequestAccepted(currentUser);
            } else if (cardState == 4) {
                view.setCardStateRequestRejected(currentUser);
            }
        }
    }

    /**
     * True once the quota has been fetched for this search, whether or not any requests remain.
     */
    private boolean hasDailyQuota() {
        return availableFlirts != null;
    }

    /**
     * Used at or above the limit gives the red finished text. Used 0 or 1 picks the singular
     * string and anything higher the plural; with limit 5, used 1 gives the singular string, 3 the
     * plural and 5 the finished text.
     */
    private void updateFooter() {
        if (view != null) {
            if (availableFlirts == null) {
                view.setFooter("", R.color.gray);
            } else {
                Integer limit = availableFlirts.getLimit();
                Integer used = availableFlirts.getUsed();

                if (used >= limit) {
                    view.setFooter(
                            LocaleController.getString("RadarDailyConsumption_finished", R.string.RadarDailyConsumption_finished),
                            R.color.red);
                } else if (used <= 1) {
                    String str = LocaleController.formatString("RadarDailyConsumption_one", R.string.RadarDailyConsumption_one, used, limit);
                    view.setFooter(str, R.color.darkGray);
                } else {
                    String str = LocaleController.formatString("RadarDailyConsumption", R.string.RadarDailyConsumption, used, limit);
                    view.setFooter(str, R.color.darkGray);
                }

            }
        }
    }

    private void showSearching() {
        screenState = 1;
        if (view == null) {
            return;
        }
        view.showBeforeSearchLayout(false);
        view.showSearchingLayout(true);
        view.showAfterSearchLayout(false);
        view.showFooter(false);
    }

    /**
     * The terms are shown only until they are accepted, and the search button stays disabled until
     * then.
     */
    private void showBeforeSearch() {
        screenState = 0;
        if (view == null) {
            return;
        }
        view.showBeforeSearchLayout(true);
        view.showSearchingLayout(false);
        view.showAfterSearchLayout(false);
        view.showFooter(false);
        boolean accepted = OddgramPrefs.getInstance(context).getBoolean("NEARBY_TERMS_ACCEPTED", false);
        view.showTermsAndConditions(!accepted, accepted);
        view.enableSearchButton(accepted);
    }

    /**
     * Stores the choice and only toggles the search button; the terms stay as they were until
     * showBeforeSearch runs again.
     */
    @Override
    public void acceptTerms(boolean accept) {
        OddgramPrefs.getInstance(context).edit().putBoolean("NEARBY_TERMS_ACCEPTED", accept).apply();
        if (view!=null) {
            view.enableSearchButton(accept);
        }
    }

    /**
     * Acts only on the results screen when the results are more than 300000 ms old; restored state
     * never sets searchStartTime, so it is not aged out. It steps past the skipped entries and
     * removes every later user except the one on the card, comparing by reference. For example, 8
     * results with skippedCount 2 and the card on the third user leave 3 entries, so 3 > 2 and the
     * card stays. With no card, the count equals skippedCount and the screen returns to
     * before-search.
     */
    @Override
    public void resume() {
        if (screenState == 2) {
            if (searchStartTime > 0 && System.currentTimeMillis() - searchStartTime > 300000L) {
                Iterator<UserDTO> iterator = nearbyUsers.iterator();
                for (int i = 0; i < skippedCount; i++) {
                    iterator.next();
                }
                while (iterator.hasNext()) {
                    UserDTO user = iterator.next();
                    if (user != currentUser) {
                        iterator.remove();
                    }
                }
                if (nearbyUsers.size() > skippedCount) {
                    showResults();
                } else {
                    showBeforeSearch();
                }
            }
        }
    }

    /**
     * Checks run in this order: network, permission, username, GPS, then the running-search guard.
     * Each failure stops without starting; only the network failure goes through onSearchFailed
     * and resets state. A new search clears the quota so it is fetched again, and fetches the
     * message texts for later requests.
     */
    @Override
    public void searchForNearbyPeople() {
        if (view == null) {
            return;
        }
        if (ConnectionsManager.isNetworkOnline() == false) {
            onSearchFailed(null, LocaleController.getString("NoNetwork", R.string.NoNetwork));
            return;
        }
        if (!AndroidUtilities.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            view.showRequestPermissionDialog();
            return;
        }
        if (UserConfig.getCurrentUser().username == null || UserConfig.getCurrentUser().username.length() < 1) {
            view.showChooseUsernameDialog();
            return;
        }
        if (!LocationService.isGpsEnabled(context)) {
            view.showEnableGpsDialog();
            return;
        }
        if (searching) {
            return;
        }

        searching = true;
        availableFlirts = null;
        ApiHelper.getInstance(context).fetchFlirtStartMessage();
        ApiHelper.getInstance(context).fetchFlirtConfirmMessage();
        showSearching();
        refreshSearch();
    }

    /**
     * Advancing skippedCount hides this user from later result lists; the countdown stops, but
     * cardState is left for the next card to set.
     */
    @Override
    public void skipCard() {
        skippedCount++;
        currentUser = null;
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * With the quota used up, the footer shakes and nothing is sent. Sending clears the radar
     * request block (with a toast if it was set), and cardState 0 lets the gapRequestSent and
     * gapRequestCouldNotBeSent replies be matched to this card.
     */
    @Override
    public void sendGapRequest(final UserDTO user) {
        if (availableFlirts.getUsed() >= availableFlirts.getLimit()) {
            if (view != null) {
                view.shakeFooter();
            }
            return;
        }
        setBlockRadarRequests(context, false);

        currentUser = user;
        cardState = 0;
        if (view != null) {
            view.setCardStateToSendingRequest(currentUser, true);
        }
        ApiHelper.getInstance(context).requestGap(userId, user.getId());
    }

    /**
     * Answers a received request on the server and in the database first. If it is still in the
     * list, its status is set, an accept sends the configured message to the sender, and it is
     * removed whatever the status.
     */
    @Override
    public void updateInGap(Long flirtId, FlirtStatus status) {
        ApiHelper.getInstance(context).updateGap(flirtId, status);
        updateFlirtStatusInDb(flirtId, status);
        FlirtDataDTO flirt = findIncomingFlirt(flirtId);
        if (flirt != null) {
            flirt.setStatus(status);
            if (status == FlirtStatus.accepted) {
                sendMessageToUsername(flirt.getFlirterUser().getUsername(), getAcceptedMessage());
            }
            incomingFlirts.remove(flirt);
        }
    }

    /**
     * Both messages come from preferences, with a built-in text used when the key is not set.
     */
    private String getAcceptedMessage() {
        return OddgramPrefs.getInstance(context).getString("ACCEPT_FLIRT_MSG", "گفتگوی آغاز شده از رادار پیام‌رسان");
    }

    private String getStartMessage() {
        return OddgramPrefs.getInstance(context).getString("START_FLIRT_MSG", "گفتگوی آغاز شده از رادار پیام‌رسان");
    }

    /**
     * A cached user is messaged at once. Otherwise the username is resolved over the network; on
     * the UI thread the returned users and chats are cached in memory and storage, and the message
     * goes to the first user returned. An error or an empty result sends nothing.
     */
    private void sendMessageToUsername(String username, final String message) {
        TLRPC.User user = MessagesController.getInstance().getUser(username);
        if (user != null) {
            sendTextMessage(user.id, message);
        } else {
            TLRPC.TL_contacts_resolveUsername req = new TLRPC.TL_contacts_resolveUsername();
            req.username = username;
            ConnectionsManager.getInstance().sendRequest(req, new RequestDelegate() {
                @Override
                public void run(final TLObject response, final TLRPC.TL_error error) {
                    AndroidUtilities.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error == null) {
                                TLRPC.TL_contacts_resolvedPeer res = (TLRPC.TL_contacts_resolvedPeer) response;
                                MessagesController.getInstance().putUsers(res.users, false);
                                MessagesController.getInstance().putChats(res.chats, false);
                                MessagesStorage.getInstance().putUsersAndChats(res.users, res.chats, false, true);

                                if (!res.users.isEmpty()) {
                                    sendTextMessage(res.users.get(0).id, message);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Entities are taken from the message text itself, so any formatting in it is kept when sent.
     */
    private void sendTextMessage(long userId, String message) {
        SendMessagesHelper.getInstance().sendMessage(message, userId, null, null, true,
                MessagesQuery.getEntities(new CharSequence[]{message}), null, null);
    }

    /**
     * Compares the primitive values, because == on two Long objects would compare references;
     * returns null when no held request matches.
     */
    private FlirtDataDTO findIncomingFlirt(Long flirtId) {
        for (FlirtDataDTO flirt : incomingFlirts) {
            if (flirtId.longValue() == flirt.getFlirtId().longValue()) {
                return flirt;
            }
        }
        return null;
    }

    /**
     * Each call does at most one step and returns; the step's reply comes back through
     * didReceivedNotification and calls this again. For a fresh search: no location leads to
     * startLocationUpdates; the fix calls this again and locateUser runs; userLocationUpdated sets
     * locationReady and the quota is fetched; gapDailyConsumptionResolved leads to
     * fetchNearbyPeople; nearbyPeopleResolved reaches setNearbyUsers.
     */
    private void refreshSearch() {
        setBlockRadarRequests(context, false);

        if (UserDataHelper.getInstance(context).isUserDataChanged()) {
            UserDataHelper.getInstance(context).updateUserData(true);
            return;
        }
        if (userId == null) {
            userId = UserDataHelper.getInstance(context).getUserId();
            if (userId == null) {
                onSearchFailed("userId is null", LocaleController.getString("UnexpectedError", R.string.UnexpectedError));
                return;
            }
        }

        if (location == null) {
            startLocationUpdates();
            return;
        }
        if (!locationReady) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            ApiHelper.getInstance(context).locateUser(latitude, longitude, true);
            return;
        }
        if (availableFlirts == null) {
            ApiHelper.getInstance(context).fetchDailyRadarConsumption("" + userId);
            return;
        }
        ApiHelper.getInstance(context).fetchNearbyPeople();
    }

    /**
     * The toast appears only when requests go from blocked to unblocked; the flag is stored either
     * way.
     */
    public static void setBlockRadarRequests(Context context, boolean block) {
        if (!block && isBlockingRequests(context)) {
            AndroidUtilities.showNiceToast(context, LocaleController.getString("RadarRequestsUnblocked", R.string.RadarRequestsUnblocked), Toast.LENGTH_LONG);
        }
        OddgramPrefs.getInstance(context).putBoolean("BLOCK_RADAR_REQUESTS", block);
    }

    public static boolean isBlockingRequests(Context context) {
        return OddgramPrefs.getInstance(context).getBoolean("BLOCK_RADAR_REQUESTS", false);
    }

    /**
     * Clears every piece of search progress so the next search starts from the first step. reason
     * is only logged, and info is shown to the user.
     */
    private void onSearchFailed(@Nullable String reason, @NonNull String info) {
        Log.d("RadarPresenterImpl", "searchingForNearbyPeopleFailed. reason = [" + reason + "], info = [" + info + "]");

        searching = false;
        locationReady = false;
        location = null;
        nearbyUsers.clear();
        availableFlirts = null;

        AndroidUtilities.showNiceToast(context, info, Toast.LENGTH_LONG);
        showBeforeSearch();
    }

    /**
     * The MapView is never attached to a layout; it only supplies the my-location layer. onCreate
     * is tried once on a background thread with errors ignored, then run again on the UI thread,
     * where the map is initialized. Location changes are reported through onLocationChanged, and
     * enabling my-location is caught in case it throws. The timeout is posted so the search goes
     * on even without a fix.
     */
    private void startLocationUpdates() {
        mapView = new MapView(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mapView.onCreate(null);
                } catch (Exception e) {
                }
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mapView != null && context != null) {
                            try {
                                mapView.onCreate(null);
                                MapsInitializer.initialize(context);
                                mapView.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap googleMap) {
                                        map = googleMap;
                                        map.setPadding(0, 0, 0, AndroidUtilities.dp(10));
                                        try {
                                            map.setMyLocationEnabled(true);
                                        } catch (Exception e3) {
                                            FileLog.e("tmessages", e3);
                                        }
                                        map.getUiSettings().setMyLocationButtonEnabled(false);
                                        map.getUiSettings().setZoomControlsEnabled(false);
                                        map.getUiSettings().setCompassEnabled(false);
                                        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                                            @Override
                                            public void onMyLocationChange(Location location) {
                                                RadarPresenterImpl.this.onLocationChanged(location);
                                            }
                                        });
                                    }
                                });
                                mapView.onResume();
                            } catch (Exception e) {
                                FileLog.e("tmessages", e);
                            }
                        }
                    }
                });
            }
        }).start();
        handler.postDelayed(searchTimeoutTask, 40000L);
    }

    /**
     * Stops updates before continuing, which destroys the map and removes the timeout, so the next
     * refreshSearch step starts from a single fix.
     */
    private void onLocationChanged(Location location) {
        this.location = location;
        stopLocationUpdates();
        refreshSearch();

        Log.d("RadarPresenterImpl", "onLocationChanged: new location = " + location.toString());
    }

    /**
     * Errors while destroying the map are ignored. Removing the timeout is harmless when the
     * timeout task itself is the caller.
     */
    private void stopLocationUpdates() {
        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (Exception ex) {
            }
        }
        mapView = null;
        map = null;
        handler.removeCallbacks(searchTimeoutTask);
    }

    /**
     * The query and processFlirts both run on the storage queue. Rows whose time lies in the past
     * 3600000 ms are read, and rows that fromCursor returns as null are skipped. A database error
     * is logged and nothing is posted, so loaded stays false.
     */
    private void loadState() {
        MessagesController.getInstance();
        MessagesStorage.getInstance().getStorageQueue().postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = MessagesStorage.getInstance().getDatabase();
                try {
                    Log.d("RadarPresenterImpl", "loadState");

                    long now = System.currentTimeMillis();
                    String sql = "SELECT * FROM radar_flirts " +
                            "WHERE time BETWEEN " + (now - 3600000L) + " AND " + now;
                    SQLiteCursor c = db.queryFinalized(sql);
                    List<FlirtDataDTO> flirts = new ArrayList<>();
                    while (c.next()) {
                        FlirtDataDTO flirtData = FlirtDataDTO.fromCursor(c);
                        if (flirtData != null) {
                            flirts.add(flirtData);
                        }
                    }
                    c.dispose();
                    processFlirts(flirts);

                } catch (SQLiteException e) {
                    FileLog.e("RadarPresenterImpl", e);
                }

            }
        });
    }

    /**
     * Outgoing requests are kept when pending or expired, incoming ones only when pending, and
     * each needs its user row in teletalk_users or it is dropped. The lists are handed back on the
     * UI thread, where the presenter's own lists are changed.
     */
    private void processFlirts(List<FlirtDataDTO> flirts) {
        Log.d("RadarPresenterImpl", "processFlirts() called with: flirts = [" + flirts + "]");

        final List<FlirtDataDTO> incoming = new ArrayList<>();
        final List<FlirtDataDTO> outgoing = new ArrayList<>();

        for (FlirtDataDTO flirt : flirts) {
            if (flirt.isOut) {
                if (flirt.getStatus() == FlirtStatus.expired || flirt.getStatus() == FlirtStatus.pending) {
                    UserDTO flirteeUser = findUser(flirt.getFlirteeId());
                    if (flirteeUser != null) {
                        flirt.setFlirteeUser(flirteeUser);
                        outgoing.add(flirt);
                    }
                }
            } else {
                if (flirt.getStatus() == FlirtStatus.pending) {
                    UserDTO flirterUser = findUser(flirt.getFlirterId());
                    if (flirterUser != null) {
                        flirt.setFlirterUser(flirterUser);
                        incoming.add(flirt);
                    }
                }
            }
        }
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.radarStateLoaded, incoming, outgoing);
            }
        });
    }

    /**
     * Runs on the caller's thread, which is the storage queue here. Returns the first matching
     * row, or null when there is no row or the query fails.
     */
    private UserDTO findUser(Long id) {
        UserDTO user = null;
        SQLiteDatabase db = MessagesStorage.getInstance().getDatabase();
        try {
            String sql = "SELECT * FROM teletalk_users WHERE id = " + id;
            SQLiteCursor cursor = db.queryFinalized(sql);
            if (cursor.next()) {
                user = UserDTO.fromCursor(cursor);
            }
            cursor.dispose();
        } catch (SQLiteException e) {
            FileLog.e("RadarPresenterImpl", e);
        }
        return user;
    }

    /**
     * Runs later on the storage queue. The status is stored as its enum ordinal, so changing the
     * order of FlirtStatus constants changes the meaning of stored rows. If no row has the id,
     * nothing changes.
     */
    private void updateFlirtStatusInDb(final Long flirtId, final FlirtStatus status) {
        MessagesStorage.getInstance().getStorageQueue().postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteDatabase db = MessagesStorage.getInstance().getDatabase();
                    SQLitePreparedStatement st;
                    st = db.executeFast("UPDATE radar_flirts set status = ? WHERE flirt_id = ?");
                    st.bindInteger(1, status.ordinal());
                    st.bindLong(2, flirtId);
                    st.step();
                    st.dispose();
                } catch (SQLiteException e) {
                    FileLog.e("RadarPresenterImpl", e);
                }
            }
        });
    }

    /**
     * If no fix arrives within 40000 ms, the map is stopped and the search goes on with the last
     * known location or, if there is none, a random one from LocationService.
     */
    private static class SearchTimeoutTask extends WeakReferenceRunnable<RadarPresenterImpl> {
        public SearchTimeoutTask(RadarPresenterImpl impl) {
            super(impl);
        }

        @Override
        public void onReferentReady(RadarPresenterImpl ref) {
            ref.stopLocationUpdates();
            Location last = LocationService.lastKnownLocation();
            if (last == null) {
                last = LocationService.createRandomLocation();
            }
            ref.onLocationChanged(last);
        }
    }

    /**
     * Runs on the UI thread once per second: resync, show, then decrement, and time out when the
     * count falls below zero. With timeLeft 2 the ticks show 2, 1 and 0, and the third tick drops
     * it to -1, so the card shows timed out and the request is marked expired in memory and in the
     * database.
     */
    private static class FlirtCountdownTask extends WeakReferenceRunnable<RadarPresenterImpl> {
        public FlirtCountdownTask(RadarPresenterImpl impl) {
            super(impl);
        }

        @Override
        public void onReferentReady(RadarPresenterImpl ref) {
            ref.updateTimeLeft();

            if (ref.view != null) {
                ref.view.setCardTimeLeft(ref.currentUser, ref.timeLeft);
            }
            ref.timeLeft--;

            if (ref.timeLeft < 0) {
                if (ref.view != null) {
                    ref.view.setCardStateRequestTimedOut(ref.currentUser, ref.hasDailyQuota());
                }
                ref.cardState = 5;

                ref.currentFlirt.setStatus(FlirtStatus.expired);
                ref.updateFlirtStatusInDb(ref.currentFlirt.getFlirtId(), FlirtStatus.expired);

                if (ref.timer != null) {
                    ref.timer.cancel();
                }
            }
        }
    }

    /**
     * The local count is replaced only when it differs from the request's own value by more than
     * one second, so normal one-second drift does not make the display jump; local 30 against 29
     * stays 30, while against 27 it becomes 27.
     */
    private void updateTimeLeft() {
        int timeLeftInServer = currentFlirt.getTimeLeft();
        if (Math.abs(timeLeftInServer - timeLeft) > 1) {
            timeLeft = timeLeftInServer;
        }
    }
}
