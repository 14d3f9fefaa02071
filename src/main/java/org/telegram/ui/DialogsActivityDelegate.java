/*
 * Callback that receives the DialogsActivity and the id of a chosen dialog.
 */
package org.telegram.ui;

public interface DialogsActivityDelegate {
    void didSelectDialog(DialogsActivity fragment, long dialog_id, boolean param);
}
