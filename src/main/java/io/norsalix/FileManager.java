package io.norsalix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads and persists serialized objects under the app's files dir ("norsalix/<name>") on the ad
 * code's one background thread; delegates hear back on the main thread. Everything the ad code
 * runs there (file loads and writes, ad fetches, reports) runs in the order it was handed over.
 */
class FileManager {
    private static final String TAG = "NORSALIX-FileManager";
    private static FileManager instance;

    static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "norsalix-background");
            t.setDaemon(true);
            return t;
        }
    });

    private final Context appContext;

    private FileManager(Context appContext) {
        this.appContext = appContext;
    }

    static synchronized FileManager getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new FileManager(context.getApplicationContext());
        }
        return instance;
    }

    static class FileSpec {
        final String name;

        FileSpec(String name) {
            this.name = name;
        }
    }

    /**
     * Hears the outcome of a load (result[0] is the object, null when there is no file or it
     * cannot be read) or of a persist (no result).
     */
    abstract static class Delegate {
        abstract void onFinish(boolean success, Object... result);
    }

    private File fileOf(FileSpec spec) {
        File dir = new File(appContext.getFilesDir(), "norsalix");
        dir.mkdirs();
        return new File(dir, spec.name);
    }

    void loadObjectFromFile(final FileSpec spec, final Delegate delegate) {
        BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                Object object = null;
                boolean success = false;
                File file = fileOf(spec);
                if (file.exists()) {
                    try {
                        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                        try {
                            object = in.readObject();
                            success = true;
                        } finally {
                            in.close();
                        }
                    } catch (Exception e) {
                        NorsalixLog.e(TAG, "load " + spec.name, e);
                    }
                }
                finish(delegate, success, object);
            }
        });
    }

    /**
     * The object must be Serializable and must not change while it is written; callers hand over
     * a copy.
     */
    void persistObjectToFile(final Object object, final FileSpec spec, final Delegate delegate) {
        BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileOf(spec)));
                    try {
                        out.writeObject(object);
                        success = true;
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    NorsalixLog.e(TAG, "persist " + spec.name, e);
                }
                finish(delegate, success);
            }
        });
    }

    private void finish(final Delegate delegate, final boolean success, final Object... result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegate.onFinish(success, result);
            }
        });
    }

    /**
     * An object whose changes are written out by onPersist. Changes are marked with needsPersist
     * and written by persistIfNeeded, or written at once by persist.
     */
    abstract static class PersistableObject<T> {
        private final T object;
        private boolean needsPersist;

        PersistableObject(T object) {
            this.object = object;
        }

        T get() {
            return object;
        }

        void needsPersist() {
            needsPersist = true;
        }

        void persistIfNeeded() {
            if (needsPersist) {
                persist();
            }
        }

        void persist() {
            needsPersist = false;
            onPersist();
        }

        abstract void onPersist();

        /**
         * Marks the object for another write when a write failed, so the next persistIfNeeded
         * tries again.
         */
        static class FilePersistedDelegate extends Delegate {
            private final PersistableObject<?> persistable;

            FilePersistedDelegate(PersistableObject<?> persistable) {
                this.persistable = persistable;
            }

            @Override
            void onFinish(boolean success, Object... result) {
                if (!success) {
                    persistable.needsPersist();
                }
            }
        }
    }
}
