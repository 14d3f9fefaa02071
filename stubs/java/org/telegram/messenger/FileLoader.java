// Stand-in for the messenger core: its file loader. Files live in directories under the app's files
// dir (0 images, 2 videos, 3 other documents, 4 cache: avatars and chat photos). Loading a file
// "from the cloud" copies the bytes ConnectionsManager's cloud holds for it, posting
// FileLoadProgressChanged, then FileDidLoaded, or FileDidFailedLoad when the cloud has no such
// file, on the main thread.
package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Maps each loading file name to a one-element cancel flag under the loadingFiles lock; loadFile
 * registers it, the single queue thread writes the cloud bytes in 32 KiB chunks to a ".temp" file
 * beside the target, checking the flag before each chunk, and renames it into place unless a
 * cancel came first; cancelLoadFile drops the entry and sets the flag, and every notification is
 * posted to the main looper.
 */
public class FileLoader {
    public static final int MEDIA_DIR_IMAGE = 0;
    public static final int MEDIA_DIR_VIDEO = 2;
    public static final int MEDIA_DIR_DOCUMENT = 3;
    public static final int MEDIA_DIR_CACHE = 4;

    private static final int CHUNK_SIZE = 32 * 1024;

    private static volatile FileLoader Instance = null;

    private final DispatchQueue fileLoaderQueue = new DispatchQueue("fileLoaderQueue");
    private final HashMap<String, boolean[]> loadingFiles = new HashMap<>();

    public static FileLoader getInstance() {
        FileLoader localInstance = Instance;
        if (localInstance == null) {
            synchronized (FileLoader.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new FileLoader();
                }
            }
        }
        return localInstance;
    }

    public File getDirectory(int type) {
        File dir = new File(ApplicationLoader.applicationContext.getFilesDir(), "media/" + type);
        dir.mkdirs();
        return dir;
    }

    /**
     * A document's name is its id and the extension of its file name (else of its mime type),
     * e.g. "5001.mp4"; a photo size's or file location's is "volume_local.jpg".
     */
    public static String getAttachFileName(TLObject attach) {
        if (attach instanceof TLRPC.Document) {
            TLRPC.Document document = (TLRPC.Document) attach;
            String ext = "";
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeFilename && attribute.file_name != null) {
                    int dot = attribute.file_name.lastIndexOf('.');
                    if (dot >= 0) {
                        ext = attribute.file_name.substring(dot);
                    }
                }
            }
            if (ext.length() == 0 && document.mime_type != null && document.mime_type.indexOf('/') >= 0) {
                ext = "." + document.mime_type.substring(document.mime_type.indexOf('/') + 1);
            }
            return document.id + ext;
        } else if (attach instanceof TLRPC.PhotoSize) {
            return getAttachFileName(((TLRPC.PhotoSize) attach).location);
        } else if (attach instanceof TLRPC.FileLocation) {
            TLRPC.FileLocation location = (TLRPC.FileLocation) attach;
            return location.volume_id + "_" + location.local_id + ".jpg";
        }
        return "";
    }

    /**
     * Where the file of a Document, PhotoSize or FileLocation is (or will be) on disk.
     */
    public static File getPathToAttach(TLObject attach) {
        File dir;
        if (attach instanceof TLRPC.Document) {
            boolean video = false;
            boolean animated = false;
            for (TLRPC.DocumentAttribute attribute : ((TLRPC.Document) attach).attributes) {
                video |= attribute instanceof TLRPC.TL_documentAttributeVideo;
                animated |= attribute instanceof TLRPC.TL_documentAttributeAnimated;
            }
            dir = getInstance().getDirectory(video && !animated ? MEDIA_DIR_VIDEO : MEDIA_DIR_DOCUMENT);
        } else if (attach instanceof TLRPC.PhotoSize) {
            dir = getInstance().getDirectory(MEDIA_DIR_IMAGE);
        } else if (attach instanceof TLRPC.FileLocation) {
            dir = getInstance().getDirectory(MEDIA_DIR_CACHE);
        } else {
            return new File("");
        }
        return new File(dir, getAttachFileName(attach));
    }

    /**
     * The file of a message's document, or of the biggest size of its photo; File("") when it has
     * neither.
     */
    public static File getPathToMessage(TLRPC.Message message) {
        if (message == null || message.media == null) {
            return new File("");
        }
        if (message.media.document != null) {
            return getPathToAttach(message.media.document);
        }
        if (message.media.photo != null) {
            TLRPC.PhotoSize biggest = null;
            for (TLRPC.PhotoSize size : message.media.photo.sizes) {
                if (biggest == null || size.w * size.h > biggest.w * biggest.h) {
                    biggest = size;
                }
            }
            if (biggest != null) {
                return getPathToAttach(biggest);
            }
        }
        return new File("");
    }

    public boolean isLoadingFile(String fileName) {
        synchronized (loadingFiles) {
            return loadingFiles.containsKey(fileName);
        }
    }

    /**
     * Loads a Document, PhotoSize or FileLocation. A file already on disk is reported loaded at
     * once; a file already loading is left to that load.
     */
    public void loadFile(TLObject location, boolean force, boolean cacheOnly) {
        // force and cacheOnly are never read here, unlike in the messenger's loader, which takes
        // both into account.
        final String fileName = getAttachFileName(location);
        final File target = getPathToAttach(location);
        if (fileName.length() == 0) {
            return;
        }
        final boolean[] cancelled = new boolean[1];
        synchronized (loadingFiles) {
            if (loadingFiles.containsKey(fileName)) {
                return;
            }
            if (target.exists()) {
                post(NotificationCenter.FileDidLoaded, fileName);
                return;
            }
            loadingFiles.put(fileName, cancelled);
        }
        fileLoaderQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                byte[] data = ConnectionsManager.getInstance().cloud().getFile(fileName);
                if (data == null) {
                    finish(fileName);
                    post(NotificationCenter.FileDidFailedLoad, fileName, 0);
                    return;
                }
                File temp = new File(target.getPath() + ".temp");
                try {
                    FileOutputStream out = new FileOutputStream(temp);
                    try {
                        for (int offset = 0; offset < data.length; offset += CHUNK_SIZE) {
                            synchronized (loadingFiles) {
                                if (cancelled[0]) {
                                    break;
                                }
                            }
                            int count = Math.min(CHUNK_SIZE, data.length - offset);
                            out.write(data, offset, count);
                            post(NotificationCenter.FileLoadProgressChanged, fileName, (float) (offset + count) / data.length);
                        }
                    } finally {
                        out.close();
                    }
                    synchronized (loadingFiles) {
                        if (cancelled[0]) {
                            temp.delete();
                            return;
                        }
                        loadingFiles.remove(fileName);
                    }
                    if (!temp.renameTo(target)) {
                        throw new IOException("can't rename " + temp);
                    }
                    post(NotificationCenter.FileDidLoaded, fileName);
                } catch (IOException e) {
                    FileLog.e("tmessages", e);
                    temp.delete();
                    finish(fileName);
                    post(NotificationCenter.FileDidFailedLoad, fileName, 0);
                }
            }
        });
    }

    /**
     * Stops a load; nothing is posted for it and its partial file is dropped.
     */
    public void cancelLoadFile(TLObject location) {
        String fileName = getAttachFileName(location);
        synchronized (loadingFiles) {
            boolean[] cancelled = loadingFiles.remove(fileName);
            if (cancelled != null) {
                cancelled[0] = true;
            }
        }
    }

    private void finish(String fileName) {
        synchronized (loadingFiles) {
            loadingFiles.remove(fileName);
        }
    }

    private void post(final int id, final Object... args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotificationName(id, args);
            }
        });
    }
}
