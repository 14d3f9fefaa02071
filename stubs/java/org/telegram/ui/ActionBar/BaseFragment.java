// Stand-in for the messenger core: BaseFragment, a screen shown by a hosting activity. The host
// calls onFragmentCreate, createLayout (action bar over the screen's view from createView),
// onResume/onPause and onFragmentDestroy; presentFragment and finishFragment ask the host, when
// it is a FragmentHost, to open another screen or to close this one.
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.teletalk.app.R;

import org.telegram.hojjat.AnalyticsHelper;
import org.telegram.ui.Components.LayoutHelper;

public class BaseFragment {

    /**
     * The activity that shows the screens: it puts a presented screen on top and takes a finished
     * one away (calling its onFragmentDestroy).
     */
    public interface FragmentHost {
        boolean presentFragment(BaseFragment fragment);

        void removeFragment(BaseFragment fragment);
    }

    protected View fragmentView;
    protected ActionBar actionBar;
    protected Bundle arguments;
    protected Activity parentActivity;
    protected Dialog visibleDialog;
    private LinearLayout layout;
    private AnalyticsHelper analyticsHelper;
    private boolean finished;

    public BaseFragment() {
    }

    public BaseFragment(Bundle args) {
        arguments = args;
    }

    /**
     * Runs before the view is made; false keeps the screen from opening.
     */
    public boolean onFragmentCreate() {
        return true;
    }

    /**
     * Makes the screen's view (and sets fragmentView).
     */
    public View createView(Context context) {
        return null;
    }

    /**
     * The plain screens' action bar: the title and a back button that closes the screen.
     */
    protected void setUpBackActionBar(String title) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(title);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1 && onBackPressed()) {
                    finishFragment();
                }
            }
        });
    }

    protected ActionBar createActionBar(Context context) {
        return new ActionBar(context);
    }

    /**
     * Called by the host: keeps the activity, makes the action bar and the view once, and gives
     * them stacked in one layout (the same layout on later calls).
     */
    public View createLayout(Activity activity) {
        parentActivity = activity;
        if (layout != null) {
            return layout;
        }
        if (actionBar == null) {
            actionBar = createActionBar(activity);
        }
        if (fragmentView == null) {
            fragmentView = createView(activity);
        }
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(actionBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        if (fragmentView != null) {
            if (fragmentView.getParent() != null) {
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
            }
            layout.addView(fragmentView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1.0f));
        }
        return layout;
    }

    /**
     * Drops the views made so far, so that the next createLayout makes them again.
     */
    public void clearViews() {
        layout = null;
        fragmentView = null;
        actionBar = null;
    }

    /**
     * The screen's name, given to analytics when it is shown.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    public void onResume() {
        AnalyticsHelper helper = getAnalyticsHelper();
        if (helper != null) {
            helper.setScreenName(getName());
        }
    }

    public void onPause() {
    }

    /**
     * Called by the host when the screen is taken away: closes its dialog, then onDestroy.
     */
    public void onFragmentDestroy() {
        finished = true;
        if (visibleDialog != null) {
            visibleDialog.dismiss();
            visibleDialog = null;
        }
        onDestroy();
    }

    public void onDestroy() {
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public boolean presentFragment(BaseFragment fragment) {
        if (parentActivity instanceof FragmentHost) {
            return ((FragmentHost) parentActivity).presentFragment(fragment);
        }
        return false;
    }

    public void finishFragment() {
        if (parentActivity instanceof FragmentHost) {
            ((FragmentHost) parentActivity).removeFragment(this);
        }
    }

    /**
     * Whether the screen may close: true unless a subclass holds it; the host asks before back.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * A screen can close while it has not been closed yet.
     */
    public boolean canFinish() {
        return !finished;
    }

    public void finish() {
        finishFragment();
    }

    public Dialog showDialog(Dialog dialog) {
        return showDialog(dialog, false, false, null);
    }

    /**
     * Shows the dialog in place of the one shown before. The host has no screen transitions or
     * previews, so the two flags that allow showing during them change nothing here.
     */
    public Dialog showDialog(Dialog dialog, boolean allowInTransition, boolean allowInPreview, final DialogInterface.OnDismissListener onDismissListener) {
        if (dialog == null || parentActivity == null || parentActivity.isFinishing() || finished) {
            return null;
        }
        if (visibleDialog != null) {
            visibleDialog.dismiss();
        }
        visibleDialog = dialog;
        visibleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialogInterface);
                }
                if (visibleDialog == dialogInterface) {
                    visibleDialog = null;
                }
            }
        });
        visibleDialog.show();
        return visibleDialog;
    }

    /**
     * The analytics helper of the hosting activity's screens; null before the screen is hosted.
     */
    public AnalyticsHelper getAnalyticsHelper() {
        if (analyticsHelper == null && parentActivity != null) {
            analyticsHelper = new AnalyticsHelper(parentActivity);
        }
        return analyticsHelper;
    }

    public void logEvent(String event) {
        AnalyticsHelper helper = getAnalyticsHelper();
        if (helper != null) {
            helper.logEvent(event);
        }
    }

    public void logEventWithBundle(String event, Bundle params) {
        AnalyticsHelper helper = getAnalyticsHelper();
        if (helper != null) {
            helper.logEventWithBundle(event, params);
        }
    }
}
