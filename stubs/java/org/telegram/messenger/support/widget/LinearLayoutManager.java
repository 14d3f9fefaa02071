// Stand-in for the messenger core: its LinearLayoutManager, here recyclerview-v7's
// android.support.v7.widget.LinearLayoutManager.
package org.telegram.messenger.support.widget;

import android.content.Context;

public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
