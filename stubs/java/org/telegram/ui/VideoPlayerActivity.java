// Stand-in for the messenger core: its video player, here a plain screen that shows which video
// it was given (channel, message and the file on disk) and closes on back.
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ir.teletalk.app.R;

import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;

public class VideoPlayerActivity extends BaseFragment {

    public VideoPlayerActivity(Bundle args) {
        super(args);
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle("Video " + arguments.getInt("message_id"));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1 && onBackPressed()) {
                    finishFragment();
                }
            }
        });
        TextView text = new TextView(context);
        text.setText("Playing " + arguments.getString("path") + " (channel " + arguments.getInt("chat_id") + ")");
        fragmentView = text;
        return fragmentView;
    }
}
