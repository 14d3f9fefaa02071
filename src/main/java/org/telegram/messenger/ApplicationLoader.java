package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the code that has none at hand, and whether the main
 * interface is paused.
 */
public class ApplicationLoader extends Application {
    public static volatile Context applicationContext;
    public static volatile boolean mainInterfacePaused = true;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
    }
}
