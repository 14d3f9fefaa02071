// Stand-in for the messenger core: ImageLoader, which keeps the progress of each file FileLoader
// is loading (from FileLoadProgressChanged) until the file is loaded or fails, and keeps the
// decoded images ImageReceiver shows in the app's ImagesCache, the memory cache Picasso shares.
package org.telegram.messenger;

import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.telegram.hojjat.ImagesCache;

public class ImageLoader implements NotificationCenter.NotificationCenterDelegate {

    private static volatile ImageLoader Instance;

    private final ConcurrentHashMap<String, Float> fileProgresses = new ConcurrentHashMap<>();
    private final ImagesCache memCache = new ImagesCache((int) (Runtime.getRuntime().maxMemory() / 8));

    public static ImageLoader getInstance() {
        ImageLoader localInstance = Instance;
        if (localInstance == null) {
            synchronized (ImageLoader.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new ImageLoader();
                }
            }
        }
        return localInstance;
    }

    private ImageLoader() {
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.FileLoadProgressChanged);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.FileDidLoaded);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.FileDidFailedLoad);
    }

    /**
     * The memory cache of decoded images; the application gives it to Picasso too.
     */
    public ImagesCache getMemCache() {
        return memCache;
    }

    /**
     * key is the file's name, followed by "@" and the filter when there is one.
     */
    public BitmapDrawable getImageFromMemory(String key) {
        return memCache.getBitmapDrawable(key);
    }

    public void putImageToMemory(String key, BitmapDrawable drawable) {
        memCache.put(key, drawable);
    }

    /**
     * The loaded share (0..1) of a file being loaded; null when it is not loading.
     */
    public Float getFileProgress(String fileName) {
        return fileName == null ? null : fileProgresses.get(fileName);
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        String fileName = (String) args[0];
        if (id == NotificationCenter.FileLoadProgressChanged) {
            fileProgresses.put(fileName, (Float) args[1]);
        } else {
            fileProgresses.remove(fileName);
            if (id == NotificationCenter.FileDidLoaded) {
                removeImages(fileName);
            }
        }
    }

    /**
     * A file loaded again replaces what was decoded from it before, under every filter.
     */
    private void removeImages(String fileName) {
        memCache.imgLoaderRemove(fileName);
        ArrayList<String> filters = memCache.getFilterKeys(fileName);
        if (filters != null) {
            for (String filter : filters) {
                memCache.imgLoaderRemove(fileName + "@" + filter);
            }
        }
    }
}
