// Stand-in for the messenger core: its message sender. It keeps every message sent, so runs and
// tests can see them (getSentMessages).
package org.telegram.messenger;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.HashMap;

public class SendMessagesHelper {
    private static volatile SendMessagesHelper Instance = null;

    private final ArrayList<TLRPC.Message> sentMessages = new ArrayList<>();

    public static SendMessagesHelper getInstance() {
        SendMessagesHelper localInstance = Instance;
        if (localInstance == null) {
            synchronized (SendMessagesHelper.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new SendMessagesHelper();
                }
            }
        }
        return localInstance;
    }

    /**
     * Sends a text message to a dialog: a user for a positive peer, a chat for a negative one.
     */
    public void sendMessage(String message, long peer, MessageObject reply_to_msg, TLObject webPage, boolean searchLinks,
                            ArrayList<TLRPC.MessageEntity> entities, TLObject replyMarkup, HashMap<String, String> params) {
        if (message == null || peer == 0) {
            return;
        }
        TLRPC.Message sent = new TLRPC.Message();
        TLRPC.User currentUser = UserConfig.getCurrentUser();
        sent.from_id = currentUser != null ? currentUser.id : 0;
        sent.to_id = new TLRPC.Peer();
        if (peer > 0) {
            sent.to_id.user_id = (int) peer;
        } else {
            sent.to_id.chat_id = (int) -peer;
        }
        sent.date = (int) (System.currentTimeMillis() / 1000);
        sent.message = message;
        sent.out = true;
        if (entities != null) {
            sent.entities = entities;
        }
        synchronized (sentMessages) {
            sent.id = sentMessages.size() + 1;
            sentMessages.add(sent);
        }
    }

    public ArrayList<TLRPC.Message> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }
}
