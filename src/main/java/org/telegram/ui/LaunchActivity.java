/*
 * Hosts a stack of BaseFragments in one FrameLayout and shows only the last one. presentFragment
 * pauses the old top, then pushes and shows the new one; removeFragment pops a screen, shows
 * whatever is now on top and finishes the activity once the stack is empty. Intent data, whether
 * it comes at creation, through onNewIntent or from the radar invite dialog, becomes a
 * ChatActivity with the link as its argument. Two NotificationCenter observers are added in
 * onCreate and removed in onDestroy: one feeds radar requests to a single invites dialog, the
 * other rebuilds every screen's views. The inner home screen keeps one list-item ad row in step
 * with NorsalixAdCache and routes taps on it.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ir.teletalk.app.R;

import org.telegram.armin.ui.Modules.Bookmarks.BookmarkViewImpl;
import org.telegram.hojjat.AppFeatures;
import org.telegram.hojjat.DTOS.push.FlirtDataDTO;
import org.telegram.hojjat.ui.Modules.Radar.RadarActivity;
import org.telegram.hojjat.ui.Modules.Radar.RadarPendingInvitesDialog;
import org.telegram.hojjat.ui.Modules.Radar.RadarPresenterImpl;
import org.telegram.hojjat.ui.Modules.Trends.TrendsActivity;
import org.telegram.hojjat.ui.TeleTalkSettingsActivity;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.norsalix.NorsalixAdCache;
import org.telegram.norsalix.NorsalixAdView;
import org.telegram.norsalix.NorsalixHolder;
import org.telegram.norsalix.SimplePhotoViewerFragment;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.TextSettingsCell;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: shows one screen at a time from a stack of BaseFragments, starting with
 * home, which lists the app's screens. Links forwarded by AdBlockerActivity open in a chat screen.
 */
public class LaunchActivity extends Activity implements BaseFragment.FragmentHost {
    /**
     * The last element is the shown screen, and every push, pop and forwarded lifecycle call works
     * on that end. Only that screen is resumed; each screen below was paused when it was covered.
     */
    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    private FrameLayout container;
    /**
     * Kept so that a later batch of requests updates the open dialog instead of stacking another
     * one; it is replaced only once the old one is no longer showing.
     */
    private RadarPendingInvitesDialog pendingInvitesDialog;
    // The radar's incoming requests: one dialog, given the new list while it is shown.
    private final NotificationCenter.NotificationCenterDelegate gapRequestsObserver = new NotificationCenter.NotificationCenterDelegate() {
        @Override
        public void didReceivedNotification(int id, Object... args) {
            // args[0] is cast without a check, so whoever posts updateGapRequestsDialog must pass
            // the invite list as the first argument.
            showPendingInvites((List<FlirtDataDTO>) args[0]);
        }
    };
    // Home lists the screens whose features are on, so it is made again when they change.
    private final NotificationCenter.NotificationCenterDelegate featuresObserver = new NotificationCenter.NotificationCenterDelegate() {
        @Override
        public void didReceivedNotification(int id, Object... args) {
            rebuildAllFragmentViews();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
        // The observers are added before home is built, so a feature change or invite list posted
        // from here on reaches this activity. They are removed in onDestroy, so NotificationCenter
        // keeps no reference to a destroyed activity.
        NotificationCenter.getInstance().addObserver(gapRequestsObserver, NotificationCenter.updateGapRequestsDialog);
        NotificationCenter.getInstance().addObserver(featuresObserver, NotificationCenter.appFeaturesChanged);
        // Home is pushed first and so sits at the bottom of the stack. A chat opened from the
        // launch intent lands on top of it.
        presentFragment(new HomeActivity());
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link that arrives while the activity runs pushes another chat screen on top of
        // whatever is shown, and the existing stack is kept.
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.getInstance().removeObserver(gapRequestsObserver, NotificationCenter.updateGapRequestsDialog);
        NotificationCenter.getInstance().removeObserver(featuresObserver, NotificationCenter.appFeaturesChanged);
        // Drops the shared ad client along with the activity; the next NorsalixHolder.getNorsalix
        // call makes a new client.
        NorsalixHolder.release();
        super.onDestroy();
    }

    private void showPendingInvites(List<FlirtDataDTO> invites) {
        // A new dialog is built only when there is none or the previous one was dismissed.
        // Otherwise the shown dialog just takes the new list, so this activity has at most one
        // invites dialog on screen.
        if (pendingInvitesDialog == null || !pendingInvitesDialog.isShowing()) {
            pendingInvitesDialog = new RadarPendingInvitesDialog(this);
            pendingInvitesDialog.setDelegate(new RadarPendingInvitesDialog.RadarPendingInvitesDialogDelegate() {
                @Override
                public void shouldStartChat(String username) {
                    // Starting a chat reuses the link path: the username is appended to a fixed
                    // link prefix, and handleIntent opens the result like any forwarded link.
                    handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/" + username)));
                }
            });
            // The invites are set before show, so the dialog opens with the list already in it.
            pendingInvitesDialog.setInvites(invites);
            pendingInvitesDialog.show();
        } else {
            pendingInvitesDialog.setInvites(invites);
        }
    }

    private void handleIntent(Intent intent) {
        // Only intents that carry data open a chat. The launcher intent has no data and leaves
        // home on top.
        if (intent != null && intent.getData() != null) {
            Bundle args = new Bundle();
            args.putString("link", intent.getData().toString());
            presentFragment(new ChatActivity(args));
        }
    }

    @Override
    public boolean presentFragment(BaseFragment fragment) {
        // A fragment that refuses in onFragmentCreate is never pushed, the current top stays
        // resumed, and the caller gets false.
        if (!fragment.onFragmentCreate()) {
            return false;
        }
        if (!fragmentsStack.isEmpty()) {
            // The covered screen is paused before the new one is added, so no more than one
            // fragment is resumed at a time.
            fragmentsStack.get(fragmentsStack.size() - 1).onPause();
        }
        fragmentsStack.add(fragment);
        showTop();
        return true;
    }

    @Override
    public void removeFragment(BaseFragment fragment) {
        // Whether the fragment was on top has to be read before removal, because afterwards the
        // last element is a different fragment.
        boolean wasTop = !fragmentsStack.isEmpty() && fragmentsStack.get(fragmentsStack.size() - 1) == fragment;
        // A fragment that is not in the stack is ignored: it gets no pause and no destroy.
        if (!fragmentsStack.remove(fragment)) {
            return;
        }
        if (wasTop) {
            // Only the top was resumed, so only the top is paused here. A fragment removed from
            // below was already paused when it was covered.
            fragment.onPause();
        }
        fragment.onFragmentDestroy();
        if (fragmentsStack.isEmpty()) {
            // Removing the last screen closes the activity instead of leaving an empty container.
            finish();
        } else if (wasTop) {
            // Removing a screen from below leaves the shown view alone; only losing the top
            // requires showing and resuming the screen beneath.
            showTop();
        }
    }

    private void showTop() {
        BaseFragment top = fragmentsStack.get(fragmentsStack.size() - 1);
        // Only one view is shown at a time: the old top's view is taken out before the new top's
        // layout is added.
        container.removeAllViews();
        container.addView(top.createLayout(this));
        top.onResume();
    }

    /**
     * Makes the views of every screen in the stack again, so that they read changed settings.
     */
    public void rebuildAllFragmentViews() {
        for (BaseFragment fragment : fragmentsStack) {
            // clearViews is called on every screen, covered ones included, because a covered
            // screen gets its layout again only when it next comes to the top.
            fragment.clearViews();
        }
        BaseFragment top = fragmentsStack.get(fragmentsStack.size() - 1);
        container.removeAllViews();
        // Unlike showTop, this does not resume the top: it never paused, only its view was
        // replaced.
        container.addView(top.createLayout(this));
    }

    @Override
    public void onBackPressed() {
        BaseFragment top = fragmentsStack.get(fragmentsStack.size() - 1);
        // With only home left, back is handed to Activity, which leaves home in the stack rather
        // than popping it.
        if (fragmentsStack.size() > 1) {
            // The screen decides: true lets it be popped, false keeps it on top.
            if (top.onBackPressed()) {
                removeFragment(top);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static flag tells code outside this activity whether the interface is in front;
        // onPause sets it back to true.
        ApplicationLoader.mainInterfacePaused = false;
        // requests that came while paused show in the dialog now
        RadarPresenterImpl.getInstance(this).stop();
        if (!fragmentsStack.isEmpty()) {
            // The activity's own resume and pause are forwarded to the top screen only, which
            // keeps presentFragment's rule that covered screens stay paused.
            fragmentsStack.get(fragmentsStack.size() - 1).onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationLoader.mainInterfacePaused = true;
        RadarPresenterImpl.getInstance(this).stop();
        if (!fragmentsStack.isEmpty()) {
            fragmentsStack.get(fragmentsStack.size() - 1).onPause();
        }
    }

    /**
     * Home: one row a screen of the app; a tap opens it. It stands where the chat list shows
     * list-item ads, so the list-item ad, when there is one, is a row at the ad's index.
     */
    private class HomeActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
        private LinearLayout list;
        /**
         * Null whenever the current list has no ad row.
         */
        private NorsalixAdView adView;
        // The secret key of the ad that adView shows.
        private String adKey;

        @Override
        public View createView(Context context) {
            actionBar.setTitle(LocaleController.getString("AppName", R.string.AppName));
            list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            // The Trends and Radar rows appear only when their features are on, while the Settings
            // and Bookmarks rows always appear. A feature change rebuilds this view through
            // featuresObserver.
            if (AppFeatures.isTrendingEnabled()) {
                addRow(list, LocaleController.getString("Trends", R.string.Trends), new Runnable() {
                    @Override
                    public void run() {
                        presentFragment(new TrendsActivity());
                    }
                });
            }
            addRow(list, LocaleController.getString("TeleTalkSettings", R.string.TeleTalkSettings), new Runnable() {
                @Override
                public void run() {
                    presentFragment(new TeleTalkSettingsActivity(LaunchActivity.this));
                }
            });
            if (AppFeatures.isRadarEnabled()) {
                addRow(list, LocaleController.getString("RadarTitle", R.string.RadarTitle), new Runnable() {
                    @Override
                    public void run() {
                        presentFragment(new RadarActivity());
                    }
                });
            }
            addRow(list, LocaleController.getString("Bookmarks", R.string.Bookmarks), new Runnable() {
                @Override
                public void run() {
                    presentFragment(new BookmarkViewImpl());
                }
            });
            // The list built above is new and has no ad row, so a reference left over from an
            // earlier view must not count as present.
            adView = null;
            // The ad row is placed after all the screen rows exist, so its index counts against
            // them.
            showListItemAd();
            ScrollView scrollView = new ScrollView(context);
            scrollView.addView(list);
            fragmentView = scrollView;
            return fragmentView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // These observers are held only while home is the resumed top. On first show this call
            // follows createView's own call, and with the same key the row is bound again rather
            // than added twice.
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.needsShowNorsalixInfoDialog);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateInterfaces);
            showListItemAd();
        }

        @Override
        public void onPause() {
            super.onPause();
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.needsShowNorsalixInfoDialog);
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateInterfaces);
        }

        @Override
        public void didReceivedNotification(int id, Object... args) {
            // The ad row is asked again whenever the messenger updates its lists, as the chat list is.
            if (id == NotificationCenter.updateInterfaces) {
                showListItemAd();
                return;
            }
            // Any other notification is needsShowNorsalixInfoDialog, whose args[0] is the message
            // string, shown with a single OK button.
            showDialog(new AlertDialog.Builder(getParentActivity()).setMessage((String) args[0])
                    .setPositiveButton(LocaleController.getString("OK", R.string.OK), null).create());
        }

        /**
         * A different ad (another secret key) gets a new row, since NorsalixAdView.bind keeps the
         * earlier ad's hidden badge and background.
         */
        private void showListItemAd() {
            // Asks the cache for its list-item ad with the arguments 0 and false; null means there
            // is no ad to show.
            final NorsalixAdCache.CachedListItemAd cached = NorsalixAdCache.getInstance(LaunchActivity.this).getListItemAd(0, false);
            // The row is removed when the cache now has no ad, or has one with another secret key.
            // With the same key the row stays and is only bound again.
            if (adView != null && (cached == null || !cached.ad.getSecretKey().equals(adKey))) {
                list.removeView(adView);
                adView = null;
            }
            if (cached != null) {
                if (adView == null) {
                    adView = new NorsalixAdView(list.getContext());
                    adKey = cached.ad.getSecretKey();
                    // The ad's index places the row among the screen rows and is capped at the
                    // end. For example, with 4 rows index 2 puts the ad third, and index 9 gives
                    // min(9, 4) = 4, which appends it last.
                    list.addView(adView, Math.min(cached.ad.getIndex(), list.getChildCount()));
                }
                // The row is bound on every call, so the clicked state held by the cache shows
                // even when the row is kept.
                adView.bind(cached.ad, cached.clicked);
                // A new listener is set on each call, so a tap opens the cache entry fetched by
                // this latest call.
                adView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openListItemAd(cached);
                    }
                });
            }
        }

        /**
         * Reports the click, then installs the ad's APK, else starts its intent, else opens its
         * landing image, else its link, and reports the landing.
         */
        private void openListItemAd(NorsalixAdCache.CachedListItemAd cached) {
            // The click is recorded in the cache and reported to the client before any landing
            // action, so it counts even when the ad has nothing to open.
            NorsalixAdCache.getInstance(LaunchActivity.this).markListItemClicked(0);
            NorsalixHolder.getNorsalix(LaunchActivity.this).onListItemAdClicked(cached.ad.getSecretKey());
            Intent intent = cached.ad.getIntent();
            if (cached.ad.hasApk()) {
                cached.ad.installApk(LaunchActivity.this);
            } else if (intent != null) {
                startActivity(intent);
            } else if (cached.ad.getLandingUrl() != null) {
                Bundle args = new Bundle();
                args.putString("imgUrl", cached.ad.getLandingUrl());
                args.putString("text", cached.ad.getText());
                args.putString("name", cached.ad.getTitle());
                args.putLong("time", cached.time);
                presentFragment(new SimplePhotoViewerFragment(args));
            } else if (cached.ad.getLink() != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cached.ad.getLink())));
            } else {
                // Nothing was opened, so no landing is reported; the click was already reported
                // above.
                return;
            }
            NorsalixHolder.getNorsalix(LaunchActivity.this).onListItemAdLandingClicked(cached.ad.getSecretKey());
        }

        /**
         * Rows appear in call order, so the order of the addRow calls in createView is the order
         * on screen.
         */
        private void addRow(LinearLayout list, String title, final Runnable open) {
            TextSettingsCell cell = new TextSettingsCell(list.getContext());
            cell.setText(title, true);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open.run();
                }
            });
            list.addView(cell);
        }
    }
}
