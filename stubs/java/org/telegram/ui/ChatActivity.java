// Stand-in for the messenger core: ChatActivity, the chat screen, here a plain screen that shows
// what was opened (the link, or the chat and message it was given) and closes on back.
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class ChatActivity extends BaseFragment {

    public ChatActivity(android.os.Bundle args) {
        super(args);
    }

    @Override
    public View createView(Context context) {
        String opened = arguments.getString("link");
        if (opened == null) {
            int chatId = arguments.getInt("chat_id");
            TLRPC.Chat chat = MessagesController.getInstance().getChat(chatId);
            opened = (chat != null ? chat.title : "Chat " + chatId) + ", message " + arguments.getInt("message_id");
        }
        setUpBackActionBar(opened);
        TextView text = new TextView(context);
        text.setText(opened);
        fragmentView = text;
        return fragmentView;
    }
}
