// Stand-in for the messenger core: its utilities. restartApp starts the launcher activity again
// in a new task, in place of the messenger's process restart.
package org.telegram.messenger;

import android.content.Intent;

import org.telegram.ui.LaunchActivity;

public class Utilities {

    public static void restartApp() {
        Intent intent = new Intent(ApplicationLoader.applicationContext, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ApplicationLoader.applicationContext.startActivity(intent);
    }
}
