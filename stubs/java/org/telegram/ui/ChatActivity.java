// Stand-in for the messenger core: ChatActivity, the chat screen, here a plain screen that shows
// what was opened (the link, or the chat and message it was given) and closes on back. A public
// channel asks for its chat ad as the messenger's chat does, and shows the ad's image above it;
// an opened message can be bookmarked, as the messenger's chat stores it.
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.norsalix.Norsalix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.telegram.SQLite.SQLitePreparedStatement;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.norsalix.NorsalixAdCache;
import org.telegram.norsalix.NorsalixHolder;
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
        int chatId = arguments.getInt("chat_id");
        TLRPC.Chat chat = MessagesController.getInstance().getChat(chatId);
        if (opened == null) {
            int userId = arguments.getInt("user_id");
            TLRPC.User user = MessagesController.getInstance().getUser(userId);
            opened = (chat != null ? chat.title : user != null ? user.first_name : userId != 0 ? "User " + userId : "Chat " + chatId)
                    + ", message " + arguments.getInt("message_id");
        }
        setUpBackActionBar(opened);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (chat != null) {
            addChatAd(context, layout, chat);
        }
        if (chatId != 0 && arguments.getInt("message_id") != 0) {
            layout.addView(bookmarkAction(context, chatId, chat), LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        }
        TextView text = new TextView(context);
        text.setText(opened);
        layout.addView(text, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1.0f));
        fragmentView = layout;
        return fragmentView;
    }

    /**
     * The messenger's "Bookmark" action on the opened message: it stores the message in the app's
     * bookmarked_messages table, not yet on the app's server (bookmark_id -1), under the id the
     * app reads (a channel's negated, with its access hash and username; a group's as it is).
     */
    private View bookmarkAction(Context context, final int chatId, final TLRPC.Chat chat) {
        TextView bookmark = new TextView(context);
        bookmark.setText("Bookmark");
        bookmark.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));
        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        return bookmark;
    }

    /**
     * The chat opened by id asks NorsalixAdCache for its ad with the chat and its full info (this
     * messenger keeps no member counts); an ad's image shows above the chat, and a tap on it
     * reports the click and the landing.
     */
    private void addChatAd(Context context, LinearLayout layout, TLRPC.Chat chat) {
        TLRPC.ChatFull chatInfo = new TLRPC.ChatFull();
        chatInfo.id = chat.id;
        NorsalixAdCache.CachedChatAd[] ads = NorsalixAdCache.getInstance(context).getChatAd(chat, chatInfo);
        if (ads.length == 0 || ads[0].visual == null) {
            return;
        }
        final String secretKey = ads[0].ad.getSecretKey();
        ImageView adImage = new ImageView(context);
        adImage.setAdjustViewBounds(true);
        adImage.setContentDescription("Advertisement");
        Picasso.with(context).load(ads[0].visual.getUrl()).into(adImage);
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Norsalix norsalix = NorsalixHolder.getNorsalix(v.getContext());
                norsalix.onURAdClicked(secretKey);
                norsalix.onURAdLandingClicked(secretKey);
            }
        });
        layout.addView(adImage);
    }
}
