// Stand-in for the messenger core: ChatActivity, the chat screen, here a plain screen that shows
// what was opened (the link, or the chat and message it was given) and closes on back. A public
// channel asks for its chat ad as the messenger's chat does, and shows the ad's image above it.
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.norsalix.Norsalix;

import org.telegram.messenger.MessagesController;
import org.telegram.norsalix.NorsalixAdCache;
import org.telegram.norsalix.NorsalixHolder;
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
        fragmentView = withChatAd(context, text);
        return fragmentView;
    }

    /**
     * The chat opened by id asks NorsalixAdCache for its ad with the chat and its full info (this
     * messenger keeps no member counts); an ad's image shows above the chat, and a tap on it
     * reports the click and the landing.
     */
    private View withChatAd(Context context, View chatView) {
        TLRPC.Chat chat = MessagesController.getInstance().getChat(arguments.getInt("chat_id"));
        if (chat == null) {
            return chatView;
        }
        TLRPC.ChatFull chatInfo = new TLRPC.ChatFull();
        chatInfo.id = chat.id;
        NorsalixAdCache.CachedChatAd[] ads = NorsalixAdCache.getInstance(context).getChatAd(chat, chatInfo);
        if (ads.length == 0 || ads[0].visual == null) {
            return chatView;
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
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(adImage);
        layout.addView(chatView);
        return layout;
    }
}
