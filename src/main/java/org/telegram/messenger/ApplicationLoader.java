package org.telegram.messenger;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.squareup.picasso.Picasso;

import org.telegram.hojjat.AppFeatures;
import org.telegram.hojjat.AppUsageTracker;
import org.telegram.hojjat.BefrestManager;
import org.telegram.hojjat.CampaignInstallTracker;
import org.telegram.hojjat.LocationService;
import org.telegram.hojjat.UserDataHelper;
import org.telegram.hojjat.network.ApiHelper;
import org.telegram.hojjat.ui.Modules.Radar.RadarPresenterImpl;
import org.telegram.norsalix.NorsalixHolder;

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
            // Picasso keeps its bitmaps in the image loader's ImagesCache: one byte budget for both.
            Picasso.setSingletonInstance(new Picasso.Builder(this)
                    .memoryCache(ImageLoader.getInstance().getMemCache()).build());
        } catch (IllegalStateException e) {
            // The singleton outlives an application made again in the same process (tests).
        }
        UserDataHelper.getInstance(this);
        AppUsageTracker.recordAppOpen(this);
        RadarPresenterImpl.getInstance(this).start();
        startService(new Intent(this, LocationService.class));
        CampaignInstallTracker.trackInstallOnce(this);
        BefrestManager.getInstance(this).connect(null);
        // The ad client fetches its ads while the app starts, so the home has them when shown.
        NorsalixHolder.getNorsalix(this);
    }
}
