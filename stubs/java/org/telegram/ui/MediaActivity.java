// Stand-in for the messenger core: MediaActivity, the shared-media screen, here plain: it asks its
// media presenter for one type at a time (tabs Media, Files and Music: types 0, 1 and 4) and lists
// what the mediaDidLoaded notifications bring for its dialog ("dialog_id"), its classGuid and the
// chosen type: each message's text, caption or file name.
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.armin.ui.Modules.Media.BookmarksMediaPresenter;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class MediaActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    private static final int[] TYPES = {0, 1, 4};
    private static final String[] TYPE_NAMES = {"Media", "Files", "Music"};
    private static int lastClassGuid;

    private final int classGuid = ++lastClassGuid;
    private final BookmarksMediaPresenter mediaPresenter;
    private final ArrayList<MessageObject> existingMessages;
    private long dialogId;
    private int selectedType = -1;
    private ArrayList<MessageObject> loaded = new ArrayList<>();
    private boolean endReached;
    private LinearLayout listLayout;

    public MediaActivity(Bundle args, BookmarksMediaPresenter presenter, ArrayList<MessageObject> messages) {
        super(args);
        mediaPresenter = presenter;
        existingMessages = messages;
    }

    @Override
    public boolean onFragmentCreate() {
        dialogId = arguments.getLong("dialog_id");
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.mediaDidLoaded);
        return true;
    }

    @Override
    public void onDestroy() {
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.mediaDidLoaded);
    }

    @Override
    public View createView(Context context) {
        setUpBackActionBar("Shared media");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(context);
        for (int i = 0; i < TYPES.length; i++) {
            final int type = TYPES[i];
            TextView tab = new TextView(context);
            tab.setText(TYPE_NAMES[i]);
            tab.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectType(type);
                }
            });
            tabs.addView(tab, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1.0f));
        }
        layout.addView(tabs, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(listLayout);
        layout.addView(scrollView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1.0f));
        fragmentView = layout;
        if (selectedType == -1) {
            selectType(TYPES[0]);
        } else {
            showLoaded();
        }
        return fragmentView;
    }

    private void selectType(int type) {
        selectedType = type;
        loaded = new ArrayList<>();
        endReached = false;
        showLoaded();
        mediaPresenter.loadMedia(type, classGuid, existingMessages);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.mediaDidLoaded && (Long) args[0] == dialogId && (Integer) args[3] == classGuid
                && (Integer) args[4] == selectedType) {
            loaded = new ArrayList<>((ArrayList<MessageObject>) args[2]);
            endReached = (Boolean) args[5];
            if (listLayout != null) {
                showLoaded();
            }
        }
    }

    private void showLoaded() {
        listLayout.removeAllViews();
        for (MessageObject messageObject : loaded) {
            String text = messageObject.messageText.toString();
            if (messageObject.caption != null) {
                text = messageObject.caption.toString();
            }
            if (messageObject.getDocumentName().length() > 0) {
                text = messageObject.getDocumentName();
            }
            addLine(text);
        }
        if (endReached && loaded.isEmpty()) {
            addLine("No " + TYPE_NAMES[indexOf(selectedType)].toLowerCase() + " yet");
        } else if (!endReached) {
            addLine("Loading...");
        }
    }

    private void addLine(String text) {
        TextView line = new TextView(listLayout.getContext());
        line.setText(text);
        line.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        listLayout.addView(line);
    }

    private static int indexOf(int type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type) {
                return i;
            }
        }
        return 0;
    }
}
