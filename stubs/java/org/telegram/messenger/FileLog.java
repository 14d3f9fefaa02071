// Stand-in for the messenger core: its error log, handing on to android.util.Log.
package org.telegram.messenger;

import android.util.Log;

public class FileLog {

    public static void e(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
