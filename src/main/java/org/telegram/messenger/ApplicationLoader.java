package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

import com.squareup.picasso.Picasso;

import org.telegram.hojjat.AppFeatures;
import org.telegram.hojjat.AppUsageTracker;
import org.telegram.hojjat.ImagesCache;
import org.telegram.hojjat.UserDataHelper;
import org.telegram.hojjat.network.ApiHelper;

/**
 * The application: keeps its context for the code that has none at hand, and whether the main
 * interface is paused, and starts what the app runs at start.
 */
public class ApplicationLoader extends Application {
    public static volatile Context applicationContext;
    public static volatile boolean mainInterfacePaused = true;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        // Features are read by the screens, so they are loaded before anything else runs.
        AppFeatures.loadFeatures(this);
        ApiHelper.getInstance(this).fetchAppFeatures();
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this)
                    .memoryCache(new ImagesCache((int) (Runtime.getRuntime().maxMemory() / 8))).build());
        } catch (IllegalStateException e) {
            // The singleton outlives an application made again in the same process (tests).
        }
        UserDataHelper.getInstance(this);
        AppUsageTracker.recordAppOpen(this);
    }
}
