/*
 * Checks AppUsageTracker's rules for the survey, the rate prompt and the join-channel dialog
 * against OddgramPrefs. Each test starts from cleared preferences, an empty messenger cloud and a
 * fixed current user. setTime moves stored timestamps back, so the 48-hour thresholds can be
 * crossed without waiting. Each shouldShow check is asked again after every change, which also
 * pins down the order in which the marks switch a prompt off.
 */
package org.telegram.hojjat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

/**
 * The survey, rate prompt and join-channel rules as the messenger's screens ask them; times are
 * moved back by rewriting the marks the tracker stores.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUsageTrackerTest {
    /**
     * setTime multiplies by this, so 49 hours is 176,400,000 ms.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    private Application app;
    private OddgramPrefs prefs;

    @Before
    public void freshPrefs() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singleton keeps the first application's preferences; this test's application gets its own.
        Field instance = OddgramPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        prefs = OddgramPrefs.getInstance(app);
        // Wiping the preferences removes values left by earlier tests.
        prefs.edit().clear().commit();
        // The join-channel rule reads channel membership from the cloud, so the cloud is emptied
        // too.
        ConnectionsManager.getInstance().cloud().clear();
        TLRPC.User me = new TLRPC.User();
        me.id = 1001;
        me.self = true;
        UserConfig.setCurrentUser(me);
    }

    /**
     * Stores "now" minus hoursAgo hours under key; setTime(key, 47), for example, writes a time
     * 169,200,000 ms ago, just under two days.
     */
    private void setTime(String key, long hoursAgo) {
        prefs.edit().putLong(key, System.currentTimeMillis() - hoursAgo * HOUR).commit();
    }

    @Test
    public void theSurveyWaitsTwoDaysEightOpensAndTwoNearbyOpens() {
        for (int i = 0; i < 8; i++) {
            AppUsageTracker.recordAppOpen(app);
        }
        // Eight calls give a count of 8, and the first open time is set within the last few
        // seconds.
        assertEquals(8, prefs.getInt("APP_OPENED_COUNT", 0));
        long first = prefs.getLong("APP_FIRST_OPEN_TIME", 0);
        assertTrue(System.currentTimeMillis() - first < 5000);
        AppUsageTracker.recordNearbyOpen(app);
        AppUsageTracker.recordNearbyOpenAgain(app);
        // The opens and nearby opens are present, but the first open is only seconds old, so the
        // survey is held back.
        assertFalse(AppUsageTracker.shouldShowSurvey(app));

        // 47 hours stays under the 48-hour wait, and 49 passes it.
        setTime("APP_FIRST_OPEN_TIME", 47);
        assertFalse(AppUsageTracker.shouldShowSurvey(app));
        setTime("APP_FIRST_OPEN_TIME", 49);
        // A further open after the time was moved back keeps the earlier first-open time instead
        // of resetting it.
        AppUsageTracker.recordAppOpen(app);
        assertTrue(prefs.getLong("APP_FIRST_OPEN_TIME", 0) < first);
        assertTrue(AppUsageTracker.shouldShowSurvey(app));

        // Seven opens is one short of eight. Restoring 8 while setting one nearby open shows that
        // two nearby opens are needed, and recordNearbyOpen supplies the second.
        prefs.edit().putInt("APP_OPENED_COUNT", 7).commit();
        assertFalse(AppUsageTracker.shouldShowSurvey(app));
        prefs.edit().putInt("APP_OPENED_COUNT", 8).putInt("NEARBY_ACTIVITY_OPENED", 1).commit();
        assertFalse(AppUsageTracker.shouldShowSurvey(app));
        AppUsageTracker.recordNearbyOpen(app);
        assertTrue(AppUsageTracker.shouldShowSurvey(app));
        // Once shown, the survey is not offered again, even though every other condition still
        // holds.
        AppUsageTracker.markSurveyShown(app);
        assertFalse(AppUsageTracker.shouldShowSurvey(app));
    }

    @Test
    public void theRatePromptComesTwoDaysAfterItWasPostponed() {
        // With no postpone time stored there is no prompt; it appears only 48 hours after
        // postponeRatePrompt.
        assertFalse(AppUsageTracker.shouldShowRatePrompt(app));
        AppUsageTracker.postponeRatePrompt(app);
        assertFalse(AppUsageTracker.shouldShowRatePrompt(app));
        setTime("GIVING_5STAR_POSTPONE_TIME", 49);
        assertTrue(AppUsageTracker.shouldShowRatePrompt(app));
        AppUsageTracker.markUserRated(app);
        assertFalse(AppUsageTracker.shouldShowRatePrompt(app));
        // Undoing the rated flag leaves disableRatePrompt as the only reason for the last false.
        prefs.edit().putBoolean("USER_RATED_FOR_APP", false).commit();
        AppUsageTracker.disableRatePrompt(app);
        assertFalse(AppUsageTracker.shouldShowRatePrompt(app));
    }

    @Test
    public void theJoinChannelDialogComesTwoDaysAfterTheFirstOpenToNonMembers() {
        // With no first-open time stored, there is no dialog.
        assertFalse(AppUsageTracker.shouldShowJoinChannelDialog(app));
        setTime("APP_FIRST_OPEN_TIME", 47);
        assertFalse(AppUsageTracker.shouldShowJoinChannelDialog(app));
        setTime("APP_FIRST_OPEN_TIME", 49);
        assertTrue(AppUsageTracker.shouldShowJoinChannelDialog(app));

        // The current user's membership of the app's channel in the messenger's cloud.
        TLRPC.TL_channel channel = new TLRPC.TL_channel();
        // A channel stored in the cloud with left unset counts as joined and hides the dialog;
        // storing it again with left set brings the dialog back.
        channel.id = 20;
        channel.title = "TeleTalk";
        channel.username = "teletalk";
        ConnectionsManager.getInstance().cloud().putChat(channel);
        assertFalse(AppUsageTracker.shouldShowJoinChannelDialog(app));
        channel.left = true;
        ConnectionsManager.getInstance().cloud().putChat(channel);
        assertTrue(AppUsageTracker.shouldShowJoinChannelDialog(app));

        AppUsageTracker.markJoinChannelDialogShown(app);
        // After the mark, the dialog stays off even for a non-member past two days.
        assertFalse(AppUsageTracker.shouldShowJoinChannelDialog(app));
    }
}
