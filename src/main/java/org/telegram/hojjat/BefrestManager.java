/*
 * Keeps one process-wide manager that restarts the Befrest push client whenever NotificationCenter
 * posts befrestAuthChanged. Building the instance registers it as an observer. connect then resets
 * the Befrest topics, sets the channel id from the stored user id, applies the auth token if one
 * was given, and starts the client. connect does nothing while no user id is stored.
 */
package org.telegram.hojjat;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;

import org.telegram.messenger.BuildVars;
import org.telegram.messenger.NotificationCenter;

import rest.bef.Befrest;
import rest.bef.BefrestFactory;

public class BefrestManager implements NotificationCenter.NotificationCenterDelegate {
    private static BefrestManager instance;
    private Context context;
    int[] observedNotifications;

    /**
     * Double-checked lazy creation: the context from the first call is kept, and later contexts
     * are ignored.
     */
    public static BefrestManager getInstance(Context context) {
        BefrestManager localInstance = instance;
        if (localInstance == null) {
            synchronized (BefrestManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new BefrestManager(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Registration happens here, so the observer is live as soon as getInstance first returns.
     */
    public BefrestManager(Context context) {
        this.context = context;
        observedNotifications = new int[]{
                NotificationCenter.befrestAuthChanged
        };
        registerObserver();
    }

    private void registerObserver() {
        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        for (int observedNotification : observedNotifications) {
            notificationCenter.addObserver(this, observedNotification);
        }
    }


    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.befrestAuthChanged) {
            // args[0] is cast to String; a null auth makes connect skip setAuth.
            connect((String) args[0]);
        }
    }

    public void connect(@Nullable String auth) {
        final Long userId = UserDataHelper.getInstance(context).getUserId();
        if (userId != null) {
            Befrest befrest = BefrestFactory.getInstance(context);
            configureTopics(befrest);
            // placeholder for the Befrest user id
            befrest.setUId(0L)
                    .setChId("" + userId);
            if (auth != null)
                befrest.setAuth(auth);
            befrest.start();
        }
    }

    /**
     * Removes every current topic, then subscribes to the build version, the Android SDK level
     * and, in debug builds, beta. An exception is printed and skips the remaining steps.
     */
    private void configureTopics(Befrest befrest) {
        try {
            String[] currentTopics = befrest.getCurrentTopics();
            for (String topic : currentTopics) {
                befrest.removeTopic(topic);
            }
            befrest.addTopic("" + BuildVars.BUILD_VERSION);
            befrest.addTopic("" + Build.VERSION.SDK_INT);
            if (BuildVars.DEBUG_VERSION)
                befrest.addTopic("beta");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
