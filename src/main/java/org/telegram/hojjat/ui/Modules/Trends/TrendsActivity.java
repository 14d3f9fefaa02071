/*
 * Builds the trends screen in code: an action bar with a refresh label, a row of media-type tabs,
 * a list of messages, a page-up button and a centred spinner. Each user action goes to a presenter
 * obtained from TrendsPresenterImpl.getInstance. Through setView the presenter gets this
 * TrendsView, whose methods let it set the adapter, pick the highlighted tab, scroll, show the
 * spinner, ask yes/no questions, open other screens and update download progress on visible cells.
 * The types and typeViews lists are filled together, so index i of one matches index i of the
 * other. The presenter is attached only after every view exists, and onFragmentDestroy calls
 * finish on it.
 */
package org.telegram.hojjat.ui.Modules.Trends;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.teletalk.app.R;

import java.util.ArrayList;
import java.util.List;

import org.telegram.hojjat.AppFeatures;
import org.telegram.hojjat.DTOS.BaseContentDTO;
import org.telegram.hojjat.MessageMediaType;
import org.telegram.hojjat.ui.Cells.TrendMessageCell;
import org.telegram.hojjat.ui.Components.SelectableIconView;
import org.telegram.hojjat.ui.ItemOffsetsDecoration;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.support.widget.LinearLayoutManager;
import org.telegram.messenger.support.widget.RecyclerView;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.PhotoViewerActivity;
import org.telegram.ui.VideoPlayerActivity;

/**
 * The trends screen: a selector of the trending media types over the list of hot messages of the
 * chosen type. The presenter drives it; the screen hands the user's actions to the presenter.
 */
public class TrendsActivity extends BaseFragment implements TrendsView {

    /**
     * Null until the end of createView; endOfListCheck and onFragmentDestroy check for null before
     * using it.
     */
    private TrendsPresenter presenter;
    /**
     * The trending types in tab order, as AppFeatures returned them; typeViews holds one tab per
     * entry at the same index.
     */
    private List<MessageMediaType> types;
    /**
     * Cleared before each fill in createView, so rebuilding the view does not leave stale tabs
     * ahead of the new ones.
     */
    private List<SelectableIconView> typeViews = new ArrayList<>();
    private RecyclerListView listView;
    private LinearLayoutManager layoutManager;
    /**
     * Null until setListAdapter runs; both end-of-list triggers test for null before reading its
     * item count.
     */
    private TrendsAdapter adapter;
    private ImageView pageUpButton;
    private ProgressBar loadingProgress;

    /**
     * Asks the presenter for more once the footer is in view. Posted, so the request (and the
     * footer change it makes) happens outside the list's layout pass.
     */
    private final Runnable endOfListCheck = new Runnable() {
        @Override
        public void run() {
            // Example: with 21 items the last position is 20, so the presenter is asked for more
            // only when position 20 is the last visible row; at 19 nothing happens.
            if (adapter != null && presenter != null
                    && layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                presenter.endOfListReached();
            }
        }
    };

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString("Trends", R.string.Trends));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is treated as the back button, and the fragment closes only when
                // onBackPressed returns true.
                if (id == -1 && onBackPressed()) {
                    finishFragment();
                }
            }
        });

        // A plain text label serves as the refresh button, pinned top-right in the action bar at
        // the bar's 56 dp height; a tap asks the presenter to reload the list.
        TextView refreshView = new TextView(context);
        refreshView.setText(LocaleController.getString("TrendsRefresh", R.string.TrendsRefresh));
        refreshView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        refreshView.setTextColor(Theme.getColor("actionBarDefaultTitle"));
        refreshView.setGravity(Gravity.CENTER);
        refreshView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.refreshListData();
            }
        });
        actionBar.addView(refreshView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 56, Gravity.RIGHT | Gravity.TOP));

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        frameLayout.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        LinearLayout typesLayout = new LinearLayout(context);
        typesLayout.setOrientation(LinearLayout.HORIZONTAL);
        typesLayout.setBackgroundColor(Color.WHITE);
        // The order of this list sets the tab order and which type setCurrentMessageType falls
        // back to.
        types = AppFeatures.getTrendingTypes();
        typeViews.clear();
        for (final MessageMediaType type : types) {
            SelectableIconView typeView = new SelectableIconView(context);
            typeView.getIcon().setImageResource(iconOf(type));
            typeView.getIcon().setLayoutParams(LayoutHelper.createFrame(24, 24, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 6, 0, 0));
            TextView label = new TextView(context);
            label.setText(labelOf(type));
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            label.setTextColor(context.getResources().getColor(R.color.darkGray));
            typeView.addView(label, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 4));
            typeView.setColors(Theme.getColor("actionBarDefault"), context.getResources().getColor(R.color.gray));
            typeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The presenter hears of the choice first, then selectType moves the
                    // highlight; tapping the tab already selected repeats both steps.
                    presenter.messageTypeSelected(type);
                    selectType(type);
                }
            });
            typeViews.add(typeView);
            // Width 0 with weight 1 gives every tab an equal share of the row, e.g. a quarter each
            // with four types.
            typesLayout.addView(typeView, LayoutHelper.createLinear(0, 56, 1f));
        }
        content.addView(typesLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        listView = new RecyclerListView(context);
        layoutManager = new LinearLayoutManager(context);
        listView.setLayoutManager(layoutManager);
        // pages and removals show at once, without item animations
        listView.setItemAnimator(null);
        // Puts 2 dp above and below each item.
        ItemOffsetsDecoration decoration = new ItemOffsetsDecoration(0, AndroidUtilities.dp(2), 0, AndroidUtilities.dp(2));
        decoration.setSkipLast(true);
        listView.addItemDecoration(decoration);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The page-up button shows once the first visible row is past position 0 and hides
                // again at the top.
                pageUpButton.setVisibility(layoutManager.findFirstVisibleItemPosition() > 0 ? View.VISIBLE : View.GONE);
                // a cell shows its share button while it is wholly in view
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    if (child instanceof TrendMessageCell && ((TrendMessageCell) child).getMessage() != null) {
                        ((TrendMessageCell) child).setShareVisible(child.getTop() >= 0 && child.getBottom() <= listView.getHeight());
                    }
                }
                // Removing before posting keeps at most one check queued, so a burst of scroll
                // events leads to a single check.
                listView.removeCallbacks(endOfListCheck);
                listView.post(endOfListCheck);
            }
        });
        listView.addOnChildAttachStateChangeListener(new android.support.v7.widget.RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // a new adapter or a scroll brings the footer (the last row) into view
                if (adapter != null && listView.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                    // Same de-duplication as in the scroll listener, so an attach and a scroll in
                    // one frame post one check.
                    listView.removeCallbacks(endOfListCheck);
                    listView.post(endOfListCheck);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        // Height 0 with weight 1 lets the list fill all space below the tab row.
        content.addView(listView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));

        // Added to the frame after the content, so it floats over the list's bottom-right corner;
        // it stays hidden until the scroll listener shows it.
        pageUpButton = new ImageView(context);
        pageUpButton.setImageResource(android.R.drawable.arrow_up_float);
        pageUpButton.setScaleType(ImageView.ScaleType.CENTER);
        pageUpButton.setBackgroundColor(Color.WHITE);
        pageUpButton.setContentDescription(LocaleController.getString("TrendsPageUp", R.string.TrendsPageUp));
        pageUpButton.setVisibility(View.GONE);
        pageUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.pageUpClicked();
            }
        });
        frameLayout.addView(pageUpButton, LayoutHelper.createFrame(44, 44, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 16, 16));

        // Centred over the whole screen, hidden until the presenter calls showLoadingProgress.
        loadingProgress = new ProgressBar(context);
        loadingProgress.setIndeterminate(true);
        loadingProgress.setVisibility(View.GONE);
        frameLayout.addView(loadingProgress, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

        fragmentView = frameLayout;
        // The presenter is set up last, because setView and viewsInitialized may call back into
        // methods such as setListAdapter and setCurrentMessageType, which need listView, types and
        // the presenter field already assigned.
        presenter = TrendsPresenterImpl.getInstance(context);
        presenter.setView(this);
        presenter.viewsInitialized();
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        if (presenter != null) {
            // The presenter exists only if createView ran, hence the null check.
            presenter.finish();
        }
    }

    /**
     * Types other than video, image and gif fall through to the default icon; labelOf follows the
     * same split.
     */
    private static int iconOf(MessageMediaType type) {
        switch (type) {
            case video:
                return android.R.drawable.ic_media_play;
            case image:
                return android.R.drawable.ic_menu_gallery;
            case gif:
                return android.R.drawable.ic_menu_slideshow;
            default:
                return android.R.drawable.ic_menu_edit;
        }
    }

    private static String labelOf(MessageMediaType type) {
        switch (type) {
            case video:
                return LocaleController.getString("TrendsVideo", R.string.TrendsVideo);
            case image:
                return LocaleController.getString("TrendsImage", R.string.TrendsImage);
            case gif:
                return LocaleController.getString("TrendsGif", R.string.TrendsGif);
            default:
                return LocaleController.getString("TrendsText", R.string.TrendsText);
        }
    }

    private void selectType(MessageMediaType type) {
        // Example: with types [video, image, gif] and type gif, tabs 0 and 1 are deselected and
        // tab 2 is selected.
        for (int i = 0; i < types.size(); i++) {
            typeViews.get(i).setSelected(types.get(i) == type);
        }
    }

    @Override
    public void setCurrentMessageType(MessageMediaType currentMessageType) {
        // a type the features no longer offer gives way to the first one offered
        if (!types.contains(currentMessageType)) {
            // Needs types to hold at least one entry; on an empty list get(0) throws.
            currentMessageType = types.get(0);
            // The presenter is told of the substitute so its chosen type matches the tab now
            // highlighted.
            presenter.messageTypeSelected(currentMessageType);
        }
        selectType(currentMessageType);
    }

    @Override
    public void setListAdapter(TrendsAdapter trendsAdapter) {
        // Stored before setAdapter, so the attach listener, which fires as the new adapter's rows
        // are laid out, compares positions against this adapter's count.
        adapter = trendsAdapter;
        listView.setAdapter(trendsAdapter);
    }

    @Override
    public void onListFirstLoad() {
        // Jumps to the first row with its top at the list's top edge.
        layoutManager.scrollToPositionWithOffset(0, 0);
    }

    @Override
    public void scrollListToPosition(int position, boolean smooth) {
        if (smooth) {
            // The smooth branch animates the scroll; the other jumps at once and places the row's
            // top at the list's top edge.
            listView.smoothScrollToPosition(position);
        } else {
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    @Override
    public void showLoadingProgress(boolean show) {
        loadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A yes/no question whose answer (the back key counting as no) goes to the presenter.
     */
    private void askYesNo(String title, String text, final YesNo answer) {
        // With no parent activity no dialog is built, and the callback is never invoked, so the
        // presenter gets no answer.
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(LocaleController.getString("OK", R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                answer.clicked(true);
            }
        });
        builder.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                answer.clicked(false);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                answer.clicked(false);
            }
        });
        // showDialog is the BaseFragment method that displays the built dialog.
        showDialog(builder.create());
    }

    /**
     * Lets the one dialog builder route its answer to a different presenter method for each
     * question.
     */
    private interface YesNo {
        void clicked(boolean yes);
    }

    @Override
    public void showReportDialog() {
        // The answer goes to the presenter's report handler.
        askYesNo(LocaleController.getString("ReportInappropriate", R.string.ReportInappropriate),
                LocaleController.getString("TrendsReportText", R.string.TrendsReportText), new YesNo() {
                    @Override
                    public void clicked(boolean yes) {
                        presenter.reportDialogActionClicked(yes);
                    }
                });
    }

    @Override
    public void showBlockMessageDialog() {
        // Same dialog with the app name as title; the answer goes to the presenter's block-message
        // handler.
        askYesNo(LocaleController.getString("AppName", R.string.AppName),
                LocaleController.getString("TrendsBlockMessageText", R.string.TrendsBlockMessageText), new YesNo() {
                    @Override
                    public void clicked(boolean yes) {
                        presenter.blockMessageDialogActionClicked(yes);
                    }
                });
    }

    @Override
    public void showBlockChannelDialog() {
        // The answer goes to the presenter's block-channel handler.
        askYesNo(LocaleController.getString("AppName", R.string.AppName),
                LocaleController.getString("TrendsBlockChannelText", R.string.TrendsBlockChannelText), new YesNo() {
                    @Override
                    public void clicked(boolean yes) {
                        presenter.blockChannelDialogActionClicked(yes);
                    }
                });
    }

    @Override
    public void showDailuteMessageDialog() {
        // The answer goes to the presenter's dailute handler.
        askYesNo(LocaleController.getString("AppName", R.string.AppName),
                LocaleController.getString("TrendsDailuteText", R.string.TrendsDailuteText), new YesNo() {
                    @Override
                    public void clicked(boolean yes) {
                        presenter.dailuteMessageDialogActionClicked(yes);
                    }
                });
    }

    @Override
    public void showShareAlertForMessage(BaseContentDTO message) {
        // Shares the message's link as plain text through the system chooser, not as the media
        // itself.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message.getLink());
        getParentActivity().startActivity(Intent.createChooser(intent, LocaleController.getString("ShareLink", R.string.ShareLink)));
    }

    @Override
    public void openMessageInChannel(int channelId, int msgId) {
        Bundle args = new Bundle();
        // The channel and message ids travel as chat_id and message_id in the new ChatActivity's
        // arguments.
        args.putInt("chat_id", channelId);
        args.putInt("message_id", msgId);
        presentFragment(new ChatActivity(args));
    }

    @Override
    public void playVideo(TLRPC.Message message) {
        presentFragment(new VideoPlayerActivity(messageArgs(message)));
    }

    @Override
    public void showPhoto(TLRPC.Message message) {
        presentFragment(new PhotoViewerActivity(messageArgs(message)));
    }

    private static Bundle messageArgs(TLRPC.Message message) {
        Bundle args = new Bundle();
        // A message without to_id passes chat_id 0.
        args.putInt("chat_id", message.to_id != null ? message.to_id.channel_id : 0);
        args.putInt("message_id", message.id);
        // Passes the local file path that FileLoader gives for this message.
        args.putString("path", FileLoader.getPathToMessage(message).getAbsolutePath());
        return args;
    }

    /**
     * The shown cells whose message's file has this name.
     */
    private List<TrendMessageCell> cellsOfFile(String file) {
        // Matching is by file name, so every visible cell showing the same file is returned; rows
        // not currently attached to the list are never included.
        List<TrendMessageCell> cells = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child instanceof TrendMessageCell && ((TrendMessageCell) child).getMessage() != null
                    && file.equals(((TrendMessageCell) child).getMessage().getFileName())) {
                cells.add((TrendMessageCell) child);
            }
        }
        return cells;
    }

    @Override
    public void notifyFileLoadProgressChanged(String file, float progress) {
        for (TrendMessageCell cell : cellsOfFile(file)) {
            // Progress is applied with animation on, and the image view is invalidated so the new
            // value is redrawn.
            cell.getImgShower().setProgress(progress, true);
            cell.getImgShower().imageView.invalidate();
        }
    }

    @Override
    public void notifyFileDidLoaded(String file) {
        for (TrendMessageCell cell : cellsOfFile(file)) {
            // The bar is set full first, then the state changes, both without animation.
            cell.getImgShower().setProgress(1, false);
            cell.getImgShower().setProgressState(3, false);
        }
    }

    @Override
    public void notifyFileDidFailedLoading(String file) {
        for (TrendMessageCell cell : cellsOfFile(file)) {
            // On failure the state changes first and the progress drops back to 0.
            cell.getImgShower().setProgressState(2, false);
            cell.getImgShower().setProgress(0, false);
        }
    }

    @Override
    public void notifyLoadCommandCouldNotExecute(BaseContentDTO message) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            // Compares by identity, not file name: only a cell holding this very message object
            // has its load state reset.
            if (child instanceof TrendMessageCell && ((TrendMessageCell) child).getMessage() == message) {
                ((TrendMessageCell) child).resetLoadState();
            }
        }
    }
}
