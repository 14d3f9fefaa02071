/*
 * Intercepts link intents before they reach LaunchActivity and decides from the
 * "ADBLOCKER_BLOCK_LINKS" preference whether to pass them on. onCreate calls isLinkAllowed. That
 * method first accepts a one-time bypass token made by createBypassToken, then judges the URI by
 * its scheme and path. An allowed intent is re-sent to LaunchActivity. A blocked one may show an
 * AdBlockToast whose "Open" action forwards it anyway. The activity finishes inside onCreate on
 * both paths, and the static bypassTokens list is the state shared between token creation and
 * checking.
 */
package org.telegram.hojjat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.CoordinatorLayout;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import ir.teletalk.app.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.telegram.hojjat.AnalyticsHelper;
import org.telegram.hojjat.OddgramPrefs;
import org.telegram.hojjat.ui.Widgets.CustomSnackbar;
import org.telegram.hojjat.ui.Widgets.WindowSnackbar;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.LaunchActivity;

public class AdBlockerActivity extends Activity {
    private OddgramPrefs prefs;
    AnalyticsHelper tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window is built transparent; the
        // activity is only passed through and never shows content.
        setTheme(R.style.Theme_TMessages_Transparent);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        tracker = new AnalyticsHelper(this);
        tracker.logEventNoParams("adblocker_intent");
        prefs = OddgramPrefs.getInstance(this);
        if (isLinkAllowed()) {
            openInLaunchActivity();
        } else {
            tracker.logEventNoParams("adblocker_intent_blocked");
            // The notice is on unless the preference was set to false. Its "Open" action forwards
            // the blocked intent unchanged through openInLaunchActivity.
            if (prefs.getBoolean("SHOW_AD_BLOCKED_TOAST", true))
                AdBlockToast.make(getApplicationContext(), LocaleController.getString("AdvertisementBlocked", R.string.AdvertisementBlocked), Toast.LENGTH_SHORT).setAction(LocaleController.getString("Open", R.string.Open), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openInLaunchActivity();
                    }
                }).show();

        }
        finish();
    }

    // Returns true when the link may be opened.
    private boolean isLinkAllowed() {
        // Mode 0 allows everything without looking at the intent. Mode 1, the default, blocks join
        // links. Mode 2 blocks every link except the always-allowed kinds tested in
        // isIntentAllowed.
        int block = prefs.getInt("ADBLOCKER_BLOCK_LINKS", 1);
        return block == 0 || isIntentAllowed(getIntent(), block);
    }

    /**
     * Outstanding single-use tokens, null until the first createBypassToken call. The list is
     * static, so every instance of the activity sees the same tokens.
     */
    private static List<String> bypassTokens;

    /**
     * Returns true for a matching bypass token, which is removed so it works only once, or for a
     * tg: or http(s) link that passes the mode rules. Null data, any other scheme and a bare "/"
     * path all return false.
     */
    private boolean isIntentAllowed(Intent intent, int block) {
        String bypass = intent.getStringExtra("DO_NOT_BLOCK");
        if (bypass != null && bypass.length() > 0) {
            if (bypassTokens != null && bypassTokens.contains(bypass)) {
                bypassTokens.remove(bypass);
                return true;
            }
        }
        Uri data = intent.getData();
        if (data != null) {
            String scheme = data.getScheme();
            if ("tg".equals(scheme)) {
                String url = data.toString();
                if (url.startsWith("tg:addstickers") || url.startsWith("tg://addstickers") ||
                        url.startsWith("tg:msg") || url.startsWith("tg://msg") ||
                        url.startsWith("tg:share") || url.startsWith("tg://share") ||
                        url.startsWith("tg:confirmphone") || url.startsWith("tg://confirmphone") ||
                        (block == 1 && !(url.startsWith("tg:join") || url.startsWith("tg://join")))
                )
                    return true;
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                // The URL path, e.g. "/joinchat/abc". The host is never checked.
                String urlPath = data.getPath();
                // An empty path or a lone "/" has nothing after the slash to test, so such a URL
                // is blocked.
                if (urlPath != null && urlPath.length() > 1) {
                    // Drops the leading slash. In mode 1, "/joinchat/abc" becomes "joinchat/abc"
                    // and is blocked, while "/somechannel" becomes "somechannel" and passes.
                    String path = urlPath.substring(1);
                    if (path.startsWith("addstickers/") || path.startsWith("msg/") || path.startsWith("share/") || path.startsWith("confirmphone") ||
                            (block == 1 && !path.startsWith("joinchat/"))
                    )
                        return true;
                }
            }
        }
        return false;
    }

    private void openInLaunchActivity() {
        // Reuses the incoming intent, so its data and extras, including any DO_NOT_BLOCK token, go
        // along to LaunchActivity.
        Intent intent = getIntent();
        intent.setClass(getApplicationContext(), LaunchActivity.class);
        startActivity(intent);
    }

    /**
     * Gives a caller a value to put in the DO_NOT_BLOCK extra so that the next check lets that
     * intent through. It is the decimal string of a random int from 0 to 999998. Equal values can
     * be added more than once, and each match removes one copy.
     */
    public static String createBypassToken() {
        if (bypassTokens == null)
            bypassTokens = new ArrayList<>();
        String t = "" + new SecureRandom().nextInt(999999);
        bypassTokens.add(t);
        return t;
    }

    /**
     * Snackbar shown in a separate panel window above the given container. It keeps its own
     * CustomSnackbar so that the back key and the dismiss callback can reach it.
     */
    static class AdBlockToast extends WindowSnackbar {

        CustomSnackbar bar;

        @NonNull
        public static WindowSnackbar make(@NonNull Context context, @NonNull CharSequence text, int duration) {
            return new AdBlockToast(context, text, duration);

        }

        protected AdBlockToast(@NonNull final Context context, @NonNull CharSequence text, int duration) {
            super(context, text, duration);
        }

        @Override
        protected void showInContainer(final FrameLayout container) {
            // The snackbar is only built once this layout is attached, so CustomSnackbar always
            // gets a parent that is already in a window.
            final CoordinatorLayout coordinatorLayout = new CoordinatorLayout(new ContextThemeWrapper(context, R.style.AdBlockStyle)) {
                @Override
                public void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    showSnackbar(container, this);
                }

                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    boolean handled;
                    // Back is always consumed here. On the down press it dismisses the bar if it
                    // is showing, so the key never reaches the window below.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        handled = true;
                        if (event.getAction() == KeyEvent.ACTION_DOWN && bar != null && bar.isShown())
                            bar.dismiss();

                    } else {
                        handled = super.dispatchKeyEvent(event);
                    }
                    return handled;
                }
            };
            // The panel is bound to the container's window token, so the container must already be
            // attached to a window when this runs.
            windowManager.addView(coordinatorLayout, createLayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, container.getWindowToken()));
        }

        @Override
        protected void showSnackbar(final View content, final CoordinatorLayout coordinatorLayout) {
            bar = CustomSnackbar.create(coordinatorLayout, duration);
            bar.setText(text);
            bar.addCallback(new BaseTransientBottomBar.BaseCallback<CustomSnackbar>() {
                @Override
                public void onDismissed(CustomSnackbar transientBottomBar, int event) {
                    super.onDismissed(transientBottomBar, event);
                    // Both views are removed only while both are still attached, which keeps
                    // removeView from being called on a view that is no longer in the window
                    // manager.
                    if (coordinatorLayout.getParent() != null && content.getParent() != null) {
                        windowManager.removeView(coordinatorLayout);
                        windowManager.removeView(content);
                    }
                    // Relays dismiss and show events to the base class callback, if one was set,
                    // with this toast's bar as the source.
                    if (callback != null)
                        callback.onDismissed(AdBlockToast.this.bar, event);
                }

                @Override
                public void onShown(CustomSnackbar snackbar) {
                    super.onShown(snackbar);
                    if (callback != null)
                        callback.onShown(AdBlockToast.this.bar);
                }
            });
            if (action != null) {
                bar.setAction(action.text, action.listener);
            }
            bar.show();
        }
    }
}
