// Stand-in for the messenger core: a message as the screens see it, derived from the wire message.
package org.telegram.messenger;

import ir.teletalk.app.R;

import org.telegram.tgnet.TLRPC;

import java.util.Map;

public class MessageObject {
    public TLRPC.Message messageOwner;
    public CharSequence messageText;
    public CharSequence caption;

    /**
     * messageText is the message's text, else its media's text (getMediaText), else ""; caption is
     * its media's caption, or null when that is empty.
     */
    public MessageObject(TLRPC.Message message, Map<Integer, TLRPC.User> users, boolean generateLayout) {
        messageOwner = message;
        messageText = message.message != null ? message.message : "";
        if (messageText.length() == 0 && !isMediaEmpty()) {
            messageText = getMediaText();
        }
        if (message.media != null && message.media.caption != null && message.media.caption.length() > 0) {
            caption = message.media.caption;
        }
    }

    public boolean isMediaEmpty() {
        TLRPC.MessageMedia media = messageOwner.media;
        return media == null || (media.photo == null && media.document == null);
    }

    /**
     * The media's kind (photo, sticker, voice message, video, GIF), else a file's name, else music
     * or file.
     */
    private String getMediaText() {
        if (messageOwner.media.photo != null) {
            return LocaleController.getString("MediaPhoto", R.string.MediaPhoto);
        } else if (isSticker()) {
            return LocaleController.getString("MediaSticker", R.string.MediaSticker);
        } else if (isVoice()) {
            return LocaleController.getString("MediaVoice", R.string.MediaVoice);
        } else if (isVideo()) {
            return LocaleController.getString("MediaVideo", R.string.MediaVideo);
        } else if (isGif()) {
            return LocaleController.getString("MediaGif", R.string.MediaGif);
        } else if (getDocumentName().length() > 0) {
            return getDocumentName();
        }
        return isMusic() ? LocaleController.getString("MediaMusic", R.string.MediaMusic) : LocaleController.getString("MediaFile", R.string.MediaFile);
    }

    public TLRPC.Document getDocument() {
        return messageOwner.media != null ? messageOwner.media.document : null;
    }

    /**
     * The document's file name, or "" when there is no document or it has no file name.
     */
    public String getDocumentName() {
        TLRPC.DocumentAttribute attribute = getAttribute(TLRPC.TL_documentAttributeFilename.class);
        return attribute != null && attribute.file_name != null ? attribute.file_name : "";
    }

    public boolean isMusic() {
        TLRPC.DocumentAttribute audio = getAttribute(TLRPC.TL_documentAttributeAudio.class);
        return audio != null && !audio.voice;
    }

    public boolean isVoice() {
        TLRPC.DocumentAttribute audio = getAttribute(TLRPC.TL_documentAttributeAudio.class);
        return audio != null && audio.voice;
    }

    /**
     * A gif is an animated document, or one of type image/gif.
     */
    public boolean isGif() {
        TLRPC.Document document = getDocument();
        return document != null && (getAttribute(TLRPC.TL_documentAttributeAnimated.class) != null
                || "image/gif".equals(document.mime_type));
    }

    public boolean isVideo() {
        return getAttribute(TLRPC.TL_documentAttributeVideo.class) != null && !isGif();
    }

    public boolean isSticker() {
        return getAttribute(TLRPC.TL_documentAttributeSticker.class) != null;
    }

    private TLRPC.DocumentAttribute getAttribute(Class<? extends TLRPC.DocumentAttribute> type) {
        TLRPC.Document document = getDocument();
        if (document != null) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                if (type.isInstance(attribute)) {
                    return attribute;
                }
            }
        }
        return null;
    }
}
