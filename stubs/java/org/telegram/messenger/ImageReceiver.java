// Stand-in for the messenger core: ImageReceiver, which gets the image of a file location or
// document: from ImageLoader's memory cache or from disk when FileLoader already has the file, else
// by starting FileLoader's load and taking the file when FileDidLoaded names it. A thumb location,
// when given, is shown first. What it decodes goes into ImageLoader's memory cache under the file's
// name and filter.
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class ImageReceiver implements NotificationCenter.NotificationCenterDelegate {

    public interface ImageReceiverDelegate {
        void didSetImage(ImageReceiver imageReceiver, boolean set, boolean thumb);
    }

    private TLObject imageLocation;
    private String imageFileName;
    private String imageFilter;
    private TLObject thumbLocation;
    private String thumbFileName;
    private String thumbFilter;
    private Bitmap bitmap;
    private boolean bitmapIsThumb;
    private View parentView;
    private ImageReceiverDelegate delegate;

    public void setDelegate(ImageReceiverDelegate delegate) {
        this.delegate = delegate;
    }

    public void setParentView(View view) {
        parentView = view;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * thumb is the placeholder the caller shows meanwhile; the file's name comes from FileLoader.
     */
    public void setImage(TLObject fileLocation, String filter, Drawable thumb, String ext, boolean cacheOnly) {
        setImage(fileLocation, filter, null, null, ext, cacheOnly);
    }

    public void setImage(TLObject fileLocation, String filter, TLRPC.FileLocation thumbLocation, String thumbFilter, String ext, boolean cacheOnly) {
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.FileDidLoaded);
        bitmap = null;
        bitmapIsThumb = false;
        imageLocation = fileLocation;
        imageFileName = fileLocation != null ? FileLoader.getAttachFileName(fileLocation) : null;
        imageFilter = filter;
        this.thumbLocation = thumbLocation;
        thumbFileName = thumbLocation != null ? FileLoader.getAttachFileName(thumbLocation) : null;
        this.thumbFilter = thumbFilter;
        if (imageFileName == null && thumbFileName == null) {
            if (parentView != null) {
                parentView.invalidate();
            }
            return;
        }
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.FileDidLoaded);
        if (!take(imageLocation, imageFilter, false) && thumbLocation != null && !take(thumbLocation, thumbFilter, true)) {
            FileLoader.getInstance().loadFile(thumbLocation, true, cacheOnly);
        }
        if (fileLocation != null && (bitmap == null || bitmapIsThumb)) {
            FileLoader.getInstance().loadFile(fileLocation, true, cacheOnly);
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id != NotificationCenter.FileDidLoaded) {
            return;
        }
        String fileName = (String) args[0];
        if (fileName.equals(imageFileName)) {
            take(imageLocation, imageFilter, false);
        } else if (fileName.equals(thumbFileName) && (bitmap == null || bitmapIsThumb)) {
            take(thumbLocation, thumbFilter, true);
        }
    }

    /**
     * Sets the image of the location from the memory cache, or decodes its file when it is on disk
     * and caches it; true when it did.
     */
    private boolean take(TLObject location, String filter, boolean thumb) {
        if (location == null) {
            return false;
        }
        String key = FileLoader.getAttachFileName(location) + (filter != null ? "@" + filter : "");
        BitmapDrawable cached = ImageLoader.getInstance().getImageFromMemory(key);
        Bitmap decoded;
        if (cached != null) {
            decoded = cached.getBitmap();
        } else {
            File file = FileLoader.getPathToAttach(location);
            if (!file.exists()) {
                return false;
            }
            byte[] data;
            try {
                data = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                return false;
            }
            decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (decoded == null) {
                return false;
            }
            ImageLoader.getInstance().putImageToMemory(key, new BitmapDrawable(null, decoded));
        }
        bitmap = decoded;
        bitmapIsThumb = thumb;
        if (!thumb) {
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.FileDidLoaded);
        }
        if (parentView != null) {
            parentView.invalidate();
        }
        if (delegate != null) {
            delegate.didSetImage(this, true, thumb);
        }
        return true;
    }
}
