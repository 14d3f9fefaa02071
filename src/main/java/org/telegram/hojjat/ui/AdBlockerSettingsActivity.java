/*
 * Settings screen for the link blocker, shown as a fixed list of five rows. onFragmentCreate
 * assigns each row its position. getItemViewType, onBindViewHolder, isEnabled and the click
 * listener all compare against those numbers, so they must be set before the adapter is used.
 * Tapping the links row opens a dialog that writes "ADBLOCKER_BLOCK_LINKS" (0 off, 1 join links, 2
 * all), and tapping the notice row flips "SHOW_AD_BLOCKED_TOAST"; AdBlockerActivity reads both
 * keys. onResume rebinds every row so the list follows the stored preferences.
 */
package org.telegram.hojjat.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ir.teletalk.app.R;

import org.telegram.hojjat.OddgramPrefs;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.support.widget.LinearLayoutManager;
import org.telegram.messenger.support.widget.RecyclerView;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.EmptyCell;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.ShadowSectionCell;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Cells.TextDetailSettingsCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

public class AdBlockerSettingsActivity extends BaseFragment {

    private RecyclerListView listView;
    private AdBlockerSettingsAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Row positions in list order; rowCount is both the next free position and the adapter's item
     * count.
     */
    private int rowCount;
    private int activationRow;
    private int blockLinksRow;
    private int blockInfoRow;
    private int toastRow;
    private int dividerRow;

    @Override
    public boolean onFragmentCreate() {
        // Starting from 0 gives activation 0, blockLinks 1, blockInfo 2, toast 3 and divider 4,
        // with rowCount ending at 5. Swapping two of these lines swaps those rows on screen and
        // needs no other change.
        rowCount = 0;
        activationRow = rowCount++;
        blockLinksRow = rowCount++;
        blockInfoRow = rowCount++;
        toastRow = rowCount++;
        dividerRow = rowCount++;
        return super.onFragmentCreate();
    }

    @Override
    public View createView(Context context) {
        adapter = new AdBlockerSettingsAdapter(context);

        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString("ChannelAdvertisements", R.string.ChannelAdvertisements));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button's id. Closing goes through onBackPressed, so the fragment
                // can refuse to close.
                if (id == -1) {
                    if (onBackPressed()) {
                        finishFragment();
                    }
                }
            }
        });

        fragmentView = new FrameLayout(context);
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        listView = new RecyclerListView(context);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listView.setGlowColor(Theme.getColor(Theme.key_avatar_backgroundActionBarBlue));
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position == blockLinksRow) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
                    builder.setTitle(LocaleController.getString("BlockThisLinks", R.string.BlockThisLinks));
                    // The dialog order differs from the stored values: item 0 stores 1 (join
                    // links), item 1 stores 2 (all links) and item 2 stores 0 (off).
                    builder.setItems(new CharSequence[]{
                            LocaleController.getString("BlockJoinChatOnly", R.string.BlockJoinChat),
                            LocaleController.getString("BlockAllLinks", R.string.BlockAllLinks),
                            LocaleController.getString("BlockNone", R.string.BlockNone)
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = OddgramPrefs.getInstance(ApplicationLoader.applicationContext).edit();
                            if (which == 0) {
                                logEvent("tt_settings_adblocker_join_links");
                                editor.putInt("ADBLOCKER_BLOCK_LINKS", 1);
                            } else if (which == 1) {
                                logEvent("tt_settings_adblocker_all_links");
                                editor.putInt("ADBLOCKER_BLOCK_LINKS", 2);
                            } else if (which == 2) {
                                logEvent("tt_settings_adblocker_off");
                                editor.putInt("ADBLOCKER_BLOCK_LINKS", 0);
                            }
                            // apply saves the choice, then only the links row is rebound so its
                            // summary shows the new mode.
                            editor.apply();
                            if (adapter != null)
                                adapter.notifyItemChanged(blockLinksRow);
                        }
                    });
                    builder.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), null);
                    showDialog(builder.create());
                } else if (position == toastRow) {
                    logEvent("tt_settings_adblocker_toggle_toast");
                    OddgramPrefs prefs = OddgramPrefs.getInstance(ApplicationLoader.applicationContext);
                    // Default true matches the default in AdBlockerActivity and in
                    // onBindViewHolder, so the first tap on an unset preference turns the notice
                    // off.
                    boolean value = !prefs.getBoolean("SHOW_AD_BLOCKED_TOAST", true);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("SHOW_AD_BLOCKED_TOAST", value);
                    // The tapped cell is updated in place instead of notifying the adapter.
                    if (view instanceof TextCheckCell) {
                        ((TextCheckCell) view).setChecked(value);
                    }
                    editor.apply();
                }
            }
        });

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until createView has run.
        if (adapter != null) {
            // Rebinds all rows so the list shows stored values that changed while this screen was
            // hidden.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getName() {
        return "AdBlockerSettingsActivity";
    }

    private class AdBlockerSettingsAdapter extends RecyclerListView.SelectionAdapter {

        private Context context;

        /**
         * The activation row and the divider are not clickable. blockInfoRow reports enabled, but
         * the click listener has no branch for it, so tapping it changes nothing.
         */
        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            int position = holder.getAdapterPosition();
            return position == blockLinksRow || position == blockInfoRow || position == toastRow;
        }

        public AdBlockerSettingsAdapter(Context ctx) {
            context = ctx;
        }

        /**
         * View types 0 to 6 map to cell classes. The current rows use types 1, 3, 4, 5 and 6, and
         * type 0 is what getItemViewType returns for any position it does not list.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case 0:
                    view = new EmptyCell(context);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    break;
                case 1:
                    view = new ShadowSectionCell(context);
                    break;
                case 2:
                    view = new HeaderCell(context);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    break;
                case 3:
                    view = new TextCheckCell(context);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    break;
                case 4:
                    view = new TextSettingsCell(context);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    break;
                case 5:
                    view = new TextDetailSettingsCell(context);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    break;
                case 6:
                    view = new TextInfoPrivacyCell(context);
                    view.setBackgroundDrawable(Theme.getThemedDrawable(context, R.drawable.greydivider_bottom, Theme.key_windowBackgroundGrayShadow));
                    break;
            }
            // Every cell spans the list width and sizes its own height.
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new AdBlockerSettingsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatch is on view type first, then on position, so that several rows could share
            // one cell type.
            switch (holder.getItemViewType()) {
                case 0:
                    ((EmptyCell) holder.itemView).setHeight(AndroidUtilities.dp(16));
                    break;
                case 6:
                    if (position == blockInfoRow) {
                        ((TextInfoPrivacyCell) holder.itemView).setText(LocaleController.getString("BlockAdsInfo", R.string.BlockAdsInfo));
                    }
                    break;
                case 4:
                    if (position == activationRow) {
                        ((TextSettingsCell) holder.itemView).setText(LocaleController.getString("AdBlockActivation", R.string.AdBlockActivation));
                    }
                    break;
                case 5:
                    if (position == blockLinksRow) {
                        // Same default of 1 as AdBlockerActivity, so an unset preference shows
                        // "join chat only". Any value other than 1 or 2 is shown as Disabled.
                        int blockLinksMode = OddgramPrefs.getInstance(ApplicationLoader.applicationContext).getInt("ADBLOCKER_BLOCK_LINKS", 1);
                        String value;
                        if (blockLinksMode == 2) {
                            value = LocaleController.getString("BlockAllLinks", R.string.BlockAllLinks);
                        } else if (blockLinksMode == 1) {
                            value = LocaleController.getString("BlockJoinChatOnly", R.string.BlockJoinChat);
                        } else {
                            value = LocaleController.getString("Disabled", R.string.Disabled);
                        }
                        ((TextDetailSettingsCell) holder.itemView).setTextAndValue(LocaleController.getString("BlockAds", R.string.BlockAds), value, false);
                    }
                    break;
                case 3:
                    OddgramPrefs prefs = OddgramPrefs.getInstance(context);
                    TextCheckCell cell = ((TextCheckCell) holder.itemView);
                    if (position == toastRow) {
                        // The check state is read from the preference on every bind, default true,
                        // so rebinding after a tap keeps the cell in step with storage.
                        cell.setTextAndCheck(LocaleController.getString("ShowAdBlockedMessage", R.string.ShowAdBlockedMessage), LocaleController.getString("ShowAdBlockedMessageDetail", R.string.ShowAdBlockedMessageDetail), prefs.getBoolean("SHOW_AD_BLOCKED_TOAST", true), true, false);
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        /**
         * Maps each fixed row position to its cell type. Example: position 3, the toast row, gives
         * type 3, a TextCheckCell, and position 4, the divider, gives type 1, a ShadowSectionCell.
         */
        @Override
        public int getItemViewType(int i) {
            if (i == dividerRow) {
                return 1;
            }
            if (i == toastRow) {
                return 3;
            }
            if (i == activationRow) {
                return 4;
            }
            if (i == blockLinksRow) {
                return 5;
            }
            if (i == blockInfoRow) {
                return 6;
            }
            return 0;
        }

        private class AdBlockerSettingsViewHolder extends RecyclerView.ViewHolder {

            public AdBlockerSettingsViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
