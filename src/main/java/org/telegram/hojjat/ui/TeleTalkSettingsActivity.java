/*
 * Builds a settings screen as one RecyclerListView whose rows are numbered once in
 * onFragmentCreate. The adapter and the click listener then compare each list position against
 * those row fields to choose a cell type, fill the cell and react to taps. Most switch rows read a
 * boolean from OddgramPrefs, store its negation, flip the visible TextCheckCell in place and log
 * an analytics event, while navigation rows open ThemeActivity, FontActivity, WallpapersActivity
 * or AdBlockerSettingsActivity. Ghost mode keeps its state on the MessagesController instance and
 * in the "mainconfig" preferences instead. onFragmentCreate has to run before the adapter is asked
 * for items, and onResume rebinds every row so values changed on other screens show up.
 */
package org.telegram.hojjat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import ir.teletalk.app.R;

import org.telegram.hojjat.AppFeatures;
import org.telegram.hojjat.OddgramPrefs;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.support.widget.LinearLayoutManager;
import org.telegram.messenger.support.widget.RecyclerView;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.EmptyCell;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Cells.ShadowSectionCell;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.ThemeActivity;
import org.telegram.ui.WallpapersActivity;

public class TeleTalkSettingsActivity extends BaseFragment {

    private ListAdapter adapter;
    private RecyclerListView listView;
    private LinearLayoutManager layoutManager;

    /**
     * Row indices, each a list position assigned in order by onFragmentCreate. getItemViewType,
     * onBindViewHolder, isEnabled and the click listener all recognise a row by comparing the
     * position with these fields, so each assigned index must be distinct.
     */
    private int fontRow;
    private int themeRow;
    private int appearanceRow;
    private int chatSettingsRow;
    private int dialogSettingsRow;
    private int privacyRow;

    private int channelAdsRow;
    private int defaultChannelViewRow;
    private int hidePhoneRow;
    /**
     * Starts at -1 and gets a real position only when the ghost row is added. No list position is
     * -1, so while unassigned it matches nothing.
     */
    private int ghostModeRow = -1;


    /**
     * Starts at -1; a row index of -1 equals no list position.
     */
    private int bottomNavRow = -1;
    private int swipeLeftReplyRow;


    private int divider1Row;
    private int chatBackgroundRow;
    private int confirmStickerRow;
    private int confirmVoiceRow;
    private int inviteRibbonRow;
    private int quickAccessRow;

    private int adBlockerRow;
    private int divider2Row;
    private int hideTabsRow;
    private int divider3Row;
    private int divider4Row;
    private int divider5Row;
    /**
     * Running row count. onFragmentCreate advances it once per row and getItemCount returns it, so
     * it ends at 23 with the ghost row and 22 without it.
     */
    private int itemCount;
    /**
     * Counts taps on the privacy header for the lifetime of this fragment instance.
     */
    private int campaignTapCount;
    /**
     * Kept so the ghost mode toggle can ask the launch activity to rebuild all fragment views.
     */
    private LaunchActivity parentActivity;
    public TeleTalkSettingsActivity(LaunchActivity activity) {
        this.parentActivity = activity;
    }

    @Override
    public boolean onFragmentCreate() {
        // Reset to 0 so numbering starts at the top. Each assignment takes the current count and
        // then advances it, so the order of these lines is the order of rows on screen:
        // appearanceRow 0, themeRow 1, fontRow 2, chatBackgroundRow 3, divider1Row 4,
        // chatSettingsRow 5, and so on.
        itemCount = 0;

        appearanceRow = itemCount++;
        themeRow = itemCount++;
        fontRow = itemCount++;
        chatBackgroundRow = itemCount++;

        if (!AndroidUtilities.isTablet()) {
        }
        divider1Row = itemCount++;
        chatSettingsRow = itemCount++;

        confirmStickerRow = itemCount++;
        confirmVoiceRow = itemCount++;
        swipeLeftReplyRow = itemCount++;
        quickAccessRow = itemCount++;
        inviteRibbonRow = itemCount++;


        // This block continues the count: divider2Row 11, channelAdsRow 12, adBlockerRow 13,
        // divider5Row 14, dialogSettingsRow 15, hideTabsRow 16, defaultChannelViewRow 17.
        divider2Row = itemCount++;
        channelAdsRow = itemCount++;
        adBlockerRow = itemCount++;
        divider5Row = itemCount++;
        dialogSettingsRow = itemCount++;
        hideTabsRow = itemCount++;
        defaultChannelViewRow = itemCount++;

        // With ghost mode allowed this gives divider3Row 18, privacyRow 19, ghostModeRow 20,
        // hidePhoneRow 21 and divider4Row 22. Without it, hidePhoneRow becomes 20 and divider4Row
        // 21, so every row after privacy moves up by one.
        divider3Row = itemCount++;
        privacyRow = itemCount++;
        // The ghost row is only added when AppFeatures.isGhostAllowed() returns true. Otherwise
        // ghostModeRow keeps -1, which never equals a list position, so its click, bind and type
        // branches are never reached.
        if(AppFeatures.isGhostAllowed())
            ghostModeRow = itemCount++;
        hidePhoneRow = itemCount++;
        divider4Row = itemCount++;
        // Numbering finishes before control passes to BaseFragment, so itemCount and all indices
        // are set by the time a view is created.
        return super.onFragmentCreate();
    }

    @Override
    public String getName() {
        // Fixed identifier string returned to the fragment framework.
        return "TeletalkSettingsActivity";
    }

    @Override
    public View createView(Context context) {
        // Built before the list so it can be attached below. It reads itemCount and the row
        // indices set in onFragmentCreate.
        adapter = new ListAdapter(context);
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString("TeleTalkSettings", R.string.TeleTalkSettings));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int i) {
                // -1 is the action bar's back button. The fragment closes only when onBackPressed() returns
                // true.
                if (i == -1 && TeleTalkSettingsActivity.this.onBackPressed()) {

                    TeleTalkSettingsActivity.this.finishFragment();
                }
            }
        });

        // The root frame is painted gray. Every cell type except ShadowSectionCell is given a
        // white background in onCreateViewHolder, so the gray shows around the dividers, which get
        // no background here.
        fragmentView = new FrameLayout(context);
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        frameLayout.setBackgroundColor(Theme.getColor("windowBackgroundGray"));

        listView = new RecyclerListView(context);
        listView.setVerticalScrollBarEnabled(false);
        // A vertical, non-reversed layout, so row index 0 is at the top.
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.setGlowColor(Theme.getColor("avatar_backgroundActionBarBlue"));
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            // Dispatches a tap by comparing the position with each row field in turn, first match
            // wins. A field holding -1 never matches, and taps on dividers or on headers other
            // than privacy fall through and do nothing.
            @Override
            public void onItemClick(View view, int position) {




                if (position == themeRow) {
                    logEvent("tt_settings_theme");
                    presentFragment(new ThemeActivity());
                } else if (position == fontRow) {
                    logEvent("tt_settings_font");
                    presentFragment(new FontActivity());
                }
                else if(position == chatBackgroundRow)
                {
                    logEvent("tt_settings_chat_background");
                    presentFragment(new WallpapersActivity());
                }
                else if (position == bottomNavRow) {
                    // Switch pattern used by the rows below. It reads the stored value with the
                    // same default that onBindViewHolder uses, writes the negation with commit(),
                    // which returns only after writing, and flips the tapped cell directly instead
                    // of rebinding it. The logged "value" is 1 when the setting has just been
                    // turned on, so current true stores false and logs 0.
                    OddgramPrefs prefs = OddgramPrefs.getInstance(ApplicationLoader.applicationContext);
                    boolean current = prefs.getBoolean("SHOW_BOTTOM_NAV_BAR", true);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("SHOW_BOTTOM_NAV_BAR", !current);
                    editor.commit();
                    if (view instanceof TextCheckCell) {
                        ((TextCheckCell) view).setChecked(!current);
                    }
                    // Other components learn the new visibility through NotificationCenter, with
                    // the new boolean as the argument.
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.bottomNavVisibilityStateChanged, !current);
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", current ? 0 : 1);
                    logEventWithBundle("tt_settings_toggle_bottom_nav", bundle);
                } else if (position == swipeLeftReplyRow) {
                    OddgramPrefs prefs = OddgramPrefs.getInstance(ApplicationLoader.applicationContext);
                    boolean current = prefs.getBoolean("SWIPE_LEFT_REPLY", true);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("SWIPE_LEFT_REPLY", !current);
                    editor.commit();
                    if (view instanceof TextCheckCell) {
                        ((TextCheckCell) view).setChecked(!current);
                    }
                    Bundle b = new Bundle();
                    b.putInt("value", current ? 0 : 1);
                    logEventWithBundle("tt_settings_toggle_swipe_left_reply", b);
                } else if (position == quickAccessRow) {
                    // Same switch pattern. The key and its default of true must match the
                    // quickAccessRow branch in onBindViewHolder.
                    OddgramPrefs prefs = OddgramPrefs.getInstance(ApplicationLoader.applicationContext);
                    boolean current = prefs.getBoolean("SHOW_QUICK_ACCESS", true);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("SHOW_QUICK_ACCESS", !current);
                    editor.commit();
                    if (view instanceof TextCheckCell) {
                        ((TextCheckCell) view).setChecked(!current);
                    }
                    Bundle b = new Bundle();
                    b.putInt("value", current ? 0 : 1);
                    logEventWithBundle("tt_settings_toggle_quick_access", b);
                } else if (position == inviteRibbonRow) {
                    OddgramPrefs prefs = OddgramPrefs.getInstance(ApplicationLoader.applicationContext);
                    boolean current = prefs.getBoolean("SHOW_INVITE_RIBBON", true);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("SHOW_INVITE_RIBBON", !current);
                    editor.commit();
                    if (view instanceof TextCheckCell) {
                        ((TextCheckCell) view).setChecked(!current);
                    }
                    Bundle b = new Bundle();
                    b.putInt("value", current ? 0 : 1);
                    logEventWithBundle("tt_settings_toggle_invite_ribbon", b);
                } else if (position == confirmStickerRow) {
                    OddgramPrefs prefs = OddgramPrefs.getInstance(ApplicationLoader.applicationContext);
                    // Defaults to false here and in onBindViewHolder, unlike the rows above, which
                    // default to true. The two defaults must stay equal. Otherwise the first tap
                    // would write the value the checkbox already showed, and the cell would seem
                    // not to change.
                    boolean current = prefs.getBoolean("CONFIRM_STICKER", false);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("CONFIRM_STICKER", !current);
                    editor.commit();
                    if (view instanceof TextCheckCell) {
                        ((TextCheckCell) view).setChecked(!current);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", current ? 0 : 1);
                    logEventWithBundle("tt_settings_toggle_confirm_sticker", bundle);
                } else if (position == confirmVoiceRow) {
                    OddgramPrefs prefs = OddgramPrefs.getInstance(ApplicationLoader.applicationContext);
                    boolean current = prefs.getBoolean("CONFIRM_VOICE", true);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("CONFIRM_VOICE", !current);
                    editor.commit();
                    if (view instanceof TextCheckCell) {
                        ((TextCheckCell) view).setChecked(!current);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", current ? 0 : 1);
                    logEvent("tt_settings_toggle_confirm_voice");
                }
                else if (position == adBlockerRow) {
                    logEvent("tt_settings_adBlocker");
                    presentFragment(new AdBlockerSettingsActivity());
                }
                else if(position == hideTabsRow) {
                    OddgramPrefs prefs = OddgramPrefs.getInstance(ApplicationLoader.applicationContext);
                    // Same switch pattern for hiding tabs on scroll. It defaults to true, matching
                    // the hideTabsRow bind branch.
                    boolean wasEnabled = prefs.getBoolean("HIDE_TABS_ON_SCROLL", true);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("HIDE_TABS_ON_SCROLL", !wasEnabled);
                    edit.commit();
                    if (view instanceof TextCheckCell) {
                        ((TextCheckCell) view).setChecked(!wasEnabled);
                    }
                    Bundle e = new Bundle();
                    e.putInt("value", wasEnabled ? 0 : 1);
                    logEvent("tt_settings_toggle_hide_tabs");
                }

                else if (position == defaultChannelViewRow) {
                    // The dialog is created with this fragment and a callback. The callback only
                    // refreshes this one row, so onBindViewHolder reads DEFAULT_CHANNELS_VIEW_TYPE
                    // again and shows the matching label.
                    showDialog(AlertsCreator.createChannelViewTypeDialog(TeleTalkSettingsActivity.this.getParentActivity(), TeleTalkSettingsActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            TeleTalkSettingsActivity.this.adapter.notifyItemChanged(position);
                        }
                    }));
                }
                else if(position == hidePhoneRow)
                {
                    OddgramPrefs sharedPrefs = OddgramPrefs.getInstance(ApplicationLoader.applicationContext);
                    // Defaults to false, matching the hidePhoneRow branch in onBindViewHolder.
                    final boolean is_checked = sharedPrefs.getBoolean("Hide_Phone_Number", false);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("Hide_Phone_Number", !is_checked);
                    editor.commit();
                    if (view instanceof TextCheckCell) {
                        ((TextCheckCell) view).setChecked(!is_checked);
                    }
                    Bundle b = new Bundle();
                    b.putInt("value", is_checked ? 0 : 1);

                    logEvent("tt_settings_toggle_phone_num");
                }
                else if(position == ghostModeRow)
                {
                    // Ghost mode state is held on the MessagesController instance, not in
                    // OddgramPrefs. The field is flipped first and then copied to the "mainconfig"
                    // preferences with apply(), which writes asynchronously. The toast text is
                    // chosen from the new value.
                    final SharedPreferences sharedPrefs = ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Activity.MODE_PRIVATE);
                    final boolean isChecked = MessagesController.getInstance().ghostModeEnabled;
                    MessagesController.getInstance().ghostModeEnabled = !isChecked;
                    sharedPrefs.edit().putBoolean("ghostModeEnabled", MessagesController.getInstance().ghostModeEnabled).apply();
                    AndroidUtilities.showNiceToast(ApplicationLoader.applicationContext, MessagesController.getInstance().ghostModeEnabled?LocaleController.getString("ghostEnabled", R.string.ghostEnabled):LocaleController.getString("ghostDisabled", R.string.ghostDisabled), Toast.LENGTH_SHORT);
                    // The rebuild runs after the field has changed, so views rebuilt now see the
                    // new state. The tapped cell is then set from the field rather than a local
                    // copy, so it shows exactly what was stored.
                    TeleTalkSettingsActivity.this.parentActivity.rebuildAllFragmentViews();
                    if (view instanceof TextCheckCell) {
                        ((TextCheckCell) view).setChecked(MessagesController.getInstance().ghostModeEnabled);
                    }
                    logEvent("tt_settings_toggle_ghost");
                }
                else if(position == privacyRow)
                {
                    // tapping the privacy header five times or more shows the campaign tag
                    campaignTapCount++;
                    // campaignTapCount is never reset while this fragment lives, so the toast
                    // repeats on every tap after the fourth, not just once.
                    if(campaignTapCount >= 5) {
                        AndroidUtilities.showNiceToast(context, "campaign:cafebazaar", Toast.LENGTH_SHORT);
                    }
                }



            }

        });

        return fragmentView;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row when returning from a sub-screen, so the font name and channel view
        // label show changes made there. The null check covers a resume before createView has
        // built the adapter.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Maps row indices to cells. getItemViewType picks a type for each position,
     * onCreateViewHolder builds the matching cell, and onBindViewHolder fills it from preferences
     * or MessagesController each time the row is bound, so cells hold no state of their own.
     */
    private class ListAdapter extends RecyclerListView.SelectionAdapter {

        private Context context;

        /**
         * Plain holder. All row state comes from the cell and the outer row fields.
         */
        private class SettingsViewHolder extends RecyclerView.ViewHolder {
            public SettingsViewHolder(View v) {
                super(v);
            }
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Only these positions respond to taps. Dividers and most headers are left out, but
            // the privacy header is included so the tap counter in the click listener is reached.
            int position = holder.getAdapterPosition();
            return position == themeRow ||  position == fontRow || position == chatBackgroundRow
                    ||position == inviteRibbonRow ||  position == quickAccessRow || position == confirmStickerRow || position == confirmVoiceRow || position == adBlockerRow || position == hideTabsRow || position == ghostModeRow || position == bottomNavRow || position == hidePhoneRow || position==privacyRow
                    || position == swipeLeftReplyRow || position == defaultChannelViewRow;
        }



        public ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Set by onFragmentCreate, so it is 0 if that has not run yet.
            return itemCount;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

            // Switches on the type from getItemViewType first and then on the position, because
            // several rows share one cell type.
            switch (holder.getItemViewType()) {
                case 0: {
                    EmptyCell cell = (EmptyCell) holder.itemView;
                    cell.setHeight(AndroidUtilities.dp(16));
                }
                break;

                // Type 2 covers the theme, font, chat background and ad blocker rows, all plain
                // text cells that open another screen.
                case 2: {
                    OddgramPrefs preferences = OddgramPrefs.getInstance(context);
                    TextSettingsCell cell = (TextSettingsCell) holder.itemView;
                    if (i == themeRow) {
                        cell.setText(LocaleController.getString("Theme", R.string.Theme), true);
                    }  else if (i == fontRow) {
                        // Shows the display name for the stored font key, falling back to
                        // IRAN_SANS1 when nothing is stored. The label is refreshed whenever
                        // onResume rebinds the rows.
                        final String fontKey = preferences.getString("TeleTalkFont", "IRAN_SANS1");
                        cell.setTextAndValue(LocaleController.getString("Font", R.string.Font), FontActivity.getFontDisplayName(fontKey), true);
                    }
                    else if(i == chatBackgroundRow)
                    {
                        cell.setText(LocaleController.getString("ChatBackground", R.string.ChatBackground),true);
                    }
                    else if (i == adBlockerRow) {
                        cell.setText(LocaleController.getString("AdBlockerTitle", R.string.AdBlockerTitle), false);
                    }
                }
                break;

                // Checkbox states are read with the same keys and defaults as the click listener's
                // toggles. Ghost mode is read from the MessagesController field instead of from
                // preferences.
                case 3: {
                    OddgramPrefs preferences = OddgramPrefs.getInstance(context);
                    TextCheckCell textCell = (TextCheckCell) holder.itemView;

                    if(i == bottomNavRow){
                        boolean is_checked = preferences.getBoolean("SHOW_BOTTOM_NAV_BAR", true);
                        textCell.setTextAndCheck(LocaleController.getString("ShowBottomNavBar", R.string.ShowBottomNavBar), is_checked, false);
                    } else if(i == confirmStickerRow) {
                        boolean is_checked = preferences.getBoolean("CONFIRM_STICKER", false);
                        textCell.setTextAndCheck(LocaleController.getString("ConfirmStickerBeforeSend", R.string.ConfirmStickerBeforeSend), is_checked, true);
                    } else if(i == confirmVoiceRow) {
                        boolean is_checked = preferences.getBoolean("CONFIRM_VOICE", true);
                        textCell.setTextAndCheck(LocaleController.getString("ConfirmVoiceBeforeSend", R.string.ConfirmVoiceBeforeSend), is_checked, true);
                    }

                     else if (i == swipeLeftReplyRow) {
                        boolean is_checked = preferences.getBoolean("SWIPE_LEFT_REPLY", true);
                        // Unlike plain setTextAndCheck rows, this one also shows a detail line
                        // under the title.
                        textCell.setTextAndValueAndCheck(LocaleController.getString("SwipeLeftToReply", R.string.SwipeLeftToReply), LocaleController.getString("SwipeLeftToReplyDetail", R.string.SwipeLeftToReplyDetail), is_checked, false, true);
                    } else if(i == quickAccessRow) {
                        boolean is_checked = preferences.getBoolean("SHOW_QUICK_ACCESS", true);
                        textCell.setTextAndCheck(LocaleController.getString("ShowChatQuickAccessBar", R.string.ShowChatQuickAccessBar), is_checked, true);
                    } else if (i == inviteRibbonRow) {
                         boolean is_checked = preferences.getBoolean("SHOW_INVITE_RIBBON", true);
                        textCell.setTextAndValueAndCheck(LocaleController.getString("ShowInviteRibbon", R.string.ShowInviteRibbon), LocaleController.getString("ShowInviteRibbonDetail", R.string.ShowInviteRibbonDetail), is_checked, true, false);

                    }
                    else if(i == hideTabsRow) {
                        boolean is_checked = preferences.getBoolean("HIDE_TABS_ON_SCROLL", true);
                        textCell.setTextAndCheck(LocaleController.getString("HideTabsOnScroll", R.string.HideTabsOnScroll), is_checked, false);
                    }
                    else if(i == hidePhoneRow) {
                        boolean is_checked = preferences.getBoolean("Hide_Phone_Number", false);
                        textCell.setTextAndCheck(LocaleController.getString("HidePhoneNumber", R.string.HidePhoneNumber), is_checked, false);
                    }
                    else if(i == ghostModeRow) {
                        // Reads the live field so the checkbox agrees with the toast and state set
                        // by the ghost branch of the click listener.
                        boolean is_checked = MessagesController.getInstance().ghostModeEnabled;
                        textCell.setTextAndCheck(LocaleController.getString("GhostMode", R.string.GhostMode), is_checked, true);
                    }


                }
                break;
                // Header rows. privacyRow is both a header here and a tappable row in isEnabled.
                // channelAdsRow is a header only.
                case 4: {
                    if (i == appearanceRow) {
                        ((HeaderCell) holder.itemView).setText(LocaleController.getString("Appearance", R.string.Appearance));
                    } else if (i == chatSettingsRow) {
                        ((HeaderCell) holder.itemView).setText(LocaleController.getString("ChatSettings", R.string.ChatSettings));
                    } else if (i == dialogSettingsRow) {
                        ((HeaderCell) holder.itemView).setText(LocaleController.getString("DialogSettings", R.string.DialogSettings));
                    } else if (i == privacyRow) {
                        ((HeaderCell) holder.itemView).setText(LocaleController.getString("Privacy", R.string.Privacy));
                    }
                    else if(i == channelAdsRow) {
                        ((HeaderCell) holder.itemView).setText(LocaleController.getString("ChannelAdvertisements", R.string.ChannelAdvertisements));
                    }
                }
                break;
                // Only defaultChannelViewRow reaches type 5. A stored 0 shows the chat label and 1
                // shows the list label, so supporting a new view type means adding a branch here.
                case 5:
                    if (i == defaultChannelViewRow) {
                        TextSettingsCell cell = (TextSettingsCell) holder.itemView;
                        int defaultViewType = OddgramPrefs.getInstance(context).getInt("DEFAULT_CHANNELS_VIEW_TYPE", 0);
                        if(defaultViewType == 0)
                            cell.setTextAndValue(LocaleController.getString("DefaultChannelView", R.string.DefaultChannelView),LocaleController.getString("DefaultChannelViewChat", R.string.DefaultChannelViewChat), false);
                        else if(defaultViewType == 1)
                            cell.setTextAndValue(LocaleController.getString("DefaultChannelView", R.string.DefaultChannelView),LocaleController.getString("DefaultChannelViewList", R.string.DefaultChannelViewList), false);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view;
            // Types 2 and 5 both build a TextSettingsCell. They are kept apart so onBindViewHolder
            // can handle the channel view row on its own. Type 1 dividers get no background color
            // here.
            switch (viewType) {
                case 0:
                    view = new EmptyCell(context);
                    view.setBackgroundColor(Theme.getColor("windowBackgroundWhite"));
                    break;
                case 1:
                    view = new ShadowSectionCell(context);
                    break;
                case 2:
                    view = new TextSettingsCell(context);
                    view.setBackgroundColor(Theme.getColor("windowBackgroundWhite"));
                    break;
                case 3:
                    view = new TextCheckCell(context);
                    view.setBackgroundColor(Theme.getColor("windowBackgroundWhite"));
                    break;
                case 4:
                    view = new HeaderCell(context);
                    view.setBackgroundColor(Theme.getColor("windowBackgroundWhite"));
                    break;
                case 5:
                    view = new TextSettingsCell(context);
                    view.setBackgroundColor(Theme.getColor("windowBackgroundWhite"));
                    break;
                default:
                    view = null;
                    break;
            }
            // Each cell spans the list width and takes only the height it needs.
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new SettingsViewHolder(view);
        }

        @Override
        public int getItemViewType(int i) {
            // Dividers map to 1, navigation rows to 2, switches to 3 and headers to 4. Any
            // position matching none of them gets 5, which among the assigned rows is only
            // defaultChannelViewRow. With the ghost row present, position 17 falls through to 5
            // and position 20 returns 3.
            if (i == divider1Row || i == divider2Row || i == divider3Row || i== divider4Row || i==divider5Row ) {
                return 1;
            } else if (i == themeRow ||  i == fontRow || i== chatBackgroundRow ||i == adBlockerRow) {
                return 2;
            } else if (i ==  bottomNavRow
                    || i == inviteRibbonRow || i == quickAccessRow ||  i == swipeLeftReplyRow || i == confirmStickerRow
                    || i == confirmVoiceRow || i == hideTabsRow || i == hidePhoneRow
                    || i == ghostModeRow) {
                return 3;
            } else if (i == appearanceRow || i == chatSettingsRow || i == dialogSettingsRow || i == privacyRow
                    || i == channelAdsRow ) {
                return 4;
            }
            return 5;
        }
    }

}
