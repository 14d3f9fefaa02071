// Stand-in for the messenger core: its media controller (the gif autoplay setting).
package org.telegram.messenger;

import android.content.Context;

public class MediaController {
    private static volatile MediaController Instance = null;

    public static MediaController getInstance() {
        MediaController localInstance = Instance;
        if (localInstance == null) {
            synchronized (MediaController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MediaController();
                }
            }
        }
        return localInstance;
    }

    /**
     * The "autoplay_gif" setting of mainconfig, on unless turned off.
     */
    public boolean canAutoplayGifs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE).getBoolean("autoplay_gif", true);
    }
}
