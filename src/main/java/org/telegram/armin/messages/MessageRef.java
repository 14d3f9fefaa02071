package org.telegram.armin.messages;

/**
 * Pairs a message URL with an id and text; only the URL is set when it is built.
 */
public class MessageRef {
    public long messageId;
    public String text;
    public String url;

    public MessageRef(String messageUrl) {
        this.url = messageUrl;
    }
}
