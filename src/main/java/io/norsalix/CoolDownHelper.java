package io.norsalix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Spaces list-item ads: after one is rendered, no other is served for the cool down, 60 seconds
 * unless the ad server's answer sets another ("licd", seconds). Kept in prefs
 * "NORSALIX_COOL_DOWN" so it holds across restarts.
 */
class CoolDownHelper {
    private static final long DEFAULT_LIST_ITEM_COOL_DOWN = 60;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("NORSALIX_COOL_DOWN", Context.MODE_PRIVATE);
    }

    static boolean shouldShowListItem(Context context) {
        SharedPreferences prefs = prefs(context);
        long coolDown = prefs.getLong("li_cool_down", DEFAULT_LIST_ITEM_COOL_DOWN) * 1000;
        return System.currentTimeMillis() - prefs.getLong("li_rendered", 0) >= coolDown;
    }

    static void listItemRendered(Context context) {
        prefs(context).edit().putLong("li_rendered", System.currentTimeMillis()).apply();
    }

    static void setListItemCoolDown(Context context, long seconds) {
        prefs(context).edit().putLong("li_cool_down", seconds).apply();
    }
}
