// Stand-in for the messenger core: its AlertDialog, which hands on to android.app.AlertDialog
// (the Builder is android.app.AlertDialog.Builder's).
package org.telegram.ui.ActionBar;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
