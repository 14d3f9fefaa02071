package org.telegram.norsalix;

import android.content.Context;

import io.norsalix.Norsalix;

public class NorsalixHolder {
    private static Norsalix instance;

    /**
     * Lazily creates one shared Norsalix. The context and the log level apply only on first creation.
     */
    public static Norsalix getNorsalix(Context context) {
        Norsalix localInstance = instance;
        if (localInstance == null) {
            synchronized (NorsalixHolder.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = Norsalix.create(context, null, Norsalix.LOG_LEVEL_VERBOSE);
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    /**
     * Releases and clears the instance, so the next getNorsalix creates a new one.
     */
    public static void release() {
        if (instance != null)
            instance.release();

        instance = null;
    }
}
