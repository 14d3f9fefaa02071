// Stand-in for the messenger core: its chat helpers.
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class ChatObject {

    public static boolean isChannel(TLRPC.Chat chat) {
        return chat instanceof TLRPC.TL_channel;
    }

    public static boolean isNotInChat(TLRPC.Chat chat) {
        return chat == null || chat.left || chat.kicked;
    }
}
