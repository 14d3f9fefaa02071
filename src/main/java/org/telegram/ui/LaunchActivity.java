package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ir.teletalk.app.R;

import org.telegram.hojjat.ui.TeleTalkSettingsActivity;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.TextSettingsCell;

import java.util.ArrayList;

/**
 * The launcher activity: shows one screen at a time from a stack of BaseFragments, starting with
 * home, which lists the app's screens. Links forwarded by AdBlockerActivity open in a chat screen.
 */
public class LaunchActivity extends Activity implements BaseFragment.FragmentHost {
    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
        presentFragment(new HomeActivity());
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null && intent.getData() != null) {
            Bundle args = new Bundle();
            args.putString("link", intent.getData().toString());
            presentFragment(new ChatActivity(args));
        }
    }

    @Override
    public boolean presentFragment(BaseFragment fragment) {
        if (!fragment.onFragmentCreate()) {
            return false;
        }
        if (!fragmentsStack.isEmpty()) {
            fragmentsStack.get(fragmentsStack.size() - 1).onPause();
        }
        fragmentsStack.add(fragment);
        showTop();
        return true;
    }

    @Override
    public void removeFragment(BaseFragment fragment) {
        boolean wasTop = !fragmentsStack.isEmpty() && fragmentsStack.get(fragmentsStack.size() - 1) == fragment;
        if (!fragmentsStack.remove(fragment)) {
            return;
        }
        if (wasTop) {
            fragment.onPause();
        }
        fragment.onFragmentDestroy();
        if (fragmentsStack.isEmpty()) {
            finish();
        } else if (wasTop) {
            showTop();
        }
    }

    private void showTop() {
        BaseFragment top = fragmentsStack.get(fragmentsStack.size() - 1);
        container.removeAllViews();
        container.addView(top.createLayout(this));
        top.onResume();
    }

    /**
     * Makes the views of every screen in the stack again, so that they read changed settings.
     */
    public void rebuildAllFragmentViews() {
        for (BaseFragment fragment : fragmentsStack) {
            fragment.clearViews();
        }
        BaseFragment top = fragmentsStack.get(fragmentsStack.size() - 1);
        container.removeAllViews();
        container.addView(top.createLayout(this));
    }

    @Override
    public void onBackPressed() {
        BaseFragment top = fragmentsStack.get(fragmentsStack.size() - 1);
        if (fragmentsStack.size() > 1) {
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
        ApplicationLoader.mainInterfacePaused = false;
        if (!fragmentsStack.isEmpty()) {
            fragmentsStack.get(fragmentsStack.size() - 1).onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationLoader.mainInterfacePaused = true;
        if (!fragmentsStack.isEmpty()) {
            fragmentsStack.get(fragmentsStack.size() - 1).onPause();
        }
    }

    /**
     * Home: one row a screen of the app; a tap opens it.
     */
    private class HomeActivity extends BaseFragment {
        @Override
        public View createView(Context context) {
            actionBar.setTitle(LocaleController.getString("AppName", R.string.AppName));
            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            addRow(list, LocaleController.getString("TeleTalkSettings", R.string.TeleTalkSettings), () -> presentFragment(new TeleTalkSettingsActivity(LaunchActivity.this)));
            ScrollView scrollView = new ScrollView(context);
            scrollView.addView(list);
            fragmentView = scrollView;
            return fragmentView;
        }

        private void addRow(LinearLayout list, String title, Runnable open) {
            TextSettingsCell cell = new TextSettingsCell(list.getContext());
            cell.setText(title, true);
            cell.setOnClickListener(v -> open.run());
            list.addView(cell);
        }
    }
}
