// Stand-in for the Befrest push service SDK: keeps the ids, auth and topics it is given and
// connects them to the push server stand-in (standin.push.PushServer) in this process.
package rest.bef;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import standin.push.PushServer;

public class Befrest {
    /** The version of this SDK, sent along when the app asks its server for a new auth. */
    public static final int SDK_VERSION = 1;

    final Context context;
    private long uId;
    private String chId;
    private String auth;
    private final Set<String> topics = new LinkedHashSet<>();
    private String connectedChId;

    Befrest(Context context) {
        this.context = context;
    }

    public Befrest setUId(long uId) {
        this.uId = uId;
        return this;
    }

    public Befrest setChId(String chId) {
        this.chId = chId;
        return this;
    }

    public Befrest setAuth(String auth) {
        this.auth = auth;
        return this;
    }

    public synchronized void addTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void removeTopic(String topic) {
        topics.remove(topic);
    }

    public synchronized String[] getCurrentTopics() {
        return topics.toArray(new String[0]);
    }

    public int getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * (Re)connects to the push server with the current channel id, auth and topics. An auth the
     * server did not issue for the channel reaches the app's receiver as onAuthorizeProblem.
     */
    public synchronized void start() {
        PushServer server = PushServer.getInstance();
        if (connectedChId != null) {
            server.disconnect(connectedChId, this);
            connectedChId = null;
        }
        if (chId != null && server.connect(chId, auth, this)) {
            connectedChId = chId;
        } else {
            Intent intent = newBroadcast();
            intent.putExtra(BefrestPushReceiver.KEY_BROADCAST_TYPE, BefrestPushReceiver.AUTHORIZE_PROBLEM);
            context.sendBroadcast(intent);
        }
    }

    /** Called by the push server with the messages for this client's channel. */
    public void deliver(List<String> data) {
        if (data.isEmpty())
            return;
        Intent intent = newBroadcast();
        intent.putExtra(BefrestPushReceiver.KEY_BROADCAST_TYPE, BefrestPushReceiver.PUSH_RECEIVED);
        intent.putExtra(BefrestPushReceiver.KEY_MESSAGES, data.toArray(new String[0]));
        context.sendBroadcast(intent);
    }

    private Intent newBroadcast() {
        Intent intent = new Intent(BefrestPushReceiver.ACTION_BEFREST_PUSH);
        // Sent to this app's package only, so its manifest-declared receiver gets it.
        intent.setPackage(context.getPackageName());
        return intent;
    }
}
