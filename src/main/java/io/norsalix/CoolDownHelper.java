package io.norsalix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Spaces list-item ads: after one is rendered, no other is served for 60 seconds. Kept in prefs
 * "NORSALIX_COOL_DOWN" so it holds across restarts.
 */
class CoolDownHelper {
    private static final long LIST_ITEM_COOL_DOWN = 60 * 1000;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("NORSALIX_COOL_DOWN", Context.MODE_PRIVATE);
    }

    static boolean shouldShowListItem(Context context) {
        SharedPreferences prefs = prefs(context);
        return System.currentTimeMillis() - prefs.getLong("li_rendered", 0) >= LIST_ITEM_COOL_DOWN;
    }

    static void listItemRendered(Context context) {
        prefs(context).edit().putLong("li_rendered", System.currentTimeMillis()).apply();
    }
}
