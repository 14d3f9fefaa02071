/*
 * Runs NorsalixAdCache against a local AdServer that offers one list-item ad and one chat ad with
 * order 7. setUp starts the server, takes the cache and brings up the Norsalix client; tearDown
 * releases the client and stops the server. A chat ad depends on the adv and adv.urad features, on
 * the chat being a public channel the user only reads, and on timestamps the cache keeps in the
 * NATIVE_AD_HELPER1 preferences. Tests rewind those timestamps to step past durations and cool
 * downs, then match the request and acknowledgement events the server recorded.
 */
package org.telegram.norsalix;

import static io.norsalix.AdTestSupport.b64;
import static io.norsalix.AdTestSupport.listItem;
import static io.norsalix.AdTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.run.AppRun.find;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.google.gson.Gson;

import io.norsalix.AdTestSupport;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.hojjat.AppFeatures;
import org.telegram.hojjat.DTOS.FeatureSpecDTO;
import org.telegram.hojjat.network.ApiTestBase;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ChatActivity;

import standin.ads.AdServer;

@RunWith(RobolectricTestRunner.class)
public class NorsalixAdCacheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the cache's own store; tests write its timestamp keys directly to age an ad.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("NATIVE_AD_HELPER1", Context.MODE_PRIVATE);
    private AdServer server;
    private NorsalixAdCache cache;

    @Before
    public void setUp() throws Exception {
        // The list item lasts 30 seconds (dr 30). The second ad offers a video and a PNG visual,
        // and the tests expect the PNG to be picked.
        server = AdTestSupport.startServer(app, listItem(1, "One", ",\"dr\":30"), "{\"type\":3,\"order\":7,\"cat\":\"c\",\"ts\":\"0\",\"title\":\""
                + b64("Sale") + "\",\"text\":\"" + b64("All week") + "\",\"vis\":[{\"mime\":\"video/mp4\",\"url\":\"v\"},{\"mime\":\"image/png\",\"url\":\"android.resource://ir.teletalk.app/drawable/play_big\"}]}");
        cache = NorsalixAdCache.getInstance(app);
        NorsalixHolder.getNorsalix(app);
        // Lets startup requests finish before each test counts events.
        settle();
    }

    @After
    public void tearDown() {
        NorsalixHolder.release();
        server.stop();
    }

    @Test
    public void aChatAdIsFetchedForAPublicChannelWithItsImageAndKeptForItsDuration() throws Exception {
        setFeatures("adv", "adv.urad");
        NorsalixAdCache.CachedChatAd[] ads = cache.getChatAd(channel(), chatInfo());
        assertEquals("image/png", ads[0].visual.getMimeType());
        // An equal secret key means the second call was served from the cache, which the single
        // request and acknowledgement pair below confirms.
        assertEquals(ads[0].ad.getSecretKey(), cache.getChatAd(channel(), chatInfo())[0].ad.getSecretKey());
        settle();
        assertEquals(Arrays.asList("R_RN_tch:10_ad:7", "ACK_R_ad:7"), urEvents());
    }

    @Test
    public void chatAdsFollowTheFeaturesTheChatAndTheCoolDown() throws Exception {
        setFeatures("adv");
        // Without adv.urad, no chat ad is requested.
        assertEquals(0, cache.getChatAd(channel(), chatInfo()).length);
        setFeatures("adv", "adv.urad");
        TLRPC.Chat chat = channel();
        // Creators, editors, channels the user left and channels without a username each get no
        // ad.
        chat.creator = true;
        assertEquals(0, cache.getChatAd(chat, chatInfo()).length);
        chat = channel();
        chat.editor = true;
        assertEquals(0, cache.getChatAd(chat, chatInfo()).length);
        chat = channel();
        chat.left = true;
        assertEquals(0, cache.getChatAd(chat, chatInfo()).length);
        chat = channel();
        chat.username = null;
        assertEquals(0, cache.getChatAd(chat, chatInfo()).length);
        // The plain public channel gets one.
        assertEquals(1, cache.getChatAd(channel(), chatInfo()).length);
        // past the 600 s duration but within the 3600 s cool down: nothing; past that: a new fetch
        prefs.edit().putLong("CNAT10", System.currentTimeMillis() - 700 * 1000).commit();
        assertEquals(0, cache.getChatAd(channel(), chatInfo()).length);
        prefs.edit().putLong("CNAT10", System.currentTimeMillis() - 3700 * 1000).commit();
        assertEquals(1, cache.getChatAd(channel(), chatInfo()).length);
        settle();
        // Two fetches give two request and acknowledgement pairs.
        assertEquals(Arrays.asList("R_RN_tch:10_ad:7", "ACK_R_ad:7", "R_RN_tch:10_ad:7", "ACK_R_ad:7"), urEvents());
    }

    @Test
    public void aPublicChannelsChatShowsItsAdAndReportsATapButAsksNothingWithTheFeatureOff() throws Exception {
        MessagesController.getInstance().putChat(channel(), false);
        Bundle args = new Bundle();
        args.putInt("chat_id", 10);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        setFeatures("adv");
        // With the feature off, the chat layout holds no view labelled Advertisement.
        assertNull(find(new ChatActivity(args).createLayout(activity), "Advertisement"));
        setFeatures("adv", "adv.urad");
        ImageView ad = (ImageView) find(new ChatActivity(args).createLayout(activity), "Advertisement");
        // Polls until the image arrives, advancing the main looper 100 ms on each round.
        ApiTestBase.waitFor(() -> { // Picasso decodes on its own thread and delivers a batch late
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ad.getDrawable() != null;
        });
        ad.performClick();
        settle();
        // After the fetch pair, the tap adds two more reports, each acknowledged.
        assertEquals(Arrays.asList("R_RN_tch:10_ad:7", "ACK_R_ad:7", "R_CN_tch:10_ad:7", "ACK_C_ad:7", "R_CLN_tch:10_ad:7", "ACK_L_ad:7"), urEvents());
    }

    @Test
    public void aListItemAdIsCachedWithItsClickUntilItsDurationEnds() throws Exception {
        // With true the cache only returns what it already holds, so before any fetch it has
        // nothing; false fetches.
        assertNull(cache.getListItemAd(0, true));
        NorsalixAdCache.CachedListItemAd ad = cache.getListItemAd(0, false);
        assertEquals("One", ad.ad.getTitle());
        assertEquals(ad.ad.getSecretKey(), cache.getListItemAd(0, true).ad.getSecretKey());
        // The click mark belongs to the cached item and is seen both through isListItemClicked and
        // on the returned ad.
        cache.markListItemClicked(0);
        assertTrue(cache.isListItemClicked(0));
        assertTrue(cache.getListItemAd(0, false).clicked);
        // Moving the item's fetch time 31 s back passes its 30 s duration, which drops the ad and
        // its click mark together.
        prefs.edit().putLong("LIAT_0", System.currentTimeMillis() - 31 * 1000).commit();
        assertNull(cache.getListItemAd(0, true));
        assertFalse(cache.isListItemClicked(0));
        settle();
        // Only one fetch happened; every other lookup was served from the cache.
        assertEquals(Arrays.asList("R_RLI_ln:tl-all_ad:1", "ACK_R_ad:1"), server.getEvents());
    }

    /** The UR ad's events (a feature change may make a home of an earlier test ask for a list item). */
    private List<String> urEvents() {
        return server.getEvents().stream().filter(e -> e.endsWith("ad:7")).collect(Collectors.toList());
    }

    private void setFeatures(String... features) {
        // Builds the spec as JSON with the features list and an empty params object, the shape
        // FeatureSpecDTO is parsed from.
        AppFeatures.updateFeatures(app, new Gson().fromJson("{\"features\":" + new Gson().toJson(features) + ",\"params\":{}}", FeatureSpecDTO.class));
    }

    private static TLRPC.Chat channel() {
        // A channel with id 10 and a username, with no creator, editor or left flag set, which the
        // tests expect to qualify for an ad.
        TLRPC.Chat chat = new TLRPC.TL_channel();
        chat.id = 10;
        chat.username = "news";
        return chat;
    }

    private static TLRPC.ChatFull chatInfo() {
        TLRPC.ChatFull info = new TLRPC.ChatFull();
        info.participants_count = 100;
        return info;
    }
}
