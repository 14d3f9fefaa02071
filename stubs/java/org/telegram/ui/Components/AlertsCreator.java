// Stand-in for the messenger core: AlertsCreator, the dialogs that settings rows open.
package org.telegram.ui.Components;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import ir.teletalk.app.R;

import org.telegram.hojjat.OddgramPrefs;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

public class AlertsCreator {

    /**
     * The dialog that picks how channels open by default: Chat stores DEFAULT_CHANNELS_VIEW_TYPE 0,
     * List stores 1; then onChanged runs. The fragment is the screen that shows the dialog.
     */
    public static Dialog createChannelViewTypeDialog(Activity activity, BaseFragment fragment, final Runnable onChanged) {
        final OddgramPrefs prefs = OddgramPrefs.getInstance(activity);
        int current = prefs.getInt("DEFAULT_CHANNELS_VIEW_TYPE", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(LocaleController.getString("DefaultChannelView", R.string.DefaultChannelView));
        builder.setSingleChoiceItems(new CharSequence[]{
                LocaleController.getString("DefaultChannelViewChat", R.string.DefaultChannelViewChat),
                LocaleController.getString("DefaultChannelViewList", R.string.DefaultChannelViewList)
        }, current == 1 ? 1 : 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putInt("DEFAULT_CHANNELS_VIEW_TYPE", which).commit();
                dialog.dismiss();
                if (onChanged != null) {
                    onChanged.run();
                }
            }
        });
        builder.setNegativeButton(LocaleController.getString("Cancel", R.string.Cancel), null);
        return builder.create();
    }
}
