package io.norsalix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, per ad order, the newest version that was rendered and how many times it was rendered
 * (prefs "NORSALIX_AD_VERSIONS"). An ad is outdated once a newer version of it was rendered, or
 * once its own version was rendered maxView times.
 */
class AdVersionKeeper {
    private static SharedPreferences prefs;

    /**
     * Called by NorsalixInternal when it is created; before that nothing is kept.
     */
    static synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("NORSALIX_AD_VERSIONS", Context.MODE_PRIVATE);
    }

    static synchronized void adRendered(Ad ad) {
        if (prefs == null) {
            return;
        }
        String order = ad.getOrder();
        int keptVersion = prefs.getInt("v" + order, Integer.MIN_VALUE);
        if (ad.data.version > keptVersion) {
            prefs.edit().putInt("v" + order, ad.data.version).putInt("n" + order, 1).apply();
        } else if (ad.data.version == keptVersion) {
            prefs.edit().putInt("n" + order, prefs.getInt("n" + order, 0) + 1).apply();
        }
    }

    static synchronized boolean isOutdated(Ad ad) {
        if (prefs == null) {
            return false;
        }
        String order = ad.getOrder();
        int keptVersion = prefs.getInt("v" + order, Integer.MIN_VALUE);
        return keptVersion > ad.data.version
                || (keptVersion == ad.data.version && prefs.getInt("n" + order, 0) >= ad.data.maxView);
    }
}
