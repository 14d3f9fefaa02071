package io.norsalix;

import android.util.Log;

/**
 * Log of the ad code. Levels are android.util.Log's (Norsalix.LOG_LEVEL_*); a message is written
 * when its level is at least the level set, so LOG_LEVEL_NO_LOG silences everything.
 */
class NorsalixLog {
    private static int logLevel = Norsalix.LOG_LEVEL_INFO;

    static void setLogLevel(int level) {
        logLevel = level;
    }

    static void d(String tag, String message) {
        if (logLevel <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    static void e(String tag, String message, Throwable t) {
        if (logLevel <= Log.ERROR) {
            Log.e(tag, message, t);
        }
    }
}
