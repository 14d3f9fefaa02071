/*
 * Keeps usage counters and one-time flags in the shared OddgramPrefs store and turns them into
 * yes/no decisions for a survey, a rating prompt and a channel-join dialog. The record methods
 * increment counts or stamp times, and the should methods read them. The mark, postpone and
 * disable methods write the flags or times that change what those checks return afterwards.
 */
package org.telegram.hojjat;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.messenger.AndroidUtilities;

public class AppUsageTracker {

    public static void recordNearbyOpen(Context context) {
        OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        // A missing key counts from 0, so the first call stores 1.
        prefs.edit().putInt("NEARBY_ACTIVITY_OPENED", prefs.getInt("NEARBY_ACTIVITY_OPENED", 0) + 1).apply();
    }

    public static void recordNearbyOpenAgain(Context context) {
        OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        prefs.edit().putInt("NEARBY_ACTIVITY_OPENED", prefs.getInt("NEARBY_ACTIVITY_OPENED", 0) + 1).apply();
    }

    public static void recordAppOpen(Context context) {
        OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("APP_OPENED_COUNT", prefs.getInt("APP_OPENED_COUNT", 0) + 1);
        // Stamped only while the stored value is 0, so later opens never overwrite the first open
        // time.
        if(prefs.getLong("APP_FIRST_OPEN_TIME", 0L) == 0) {
            editor.putLong("APP_FIRST_OPEN_TIME", System.currentTimeMillis());
        }
        editor.apply();
    }


    public static boolean shouldShowSurvey(Context context) {
        OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        boolean surveyShown = prefs.getBoolean("SURVEY_DIALOG_SHOWN",false);
        if(surveyShown){
            return false;
        }

        int nearbyOpenCount = prefs.getInt("NEARBY_ACTIVITY_OPENED", 0);
        // Both reads use the same key, so the sum tested below is twice the nearby count. For
        // example, 2 nearby opens give 4 and pass.
        int nearby = prefs.getInt("NEARBY_ACTIVITY_OPENED", 0);
        int appOpenCount = prefs.getInt("APP_OPENED_COUNT", 0);
        long firstOpenTime = prefs.getLong("APP_FIRST_OPEN_TIME", 0);

        // 48 hours in milliseconds (172,800,000). If no first-open time was stored, the default 0
        // makes this true at once, leaving only the counts to decide.
        if(System.currentTimeMillis()-firstOpenTime>48L*60L*60L*1000L) {
            if (appOpenCount >= 8 && nearby + nearbyOpenCount >= 4) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldShowRatePrompt(Context context) {
        OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        boolean alreadyRated = prefs.getBoolean("USER_RATED_FOR_APP",false);
        boolean notAsk = prefs.getBoolean("DO_NOT_ASK_ME_FOR_5STAR",false);
        if(alreadyRated || notAsk){
            return false;
        }

        long postponeTime = prefs.getLong("GIVING_5STAR_POSTPONE_TIME", 0L);
        // Zero means postponeRatePrompt has never run, and then the prompt is not shown at all.
        // Otherwise it becomes due once 48 hours have passed since the postpone.
        if(postponeTime!=0) {
            if (System.currentTimeMillis() - postponeTime > 48L * 60L * 60L * 1000L) {
                return true;
            }
        }
        return false;
    }

    public static void markUserRated(Context context) {
        OddgramPrefs.getInstance(context).edit().putBoolean("USER_RATED_FOR_APP", true).apply();
    }

    public static void postponeRatePrompt(Context context) {
        OddgramPrefs.getInstance(context).edit().putLong("GIVING_5STAR_POSTPONE_TIME", System.currentTimeMillis()).apply();
    }

    public static void disableRatePrompt(Context context) {
        OddgramPrefs.getInstance(context).edit().putBoolean("DO_NOT_ASK_ME_FOR_5STAR",true).apply();
    }

    public static void markSurveyShown(Context context) {
        OddgramPrefs.getInstance(context).edit().putBoolean("SURVEY_DIALOG_SHOWN", true).apply();
    }

    public static boolean shouldShowJoinChannelDialog(Context context) {
        OddgramPrefs prefs = OddgramPrefs.getInstance(context);
        boolean shown = prefs.getBoolean("JOIN_TT_CH_DIALOG_SHOWN", false);
        if(shown){
            return false;
        }
        boolean isMember = AndroidUtilities.isTeletalkChannelMember();
        if(isMember) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Defaulting to now treats a missing first-open time as a fresh open, so the dialog waits
        // a full 48 hours after recordAppOpen first stores the time.
        long firstOpenTime = prefs.getLong("APP_FIRST_OPEN_TIME", now);
        if(now-firstOpenTime>48L*60L*60L*1000L) {
            return true;
        }
        return false;
    }

    public static void markJoinChannelDialogShown(Context context) {
        OddgramPrefs.getInstance(context).edit().putBoolean("JOIN_TT_CH_DIALOG_SHOWN", true).apply();
    }
}
