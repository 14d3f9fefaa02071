// Stand-in for the Befrest push service SDK: the receiver the app extends; turns the push
// service's broadcasts into onPushReceived and onAuthorizeProblem.
package rest.bef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BefrestPushReceiver extends BroadcastReceiver {
    /** The action of every broadcast Befrest sends; the manifest entry of a subclass names it. */
    public static final String ACTION_BEFREST_PUSH = "rest.bef.broadcasts.ACTION_BEFREST_PUSH";
    /** int extra: PUSH_RECEIVED or AUTHORIZE_PROBLEM. */
    public static final String KEY_BROADCAST_TYPE = "rest.bef.broadcasts.KEY_BROADCAST_TYPE";
    /** String[] extra: the data of each message, in the order published. */
    public static final String KEY_MESSAGES = "rest.bef.broadcasts.KEY_MESSAGES";
    public static final int PUSH_RECEIVED = 0;
    public static final int AUTHORIZE_PROBLEM = 1;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!ACTION_BEFREST_PUSH.equals(intent.getAction()))
            return;
        int type = intent.getIntExtra(KEY_BROADCAST_TYPE, PUSH_RECEIVED);
        if (type == AUTHORIZE_PROBLEM) {
            onAuthorizeProblem(context);
        } else {
            String[] data = intent.getStringArrayExtra(KEY_MESSAGES);
            if (data == null)
                return;
            BefrestMessage[] messages = new BefrestMessage[data.length];
            for (int i = 0; i < data.length; i++) {
                messages[i] = new BefrestMessage(data[i]);
            }
            onPushReceived(context, messages);
        }
    }

    public void onPushReceived(Context context, BefrestMessage[] messages) {
    }

    public void onAuthorizeProblem(Context context) {
    }
}
