// Stand-in for the messenger core: ImageLoader, which keeps the progress of each file FileLoader
// is loading (from FileLoadProgressChanged) until the file is loaded or fails.
package org.telegram.messenger;

import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader implements NotificationCenter.NotificationCenterDelegate {

    private static volatile ImageLoader Instance;

    private final ConcurrentHashMap<String, Float> fileProgresses = new ConcurrentHashMap<>();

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
        }
    }
}
