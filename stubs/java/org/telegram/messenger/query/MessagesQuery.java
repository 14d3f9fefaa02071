// Stand-in for the messenger core: its message-text queries (entities of a text to send).
package org.telegram.messenger.query;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class MessagesQuery {

    /**
     * Each `text` span becomes a code entity: its backticks are taken out of message[0] and the
     * entity marks the text between them. Returns null when there is none.
     */
    public static ArrayList<TLRPC.MessageEntity> getEntities(CharSequence[] message) {
        if (message == null || message[0] == null) {
            return null;
        }
        ArrayList<TLRPC.MessageEntity> entities = null;
        StringBuilder text = new StringBuilder(message[0]);
        int start = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '`') {
                continue;
            }
            if (start == -1) {
                start = i;
            } else {
                if (i - start > 1) {
                    TLRPC.MessageEntity entity = new TLRPC.TL_messageEntityCode();
                    entity.offset = start;
                    entity.length = i - start - 1;
                    if (entities == null) {
                        entities = new ArrayList<>();
                    }
                    entities.add(entity);
                    text.deleteCharAt(i);
                    text.deleteCharAt(start);
                    i -= 2;
                }
                start = -1;
            }
        }
        if (entities != null) {
            message[0] = text.toString();
        }
        return entities;
    }
}
