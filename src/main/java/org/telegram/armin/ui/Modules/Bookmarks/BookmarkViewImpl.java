/*
 * Shows the bookmarked messages and keeps the list, the selection, the current search hit and the
 * loading flag that the presenter's callbacks change. onFragmentCreate registers this view with
 * BookmarkController and asks for the first page. The presenter then calls back showMessages,
 * setEmptyView, notifyItemRemoved, update, selectFoundMessage and resetSearchLayouts. Each
 * callback edits this state and refreshes the adapter. The adapter reads the same state to colour
 * rows and to pick what a tap does.
 */
package org.telegram.armin.ui.Modules.Bookmarks;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.teletalk.app.R;

import java.util.ArrayList;

import org.telegram.armin.ui.Modules.Media.BookmarksMediaLoader;
import org.telegram.hojjat.ui.Modules.Trends.TrendsHelper;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.support.widget.LinearLayoutManager;
import org.telegram.messenger.support.widget.RecyclerView;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.MediaActivity;

/**
 * The bookmarks screen: the bookmarked messages, newest first, a page at a time from
 * BookmarkController. A tap opens a message's chat at the message. A long press selects a message
 * (a tap then adds or drops more) for Delete;
 * the search field and its up and down buttons step through the hits; Shared media opens the
 * shared-media screen on the bookmarks (dialog -1).
 */
public class BookmarkViewImpl extends BaseFragment implements BookmarkView {
    /**
     * Row background of a selected message; it wins over COLOR_FOUND when a row is both.
     */
    private static final int COLOR_SELECTED = 0xffd6e9fa;
    /**
     * Row background of the current search hit.
     */
    private static final int COLOR_FOUND = 0xfffff3b0;

    private BookmarkPresenter presenter;
    /**
     * Messages in the order their pages arrived. Adapter positions are indices into this list, so
     * every change here is followed by the matching adapter notify.
     */
    private final ArrayList<MessageObject> messages = new ArrayList<>();
    /**
     * The long-pressed messages, in the order they were picked. Delete sends their ids in this
     * order. While the list is not empty, a tap toggles selection instead of opening.
     */
    private final ArrayList<MessageObject> selected = new ArrayList<>();
    /**
     * The current search hit, highlighted in its row. It is cleared by resetSearchLayouts and when
     * the message is removed.
     */
    private MessageObject foundMessage;
    /**
     * The tapped channel message whose channel is being resolved; it opens on the next update.
     */
    private MessageObject openingMessage;
    /**
     * True from a loadMessages call until the page it asks for is shown. A call that finds no page
     * left shows nothing, so no further loads are asked after it.
     */
    private boolean loading;

    private RecyclerView listView;
    private LinearLayoutManager layoutManager;
    private ListAdapter adapter;
    private TextView emptyView;
    private EditText searchField;
    private TextView upButton;
    private TextView downButton;
    private TextView searchCountView;
    private TextView deleteButton;

    @Override
    public boolean onFragmentCreate() {
        presenter = BookmarkController.getInstance(ApplicationLoader.applicationContext);
        presenter.setView(this);
        BookmarkDatabase.getInstance().restoreCache();
        // Set before the first load so the scroll listener can't ask for the same page again. It
        // also keeps createView from showing the empty text while the page is pending.
        loading = true;
        presenter.loadMessages();
        return true;
    }

    @Override
    public void onDestroy() {
        presenter.finish();
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString("Bookmarks", R.string.Bookmarks));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the action bar's back button; no menu item is added, so every other id is
                // ignored.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout searchLayout = new LinearLayout(context);
        searchField = new EditText(context);
        searchField.setHint(LocaleController.getString("BookmarksSearchHint", R.string.BookmarksSearchHint));
        searchField.setSingleLine(true);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter starts a search only on non-empty text. It passes a copy of the list,
                // unlike up and down, which pass the live list.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && searchField.length() > 0) {
                    // 0 starts a new search, and 1 (down) and 2 (up) step from the current hit.
                    // The same bits mark those directions in selectFoundMessage's flags.
                    presenter.search(searchField.getText().toString(), new ArrayList<>(messages), 0);
                    return true;
                }
                return false;
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an emptied field clears the hit. Edited text keeps the old hit and buttons
                // until the next search.
                if (s.length() == 0) {
                    resetSearchLayouts();
                }
            }
        });
        searchLayout.addView(searchField, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1.0f));
        // Empty until a hit is selected, then shows its one-based position and the hit count.
        searchCountView = addButton(searchLayout, "");
        upButton = addButton(searchLayout, LocaleController.getString("BookmarksSearchUp", R.string.BookmarksSearchUp));
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.search(searchField.getText().toString(), messages, 2);
            }
        });
        downButton = addButton(searchLayout, LocaleController.getString("BookmarksSearchDown", R.string.BookmarksSearchDown));
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.search(searchField.getText().toString(), messages, 1);
            }
        });
        layout.addView(searchLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        LinearLayout actionsLayout = new LinearLayout(context);
        TextView mediaButton = addButton(actionsLayout, LocaleController.getString("BookmarksSharedMedia", R.string.BookmarksSharedMedia));
        mediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putLong("dialog_id", -1);
                // The media screen gets a copy, so later loads and deletions here don't change its
                // list.
                presentFragment(new MediaActivity(args, new BookmarksMediaLoader(), new ArrayList<>(messages)));
            }
        });
        deleteButton = addButton(actionsLayout, LocaleController.getString("BookmarksDelete", R.string.BookmarksDelete));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Integer[]> ids = new ArrayList<>();
                for (MessageObject messageObject : selected) {
                    // Each entry pairs the message id with the dialog id as bookmarked_messages
                    // stores it, so the presenter can find the row.
                    ids.add(new Integer[]{messageObject.messageOwner.id, getStoredDialogId(messageObject.messageOwner)});
                }
                // The selection is copied because notifyItemRemoved drops each removed message
                // from selected while the presenter may still be walking the list.
                presenter.deleteMessage(ids, new ArrayList<>(selected));
            }
        });
        layout.addView(actionsLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        FrameLayout listLayout = new FrameLayout(context);
        listView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context);
        listView.setLayoutManager(layoutManager);
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Asks for the next page once the last loaded row is visible. For example, with 20
                // messages, the last visible position 19 >= 19 triggers it. The empty-list check
                // leaves the first load to onFragmentCreate.
                if (!loading && !messages.isEmpty() && layoutManager.findLastVisibleItemPosition() >= messages.size() - 1) {
                    loading = true;
                    presenter.loadMessages();
                }
            }
        });
        listLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        emptyView = new TextView(context);
        emptyView.setText(LocaleController.getString("NoBookmarks", R.string.NoBookmarks));
        emptyView.setVisibility(View.GONE);
        listLayout.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, android.view.Gravity.CENTER));
        layout.addView(listLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1.0f));

        fragmentView = layout;
        // At creation the empty text shows only if a load already ended with nothing listed.
        emptyView.setVisibility(!loading && messages.isEmpty() ? View.VISIBLE : View.GONE);
        updateActions();
        resetSearchLayouts();
        return fragmentView;
    }

    private static TextView addButton(LinearLayout parent, String text) {
        TextView button = new TextView(parent.getContext());
        button.setText(text);
        button.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));
        parent.addView(button, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        return button;
    }

    /**
     * bookmarked_messages keeps a dialog id negated: a channel message's row holds minus its
     * channel id (BookmarkDatabase gives the channel id back when it negates it again), a private
     * message's minus the other user's id, a group message's its chat id.
     */
    private static int getStoredDialogId(TLRPC.Message message) {
        // Example: a message in channel 1234 is stored as -1234.
        if (message.to_id.channel_id != 0) {
            return -message.to_id.channel_id;
        } else if (message.to_id.chat_id != 0) {
            // A group message keeps its positive chat id, e.g. 55 stays 55.
            return message.to_id.chat_id;
        }
        // A private message to or from user 77 is stored as -77 either way, so both sides of one
        // chat share a dialog id.
        return -(message.out ? message.to_id.user_id : message.from_id);
    }

    /**
     * 0: the last load brought nothing, so the empty text shows when no message is listed;
     * 1: it brought messages.
     */
    @Override
    public void setEmptyView(int state) {
        // Any answer ends loading, so scrolling to the end may ask again.
        loading = false;
        emptyView.setVisibility(state == 0 && messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showMessages(ArrayList<MessageObject> newMessages) {
        loading = false;
        // New pages go at the end. For example, 20 listed and 10 arriving notifies positions 20 to
        // 29.
        int start = messages.size();
        messages.addAll(newMessages);
        adapter.notifyItemRangeInserted(start, newMessages.size());
    }

    @Override
    public void notifyItemRemoved(MessageObject messageObject) {
        // Looked up first. The message still leaves selected and foundMessage when it isn't
        // listed, but only a listed one is removed and notified.
        int position = messages.indexOf(messageObject);
        selected.remove(messageObject);
        if (messageObject == foundMessage) {
            foundMessage = null;
        }
        if (position >= 0) {
            messages.remove(position);
            adapter.notifyItemRemoved(position);
        }
    }

    /**
     * Called on chatResolved too, which opens the message waiting for its channel.
     */
    @Override
    public void update() {
        if (openingMessage != null) {
            // Cleared before openMessage, so openMessage can set it again if the channel is still
            // unknown.
            MessageObject messageObject = openingMessage;
            openingMessage = null;
            openMessage(messageObject);
        }
        adapter.notifyDataSetChanged();
        // Unlike setEmptyView, the empty text here depends only on whether the list is empty.
        emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        updateActions();
    }

    @Override
    public void resetSearchLayouts() {
        foundMessage = null;
        upButton.setEnabled(false);
        downButton.setEnabled(false);
        searchCountView.setText("");
        adapter.notifyDataSetChanged();
    }

    /**
     * flags bit 1: a later hit exists (down), bit 2: an earlier one (up).
     */
    @Override
    public void selectFoundMessage(MessageObject mo, int flags, int searchIndex, int searchResultsSize) {
        foundMessage = mo;
        downButton.setEnabled((flags & 1) != 0);
        upButton.setEnabled((flags & 2) != 0);
        // searchIndex is zero-based. Index 0 of 3 hits shows 1 and 3.
        searchCountView.setText(LocaleController.formatString("BookmarksSearchCount", R.string.BookmarksSearchCount, searchIndex + 1, searchResultsSize));
        int position = messages.indexOf(mo);
        // A hit not among the loaded messages is still highlighted but not scrolled to. A listed
        // one is brought to the top of the list.
        if (position >= 0) {
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
        adapter.notifyDataSetChanged();
    }

    private void updateActions() {
        deleteButton.setEnabled(!selected.isEmpty());
        // With 3 selected, the label becomes BookmarksDeleteCount formatted with 3. With none, the
        // button shows the plain label and is disabled.
        deleteButton.setText(selected.isEmpty() ? LocaleController.getString("BookmarksDelete", R.string.BookmarksDelete)
                : LocaleController.formatString("BookmarksDeleteCount", R.string.BookmarksDeleteCount, selected.size()));
    }

    /**
     * Opens the message's chat at the message, as Trends does. A channel the messenger doesn't
     * know yet is first resolved by the username stored with its bookmark.
     */
    private void openMessage(MessageObject messageObject) {
        TLRPC.Message message = messageObject.messageOwner;
        Bundle args = new Bundle();
        if (message.to_id.channel_id != 0) {
            if (MessagesController.getInstance().getChat(message.to_id.channel_id) == null) {
                // Only one message waits at a time; tapping another unknown channel replaces it.
                // update() opens it once the channel is resolved.
                openingMessage = messageObject;
                TrendsHelper.resolveChat(message.to_id.channel_id, BookmarkDatabase.getInstance().getUsername(message.to_id.channel_id));
                return;
            }
            args.putInt("chat_id", message.to_id.channel_id);
        } else if (message.to_id.chat_id != 0) {
            args.putInt("chat_id", message.to_id.chat_id);
        } else {
            // The chat partner is picked as in getStoredDialogId: the recipient of an outgoing
            // message, the sender of an incoming one.
            args.putInt("user_id", message.out ? message.to_id.user_id : message.from_id);
        }
        args.putInt("message_id", message.id);
        presentFragment(new ChatActivity(args));
    }

    private void toggleSelected(MessageObject messageObject) {
        // remove returns false when the message wasn't selected, so the same call both drops and
        // adds.
        if (!selected.remove(messageObject)) {
            selected.add(messageObject);
        }
        adapter.notifyDataSetChanged();
        updateActions();
    }

    /**
     * The text shown for a message: as in the search, its caption when it has media or no text,
     * else its text (for media with no text, the messenger's media text: the kind or file name).
     */
    static String getShownText(MessageObject messageObject) {
        // A photo captioned "x" shows "x". A text message with no caption shows its text. A
        // captioned message with text and no media shows the text.
        if (messageObject.caption != null && (messageObject.messageText.length() == 0 || !messageObject.isMediaEmpty())) {
            return messageObject.caption.toString();
        }
        return messageObject.messageText.toString();
    }

    private class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView text = new TextView(parent.getContext());
            // Child 0 is the message text and child 1 the date. onBindViewHolder reads them by
            // these indices.
            text.setMaxLines(3);
            row.addView(text);
            TextView date = new TextView(parent.getContext());
            date.setTextSize(12);
            row.addView(date);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final MessageObject messageObject = messages.get(position);
            LinearLayout row = (LinearLayout) holder.itemView;
            ((TextView) row.getChildAt(0)).setText(getShownText(messageObject));
            // The message date is in seconds; the formatters take milliseconds.
            long time = messageObject.messageOwner.date * 1000L;
            ((TextView) row.getChildAt(1)).setText(LocaleController.getInstance().formatterYear.format(time) + " "
                    + LocaleController.getInstance().formatterDay.format(time));
            // 0 is transparent, which clears the colour a recycled row had for another message.
            row.setBackgroundColor(selected.contains(messageObject) ? COLOR_SELECTED : messageObject == foundMessage ? COLOR_FOUND : 0);
            // Listeners are set again on every bind, so a recycled row acts on the message it now
            // shows.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleSelected(messageObject);
                    return true;
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While any message is selected, a tap changes the selection. Only with no
                    // selection does it open the chat.
                    if (!selected.isEmpty()) {
                        toggleSelected(messageObject);
                    } else {
                        openMessage(messageObject);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
