// Stand-in for the Befrest push server: runs in this process, issues auths per channel, keeps
// the connected clients and delivers what is published to a channel (or topic) to them.
package standin.push;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import rest.bef.Befrest;

public class PushServer {
    private static final PushServer instance = new PushServer();

    private final Map<String, Set<String>> issuedAuths = new HashMap<>();
    private final Map<String, Befrest> clients = new HashMap<>();
    private final Map<String, List<String>> queued = new HashMap<>();

    public static PushServer getInstance() {
        return instance;
    }

    /** A new auth for the channel; the replacement API server's getBefrestAuth hands it out. */
    public synchronized String issueAuth(String channelId) {
        String auth = UUID.randomUUID().toString();
        Set<String> auths = issuedAuths.get(channelId);
        if (auths == null) {
            auths = new HashSet<>();
            issuedAuths.put(channelId, auths);
        }
        auths.add(auth);
        return auth;
    }

    /** False when the auth was not issued for this channel; else connected, queued data sent. */
    public boolean connect(String channelId, String auth, Befrest client) {
        List<String> pending;
        synchronized (this) {
            Set<String> auths = issuedAuths.get(channelId);
            if (auth == null || auths == null || !auths.contains(auth))
                return false;
            clients.put(channelId, client);
            pending = queued.remove(channelId);
        }
        if (pending != null)
            client.deliver(pending);
        return true;
    }

    public synchronized void disconnect(String channelId, Befrest client) {
        if (clients.get(channelId) == client)
            clients.remove(channelId);
    }

    public synchronized boolean isConnected(String channelId) {
        return clients.containsKey(channelId);
    }

    /** Delivers the data to the channel's client, or keeps it until the channel connects. */
    public void publish(String channelId, String data) {
        Befrest client;
        synchronized (this) {
            client = clients.get(channelId);
            if (client == null) {
                List<String> pending = queued.get(channelId);
                if (pending == null) {
                    pending = new ArrayList<>();
                    queued.put(channelId, pending);
                }
                pending.add(data);
                return;
            }
        }
        client.deliver(Arrays.asList(data));
    }

    /** Forgets all auths, clients and queued data (a fresh server for the next run or test). */
    public synchronized void reset() {
        issuedAuths.clear();
        clients.clear();
        queued.clear();
    }
}
