// Stand-in for the messenger core: WallpapersActivity, the chat-background screen, here a plain
// screen that shows its title and closes on back.
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import ir.teletalk.app.R;

import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

public class WallpapersActivity extends BaseFragment {

    @Override
    public View createView(Context context) {
        setUpBackActionBar(LocaleController.getString("ChatBackground", R.string.ChatBackground));
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        return fragmentView;
    }
}
