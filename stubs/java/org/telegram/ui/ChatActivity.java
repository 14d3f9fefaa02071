// Stand-in for the messenger core: ChatActivity, the chat screen, here a plain screen that shows
// what was opened (the link, or the chat and message it was given) and closes on back.
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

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
        if (arguments.getInt("chat_id") != 0 && arguments.getInt("message_id") != 0) {
            addBookmarkAction(context);
        }
        return fragmentView;
    }

    /**
     * The messenger's "Bookmark" action on the opened message: it stores the message in the app's
     * bookmarked_messages table, not yet on the app's server (bookmark_id -1), under the id the
     * app reads (a channel's negated, with its access hash and username; a group's as it is).
     */
    private void addBookmarkAction(Context context) {
        TextView bookmark = new TextView(context);
        bookmark.setText("Bookmark");
        bookmark.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));
        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int chatId = arguments.getInt("chat_id");
                TLRPC.Chat chat = MessagesController.getInstance().getChat(chatId);
                boolean channel = chat instanceof TLRPC.TL_channel;
                try {
                    SQLitePreparedStatement row = MessagesStorage.getInstance().getDatabase().executeFast("INSERT OR IGNORE INTO bookmarked_messages"
                            + "(message_id, dialog_id, access_hash, bookmark_time, username, bookmark_id) VALUES(?, ?, ?, ?, ?, -1)");
                    row.bindInteger(1, arguments.getInt("message_id"));
                    row.bindInteger(2, channel ? -chatId : chatId);
                    row.bindLong(3, channel ? chat.access_hash : 0);
                    row.bindString(4, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
                    row.bindString(5, channel && chat.username != null ? chat.username : "");
                    row.stepThis().dispose();
                } catch (Exception e) {
                    FileLog.e("tmessages", e);
                }
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(bookmark, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        layout.addView(fragmentView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1.0f));
        fragmentView = layout;
    }
}
