// Stand-in for the messenger core: its video player, here a plain screen that shows which video
// it was given (channel, message and the file on disk) and closes on back.
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.telegram.ui.ActionBar.BaseFragment;

public class VideoPlayerActivity extends BaseFragment {

    public VideoPlayerActivity(Bundle args) {
        super(args);
    }

    @Override
    public View createView(Context context) {
        setUpBackActionBar("Video " + arguments.getInt("message_id"));
        TextView text = new TextView(context);
        text.setText("Playing " + arguments.getString("path") + " (channel " + arguments.getInt("chat_id") + ")");
        fragmentView = text;
        return fragmentView;
    }
}
