/*
 * Shows one trend media item: a thumbnail fetched with Picasso from a remote download endpoint,
 * with a RadialProgressView painted over the image. For a GIF whose file is on disk, an
 * AnimatedFileDrawable replaces the thumbnail. setContentType must come before setMedia and
 * setImageSize, since both branch on the content type. setMedia resets the GIF, derives the
 * progress icon from the local file and the loader state, loads the thumbnail and autoplays a
 * ready GIF. setProgress, setProgressState and refresh update that same state as a download moves
 * on.
 */
package org.telegram.hojjat.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import ir.teletalk.app.R;

import java.io.File;

import org.telegram.hojjat.MessageMediaType;
import org.telegram.hojjat.network.OddgramService.ServiceFactory;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.MediaController;
import org.telegram.ui.Components.AnimatedFileDrawable;
import org.telegram.ui.Components.LayoutHelper;

public class TrendMediaView extends FrameLayout {
    public ImageView imageView;
    MessageMediaType contentType;
    int maxHeight;
    private RadialProgressView progressView;
    private boolean showProgress;
    public String fileName;
    public File file;
    private boolean gifStarted;
    private AnimatedFileDrawable animatedDrawable;

    public TrendMediaView(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        // Non-GIF media is capped at 60% of the screen height, for example 1152 px on a 1920 px
        // display.
        maxHeight = (int) (AndroidUtilities.displaySize.y * 0.6);
        imageView = new ImageView(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // The overlay is drawn after the image so it appears on top, and its invalidate
                // calls go to this ImageView.
                if (showProgress)
                    progressView.draw(canvas);
            }
        };
        progressView = new RadialProgressView(getContext(), imageView);
        // download state
        progressView.setBackgroundState(2, false);
        // Shrinks the icon box to 48 dp.
        progressView.setScale(0.75f);
        addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    public void setImageSize(int width, int height) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = width;
        // GIFs keep the requested height; other types are limited to maxHeight, and their
        // CENTER_CROP scaling fills that box.
        if (contentType == MessageMediaType.gif || height <= maxHeight)
            params.height = height;
        else
            params.height = maxHeight;

        imageView.setLayoutParams(params);
    }

    public void setContentType(MessageMediaType type) {
        contentType = type;
        if (type == MessageMediaType.gif)
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        else
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void setMedia(String identifier, String fileName) {
        // The previous media's GIF stops with it.
        if (animatedDrawable != null) animatedDrawable.stop();
        gifStarted = false;
        setFileUpdateProgress(fileName);
        // The thumbnail is requested after the state is set. If autoplay then starts a GIF,
        // startGif cancels this request so the thumbnail cannot replace the animation.
        setThumb(identifier);
        autoPlayIfGif();
    }

    private void setThumb(String identifier) {
        Picasso.with(getContext())
                .load(ServiceFactory.baseUrl(ServiceFactory.TRENDFILES_URL_PROPERTY, "https://api.trendfiles.example/") + "api/file/download?identifier=" + identifier)
                .placeholder(R.drawable.trend_thumbnail_placeholder)
                .into(imageView);
    }

    public void setFileUpdateProgress(String fileName) {
        // Plain images get no download overlay.
        if (contentType == MessageMediaType.image) {
            showProgress = false;
        } else {
            showProgress = true;
            if (fileName == null) {
                // plain circle state; the previous media's file is forgotten
                this.fileName = null;
                file = null;
                progressView.setBackgroundState(0, false);
            } else {
                this.fileName = fileName;
                // directory 2 holds videos, directory 3 documents
                File dir = contentType == MessageMediaType.video ? FileLoader.getInstance().getDirectory(FileLoader.MEDIA_DIR_VIDEO) : FileLoader.getInstance().getDirectory(FileLoader.MEDIA_DIR_DOCUMENT);
                file = new File(dir, fileName);
                // A file on disk means the download is complete, so no progress is set.
                if (file.exists()) {
                    // play state
                    progressView.setBackgroundState(3, false);
                } else {
                    if (FileLoader.getInstance().isLoadingFile(this.fileName)) {
                        // cancel state
                        progressView.setBackgroundState(1, false);
                    } else {
                        // download state
                        progressView.setBackgroundState(2, false);
                    }
                    Float progress = ImageLoader.getInstance().getFileProgress(fileName);
                    // When the loader reports no progress, it counts as 0.
                    if (progress == null) progress = 0f;
                    progressView.setProgress(progress, true);
                }
            }
        }
    }


    public void setProgress(float progress, boolean animated) {
        if (progressView != null) progressView.setProgress(progress, animated);
    }

    public void setProgressState(int state, boolean animated) {
        // Reaching the play state means the file is now on disk, so a GIF can start at once.
        if (progressView != null) {
            progressView.setBackgroundState(state, animated);
            // play state
            if (state == 3)
                autoPlayIfGif();
        }
    }

    public RadialProgressView getProgress() {
        return progressView;
    }

    private void autoPlayIfGif() {
        if (isGifReadyToPlay() && MediaController.getInstance().canAutoplayGifs()) {
            startGif();
        }
    }

    public void startGif() {
        // Hides the overlay even when the GIF is already running.
        showProgress = false;
        // Only setMedia resets gifStarted, so a second call for the same media does nothing more.
        if (!gifStarted) {
            Picasso.with(getContext()).cancelRequest(imageView);
            // Reads the file set by setFileUpdateProgress; it must exist, which isGifReadyToPlay
            // checks before autoplay.
            animatedDrawable = new AnimatedFileDrawable(file, false);
            animatedDrawable.setParentView(imageView);
            animatedDrawable.start();
            imageView.setImageDrawable(animatedDrawable);
            gifStarted = true;
        }
    }

    private boolean isGifReadyToPlay() {
        // Requires both the GIF type and a file on disk; autoPlayIfGif checks canAutoplayGifs
        // separately.
        return contentType == MessageMediaType.gif && file != null && file.exists();
    }

    public boolean isGifStarted() {
        return gifStarted;
    }

    public void refresh() {
        // Rebuilds the overlay from the stored file name, for example after a download finishes,
        // and starts the GIF if it is now ready.
        setFileUpdateProgress(fileName);
        autoPlayIfGif();
    }
}
