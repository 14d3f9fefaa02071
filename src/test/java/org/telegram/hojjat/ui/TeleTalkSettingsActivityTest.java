/*
 * Walks LaunchActivity into the TeleTalk Settings screen and checks what each row stores and
 * shows. setUp clears the app's preferences, ghost mode, font size and feature flags, so each test
 * starts from defaults, and start launches the app and opens the screen. row finds a label in the
 * front window, screen prefers a showing dialog over the activity, and tap clicks either a plain
 * row or a list item. Each tap then drains the main looper, so the next lookup sees the result.
 * Stored values are read back from OddgramPrefs or shared preferences, and the latest analytics
 * event and toast are checked after actions.
 */
package org.telegram.hojjat.ui;

import static org.telegram.run.AppRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.hojjat.AppFeatures;
import org.telegram.hojjat.OddgramPrefs;
import org.telegram.messenger.MessagesController;
import org.telegram.ui.LaunchActivity;

/**
 * The settings screens as a user reaches them: LaunchActivity's home, then "TeleTalk Settings"
 * and the screens its rows open. The screen is tall enough to lay out every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class TeleTalkSettingsActivityTest {
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test begins with empty OddgramPrefs, so toggles start at their defaults and no font
        // is stored.
        OddgramPrefs.getInstance(app).edit().clear().commit();
        MessagesController.getInstance().ghostModeEnabled = false;
        MessagesController.getInstance().fontSize = 16;
        // Clearing the stored feature spec and reloading makes AppFeatures start from the state in
        // which the Ghost mode row is listed.
        app.getSharedPreferences("APP_FEATURES_PREFS", Context.MODE_PRIVATE).edit().clear().commit();
        AppFeatures.loadFeatures(app);
    }

    private void start() {
        // The package's launch intent opens the same entry activity a user reaches from the
        // launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        tap("TeleTalk Settings");
    }

    /** The showing dialog's window, else the activity's. */
    private View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing decides whether to fall back to
        // the activity window.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }


    /** The row (or dialog item) that shows the text. */
    private View row(String text) {
        View view = find(screen(), text);
        assertNotNull("nothing shows \"" + text + "\"", view);
        // Climbs from the label to the first clickable ancestor. It stops early at a direct child
        // of an AdapterView, because list items are clicked through the list, and it also stops at
        // the window root.
        while (!(view.getParent() instanceof AdapterView) && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    private void tap(String text) {
        View view = row(text);
        // Dialog choice lists need performItemClick with the item's position and id, so the list's
        // item-click listener fires.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first switch or check box inside a row; returns null if the row
     * has none.
     */
    private static CompoundButton checkOf(View view) {
        if (view instanceof CompoundButton) {
            return (CompoundButton) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CompoundButton found = checkOf(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String lastEvent() {
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        // Takes the most recent logged event; callers use it only after an action that logs one.
        return events.get(events.size() - 1).name;
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown yet, which is how the Privacy test proves the
        // first four taps were silent.
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    @Test
    public void togglesFlipTheirStoredValuesAndCheckMarks() {
        start();
        // Each entry holds the row label, its preference key, its default value and the analytics
        // event a tap logs.
        String[][] toggles = {
                {"Confirm before sending a sticker", "CONFIRM_STICKER", "false", "tt_settings_toggle_confirm_sticker"},
                {"Confirm before sending a voice message", "CONFIRM_VOICE", "true", "tt_settings_toggle_confirm_voice"},
                {"Swipe left to reply", "SWIPE_LEFT_REPLY", "true", "tt_settings_toggle_swipe_left_reply"},
                {"Show the quick access bar in chats", "SHOW_QUICK_ACCESS", "true", "tt_settings_toggle_quick_access"},
                {"Show invite ribbon", "SHOW_INVITE_RIBBON", "true", "tt_settings_toggle_invite_ribbon"},
                {"Hide tabs on scroll", "HIDE_TABS_ON_SCROLL", "true", "tt_settings_toggle_hide_tabs"},
                {"Hide my phone number", "Hide_Phone_Number", "false", "tt_settings_toggle_phone_num"},
        };
        for (String[] toggle : toggles) {
            boolean was = Boolean.parseBoolean(toggle[2]);
            assertEquals(toggle[0], was, checkOf(row(toggle[0])).isChecked());
            tap(toggle[0]);
            // The fallback is the old value, so a key that was never written fails the check
            // instead of passing.
            assertEquals(toggle[0], !was, OddgramPrefs.getInstance(app).getBoolean(toggle[1], was));
            assertEquals(toggle[0], !was, checkOf(row(toggle[0])).isChecked());
            assertEquals(toggle[3], lastEvent());
        }
        // a new visit reads the stored values back
        back();
        // Reopening the screen rebuilds its rows, so the check marks must come from storage and
        // now be the opposite of each default.
        tap("TeleTalk Settings");
        for (String[] toggle : toggles) {
            assertEquals(toggle[0], !Boolean.parseBoolean(toggle[2]), checkOf(row(toggle[0])).isChecked());
        }
    }

    @Test
    public void ghostModeShowsOnlyWhenAllowedAndFlipsTheMessengerSetting() {
        start();
        assertFalse(checkOf(row("Ghost mode")).isChecked());
        tap("Ghost mode");
        assertTrue(MessagesController.getInstance().ghostModeEnabled);
        // Ghost mode is kept both on MessagesController and in the mainconfig preferences.
        assertTrue(app.getSharedPreferences("mainconfig", Context.MODE_PRIVATE).getBoolean("ghostModeEnabled", false));
        assertEquals("Ghost mode is on", toastText());
        assertTrue(checkOf(row("Ghost mode")).isChecked());
        assertEquals("tt_settings_toggle_ghost", lastEvent());
        tap("Ghost mode");
        assertFalse(MessagesController.getInstance().ghostModeEnabled);
        assertEquals("Ghost mode is off", toastText());
        back();
        // A spec whose feature list holds radar and ghost hides the Ghost mode row, so the row
        // depends on the loaded features.
        app.getSharedPreferences("APP_FEATURES_PREFS", Context.MODE_PRIVATE).edit()
                .putString("FEATURES_SPECS", "{\"features\":[\"radar\",\"ghost\"],\"params\":{}}").commit();
        AppFeatures.loadFeatures(app);
        tap("TeleTalk Settings");
        assertNull(find(screen(), "Ghost mode"));
    }

    @Test
    public void defaultChannelViewDialogStoresTheChoiceAndTheRowShowsIt() {
        start();
        // Chat is the value shown before any choice is stored.
        assertNotNull(find(row("Default channel view"), "Chat"));
        tap("Default channel view");
        tap("List");
        // List is stored as 1 and Chat as 0. Each read uses the other value as its fallback, so an
        // unwritten key fails.
        assertEquals(1, OddgramPrefs.getInstance(app).getInt("DEFAULT_CHANNELS_VIEW_TYPE", 0));
        assertNotNull(find(row("Default channel view"), "List"));
        tap("Default channel view");
        tap("Chat");
        assertEquals(0, OddgramPrefs.getInstance(app).getInt("DEFAULT_CHANNELS_VIEW_TYPE", 1));
        assertNotNull(find(row("Default channel view"), "Chat"));
    }

    @Test
    public void rowsOpenTheirScreens() {
        start();
        String[][] screens = {
                {"Theme", "tt_settings_theme"},
                {"Chat background", "tt_settings_chat_background"},
                {"Link blocker", "tt_settings_adBlocker"},
        };
        for (String[] screen : screens) {
            tap(screen[0]);
            // Appearance is on the settings screen, so its absence shows the tap moved to another
            // screen.
            assertNull(screen[0], find(screen(), "Appearance"));
            assertEquals(screen[1], lastEvent());
            back();
        }
        // Link blocker opens the screen that holds the Block links row.
        tap("Link blocker");
        assertNotNull(find(screen(), "Block links"));
    }

    @Test
    public void aChosenFontIsStoredAndAfterTheRestartShownInSettings() {
        start();
        tap("Font");
        // The label is taken from FontActivity, so the test follows however that font's name is
        // displayed.
        String iranSansMedium = FontActivity.getFontDisplayName("IRAN_SANS2");
        tap(iranSansMedium);
        assertEquals("IRAN_SANS2", OddgramPrefs.getInstance(app).getString("TeleTalkFont", null));
        // Choosing this font also sets the message font size to 14, both in mainconfig under
        // fons_size and on MessagesController.
        assertEquals(14, app.getSharedPreferences("mainconfig", Context.MODE_PRIVATE).getInt("fons_size", 0));
        assertEquals(14, MessagesController.getInstance().fontSize);
        assertEquals("tt_settings_font_set_iran_sans2", lastEvent());
        // Confirming the prompt restarts the app, which shows up as a started LaunchActivity
        // intent.
        tap("OK");
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
        // Launching from that intent replays the restart, after which the Font row must show the
        // chosen font.
        activity = Robolectric.buildActivity(LaunchActivity.class, restart).setup().get();
        tap("TeleTalk Settings");
        assertNotNull(find(row("Font"), iranSansMedium));
    }

    @Test
    public void theFifthTapOnThePrivacyHeaderShowsTheCampaign() {
        start();
        // Four taps show no toast; the fifth shows the campaign text.
        for (int i = 0; i < 4; i++) {
            tap("Privacy");
        }
        assertNull(toastText());
        tap("Privacy");
        assertEquals("campaign:cafebazaar", toastText());
    }

    @Test
    public void theBlockModeDialogStoresTheModeThatAdBlockerActivityApplies() {
        start();
        tap("Link blocker");
        assertNotNull(find(row("Block links"), "Only join links"));
        // Each entry holds the dialog choice, the value stored under ADBLOCKER_BLOCK_LINKS and the
        // text the row shows afterwards; None is shown as Disabled.
        String[][] choices = {{"All links", "2", "All links"}, {"None", "0", "Disabled"}, {"Only join links", "1", "Only join links"}};
        for (String[] choice : choices) {
            tap("Block links");
            tap(choice[0]);
            assertEquals(Integer.parseInt(choice[1]), OddgramPrefs.getInstance(app).getInt("ADBLOCKER_BLOCK_LINKS", -1));
            assertNotNull(choice[0], find(row("Block links"), choice[2]));
        }
        tap("Block links");
        tap("All links");
        // With all links blocked, AdBlockerActivity opened on a channel link starts no other
        // activity.
        Robolectric.buildActivity(AdBlockerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/dailynews"))).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theNoticeToggleFlipsTheStoredSetting() {
        start();
        tap("Link blocker");
        // The notice is on by default.
        assertTrue(checkOf(row("Show a notice when a link is blocked")).isChecked());
        tap("Show a notice when a link is blocked");
        assertFalse(OddgramPrefs.getInstance(app).getBoolean("SHOW_AD_BLOCKED_TOAST", true));
        assertFalse(checkOf(row("Show a notice when a link is blocked")).isChecked());
        assertEquals("tt_settings_adblocker_toggle_toast", lastEvent());
    }
}
