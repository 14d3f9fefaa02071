/*
 * Holds the enabled feature names and string parameters in static fields and answers feature
 * checks from them. loadFeatures must run before any other method, since it is what sets both
 * fields. It starts from a fixed list of trending defaults and replaces it with the spec stored as
 * JSON in shared preferences, if one is there. updateFeatures saves a new spec, compares the old
 * and new feature lists, swaps them in, and posts appFeaturesChanged with bit flags that name the
 * groups that changed.
 */
package org.telegram.hojjat;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telegram.hojjat.DTOS.FeatureSpecDTO;
import org.telegram.messenger.NotificationCenter;

public class AppFeatures {
    /**
     * Null until loadFeatures runs; every query method below dereferences it.
     */
    static List<String> features;
    static Map<String, String> params;

    public static void loadFeatures(Context context) {
        List<String> defaultFeatures = new ArrayList<>();
        defaultFeatures.add("trending");
        defaultFeatures.add("trending.video");
        defaultFeatures.add("trending.gif");
        defaultFeatures.add("trending.text");
        defaultFeatures.add("trending.image");
        features = defaultFeatures;
        params = new HashMap<>();
        SharedPreferences sharedPref = context.getSharedPreferences("APP_FEATURES_PREFS", Context.MODE_PRIVATE);
        String json = sharedPref.getString("FEATURES_SPECS", null);
        // With nothing stored, the defaults set above stay in force.
        if (json != null) {
            try {
                // Any exception from parsing is swallowed by the empty catch, so a spec that fails
                // to parse leaves the defaults in place.
                FeatureSpecDTO spec = new Gson().fromJson(json, FeatureSpecDTO.class);
                features = spec.getFeatures();
                params = spec.getParams();

            } catch (Exception e) {
            }
        }
    }

    public static void updateFeatures(Context context, FeatureSpecDTO spec) {
        SharedPreferences sharedPref = context.getSharedPreferences("APP_FEATURES_PREFS", Context.MODE_PRIVATE);
        // Saved so that the next loadFeatures call restores this spec.
        sharedPref.edit().putString("FEATURES_SPECS", new Gson().toJson(spec)).apply();


        // Each XOR is true when a name is in exactly one of the two lists. Example: old [trending,
        // trending.gif], new [radar, trending]: radar and trending.gif differ, so changed = 1 | 2
        // = 3; adding ghost to the new list as well would give 7.
        List<String> newFeatures = spec.getFeatures();
        // bit flags: 1 = radar or trending, 2 = trending types, 4 = ghost
        int changed = 0;
        /// RADAR & TRENDING FEATURES /////////////////////////////////////////
        if (features.contains("radar") ^ newFeatures.contains("radar"))
            changed |= 1;
        if (features.contains("trending") ^ newFeatures.contains("trending"))
            changed |= 1;
        /// TRENDING TYPES ////////////////////////////////////////////////////
        if (features.contains("trending.audio") ^ newFeatures.contains("trending.audio")
                || features.contains("trending.video") ^ newFeatures.contains("trending.video")
                || features.contains("trending.gif") ^ newFeatures.contains("trending.gif")
                || features.contains("trending.text") ^ newFeatures.contains("trending.text")
                || features.contains("trending.image") ^ newFeatures.contains("trending.image"))
            changed |= 2;
        /// GHOST FEATURE //////////////////////////////////////////////////////
        if (features.contains("ghost") ^ newFeatures.contains("ghost"))
            changed |= 4;
        // Replaced only after the comparison, which needs the old list.
        features = newFeatures;
        params = spec.getParams();
        // Posted even when changed is 0.
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.appFeaturesChanged, changed);
    }

    public static boolean isRadarEnabled() {
        return features.contains("radar");
    }

    public static boolean isTrendingEnabled() {
        return features.contains("trending");
    }

    public static boolean isGhostAllowed() {
        // Inverted: listing ghost turns ghost off.
        return !features.contains("ghost");
    }

    /**
     * Checked in the order video, image, gif, text; trending.audio has no mapping here. If none of
     * them is listed, video alone is returned, so the list is never empty.
     */
    public static List<MessageMediaType> getTrendingTypes() {
        List<MessageMediaType> trendingTypes = new ArrayList<>();
        if (features.contains("trending.video"))
            trendingTypes.add(MessageMediaType.video);
        if (features.contains("trending.image"))
            trendingTypes.add(MessageMediaType.image);
        if (features.contains("trending.gif"))
            trendingTypes.add(MessageMediaType.gif);
        if (features.contains("trending.text"))
            trendingTypes.add(MessageMediaType.text);
        if (trendingTypes.isEmpty())
            trendingTypes.add(MessageMediaType.video);
        return trendingTypes;
    }

    /**
     * Each adv sub-feature needs both the adv name and its own name to be listed.
     */
    public static boolean hasAdvSubtitle() {
        return features.contains("adv") && features.contains("adv.subtitle");
    }

    public static boolean hasAdvSplash() {
        return features.contains("adv") && features.contains("adv.splash");
    }

    public static boolean hasAdvUrad() {
        return features.contains("adv") && features.contains("adv.urad");
    }

    /**
     * Falls back to defaultCooldown when the key is missing or not an integer; a missing key gives
     * parseInt(null), which throws NumberFormatException into the catch.
     */
    public static int advUradCooldown(int defaultCooldown) {
        int cooldown = defaultCooldown;
        try {
            cooldown = Integer.parseInt(params.get("adv.urad.cooldown"));
        } catch (Exception e) {
        }
        return cooldown;
    }

    /**
     * Same fallback rule as advUradCooldown, applied to adv.urad.duration.
     */
    public static int advUradDuration(int defaultDuration) {
        int duration = defaultDuration;
        try {
            duration = Integer.parseInt(params.get("adv.urad.duration"));
        } catch (Exception e) {
        }
        return duration;
    }
}
