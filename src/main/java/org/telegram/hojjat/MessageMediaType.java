/*
 * Classifies a message by testing the kinds in a fixed order, and the first match wins, so a
 * message passing both the video and document tests reports video. Anything unmatched falls back
 * to text, so fromMessage never returns unknown.
 */
package org.telegram.hojjat;

import org.telegram.messenger.MessageObject;

public enum MessageMediaType {
    video,image,gif,text,music,sticker,voice,document,unknown;

    public static MessageMediaType fromMessage(MessageObject messageObject){
        return messageObject.isVideo() ? video
                : messageObject.isGif() ? gif
                : messageObject.isMusic() ? music
                : messageObject.isSticker() ? sticker
                : messageObject.isVoice() ? voice
                : messageObject.messageOwner.media != null && messageObject.messageOwner.media.photo != null ? image
                : messageObject.getDocument() != null ? document
                : text;
    }
}
