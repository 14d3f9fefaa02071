// Stand-in for the messenger core: DialogsActivity, the chat-list screen, which the project's
// files name only as the type DialogsActivityDelegate hands on.
package org.telegram.ui;

import org.telegram.ui.ActionBar.BaseFragment;

public class DialogsActivity extends BaseFragment {
}
