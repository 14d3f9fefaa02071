// Stand-in for the messenger core: its photo viewer, here a plain screen that shows the photo it
// was given (its file, when on disk) with the channel and message, and closes on back.
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AnimatedFileDrawable;
import org.telegram.ui.Components.LayoutHelper;

public class PhotoViewerActivity extends BaseFragment {

    public PhotoViewerActivity(Bundle args) {
        super(args);
    }

    @Override
    public View createView(Context context) {
        setUpBackActionBar("Photo " + arguments.getInt("message_id"));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        String path = arguments.getString("path");
        TextView text = new TextView(context);
        text.setText(path + " (channel " + arguments.getInt("chat_id") + ")");
        layout.addView(text, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        if (path != null && new File(path).isFile()) {
            ImageView image = new ImageView(context);
            image.setImageBitmap(AnimatedFileDrawable.decodeFile(new File(path)));
            layout.addView(image, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
        fragmentView = layout;
        return fragmentView;
    }
}
