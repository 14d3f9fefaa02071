package io.norsalix;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

/**
 * Keeps the goal report (install or channel join) of each served ad under the ad's secret, in
 * prefs "NORSALIX_GOAL_REPORTS", as ReportDto.asJson text.
 */
class GoalActionMeter {
    private static final String TAG = "NORSALIX-GoalMeter";
    private static GoalActionMeter instance;

    /**
     * Set through Norsalix.setTelegramClientDataProvider; applies to every handle.
     */
    static TelegramClientDataProvider telegramClientDataProvider;

    private final Context appContext;
    private final SharedPreferences prefs;

    private GoalActionMeter(Context appContext) {
        this.appContext = appContext;
        prefs = appContext.getSharedPreferences("NORSALIX_GOAL_REPORTS", Context.MODE_PRIVATE);
    }

    static synchronized GoalActionMeter getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new GoalActionMeter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * An ad without a report keeps nothing.
     */
    void persistReport(String secret, ReportDto report) {
        if (report == null) {
            return;
        }
        try {
            prefs.edit().putString(secret, report.asJson().toString()).apply();
        } catch (JSONException e) {
            NorsalixLog.e(TAG, "persistReport", e);
        }
    }
}
