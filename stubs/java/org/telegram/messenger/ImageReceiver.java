// Stand-in for the messenger core: ImageReceiver, which gets the image of a file location or
// document: from disk when FileLoader already has the file, else by starting FileLoader's load and
// taking the file when FileDidLoaded names it. A thumb location, when given, is shown first.
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class ImageReceiver implements NotificationCenter.NotificationCenterDelegate {

    public interface ImageReceiverDelegate {
        void didSetImage(ImageReceiver imageReceiver, boolean set, boolean thumb);
    }

    private TLObject imageLocation;
    private String imageFileName;
    private TLObject thumbLocation;
    private String thumbFileName;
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
     * thumb is the placeholder the caller shows meanwhile; filter and ext are kept by the caller's
     * cache keys, while the file's name here comes from FileLoader.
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
        this.thumbLocation = thumbLocation;
        thumbFileName = thumbLocation != null ? FileLoader.getAttachFileName(thumbLocation) : null;
        if (imageFileName == null && thumbFileName == null) {
            if (parentView != null) {
                parentView.invalidate();
            }
            return;
        }
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.FileDidLoaded);
        if (!take(imageLocation, false) && thumbLocation != null && !take(thumbLocation, true)) {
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
            take(imageLocation, false);
        } else if (fileName.equals(thumbFileName) && (bitmap == null || bitmapIsThumb)) {
            take(thumbLocation, true);
        }
    }

    /**
     * Decodes the file of the location when it is on disk and sets it; true when it did.
     */
    private boolean take(TLObject location, boolean thumb) {
        if (location == null) {
            return false;
        }
        File file = FileLoader.getPathToAttach(location);
        if (!file.exists()) {
            return false;
        }
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (decoded == null) {
            return false;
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
