package io.norsalix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.telegram.norsalix.NorsalixAdCache;
import org.telegram.norsalix.NorsalixHolder;

import standin.ads.AdServer;

/**
 * For the ad tests: a fresh ad server the app points at, a fresh ad client, and a wait for the
 * client's background work (fetches, file loads and writes, reports) and its hand-back.
 */
public class AdTestSupport {

    /**
     * Starts a server with the given ads, points the app at it, and drops the shared client and
     * the app's ad cache, so the next use makes them again for this test's app.
     */
    public static AdServer startServer(Context context, String... ads) throws Exception {
        AdServer server = new AdServer("{\"ads\":[" + String.join(",", ads) + "]}");
        server.start(0);
        System.setProperty("norsalix.ad.url", server.getUrl());
        NorsalixHolder.release();
        Field cache = NorsalixAdCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        return server;
    }

    /** A list-item ad as the server sends it; extra is more JSON members, e.g. ",\"dr\":30". */
    public static String listItem(long order, String title, String extra) {
        return "{\"type\":5,\"order\":" + order + ",\"cat\":\"c\",\"ts\":\"0\",\"title\":\"" + b64(title)
                + "\",\"text\":\"" + b64(title + " text") + "\",\"image\":\"android.resource://ir.teletalk.app/drawable/user\"" + extra + "}";
    }

    public static String b64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /** Runs the client's queued background work and then the main-thread work it handed back. */
    public static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            FileManager.BACKGROUND.submit(() -> { }).get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
