/*
 * Gives apps a public handle to the ad and splash features of a shared NorsalixInternal, with each
 * method forwarding straight to it. create sets the global log level, wraps the instance and
 * records the handle in a static list. release takes the handle out of that list and shuts the
 * shared instance down only when no handles are left.
 */
package io.norsalix;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Public handle over a shared NorsalixInternal. The static references list counts live handles so
 * the shared instance is released only with the last one.
 */
public class Norsalix {

    /**
     * These values match the android.util.Log priorities from VERBOSE (2) to ERROR (6); NO_LOG
     * (100) is above all of them.
     */
    public static final int LOG_LEVEL_NO_LOG = 100;
    public static final int LOG_LEVEL_ERROR = 6;
    public static final int LOG_LEVEL_WARN = 5;
    public static final int LOG_LEVEL_INFO = 4;
    public static final int LOG_LEVEL_DEBUG = 3;
    public static final int LOG_LEVEL_VERBOSE = 2;

    /**
     * This list is synchronized so that create and release can add and remove handles from
     * different threads.
     */
    private static List<Norsalix> references = Collections.synchronizedList(new ArrayList<Norsalix>());

    NorsalixInternal instance;

    private Norsalix(NorsalixInternal instance) {
        this.instance = instance;
    }

    /**
     * The log level is static, so the value passed here also applies to every handle created
     * earlier.
     */
    public static Norsalix create(Context context, String[] govAppKeys, int logLevel) {
        NorsalixLog.setLogLevel(logLevel);
        Norsalix norsalix = new Norsalix(NorsalixInternal.getInstance(context, govAppKeys));
        references.add(norsalix);
        return norsalix;
    }

    public static Norsalix create(Context context, String[] govAppKeys) {
        return create(context, govAppKeys, LOG_LEVEL_INFO);
    }

    /**
     * The null check means a second call does nothing. Other methods must not be called after this
     * one, because they use instance without checking it.
     */
    public void release() {
        if (instance != null) {
            references.remove(this);
            // For example, with two handles, the first release leaves a size of 1 and nothing is
            // shut down; the second leaves 0 and calls internalRelease.
            if (references.size() == 0) {
                instance.internalRelease();
            }
            instance = null;
        }
    }

    public boolean isSplashAvailable() {
        return instance.isSplashAvailable();
    }

    public URAd getURAd(URAd.Options options) {
        return instance.getURAd(options);
    }

    public void onURAdRendered(String secretKey) {
        instance.onURAdRendered(secretKey);
    }

    public void onURAdClicked(String secretKey) {
        instance.onURAdClicked(secretKey);
    }

    public void onURAdLandingClicked(String secretKey) {
        instance.onURAdLandingClicked(secretKey);
    }

    public ListItemAd getListItemAd(String placement) {
        return instance.getListItemAd(placement);
    }

    public void onListItemAdRendered(String secretKey) {
        instance.onListItemRendered(secretKey);
    }

    public void onListItemAdClicked(String secretKey) {
        instance.onListItemAdClicked(secretKey);
    }

    public void onListItemAdLandingClicked(final String secretKey) {
        instance.onListItemLandingClicked(secretKey);
    }

    /**
     * This sets a static field, so the provider is shared by all handles and can be set before any
     * handle exists.
     */
    public static void setTelegramClientDataProvider(TelegramClientDataProvider provider) {
        GoalActionMeter.telegramClientDataProvider = provider;
    }
}
