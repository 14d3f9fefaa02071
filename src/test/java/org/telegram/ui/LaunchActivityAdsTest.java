package org.telegram.ui;

import static io.norsalix.AdTestSupport.listItem;
import static io.norsalix.AdTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.run.AppRun.find;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.norsalix.AdTestSupport;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telegram.messenger.NotificationCenter;
import org.telegram.norsalix.NorsalixAdCache;
import org.telegram.norsalix.NorsalixAdView;
import org.telegram.norsalix.NorsalixHolder;

import standin.ads.AdServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AdServer server;

    @After
    public void tearDown() {
        NorsalixHolder.release();
        server.stop();
    }

    /** Starts the app with the ad given, and lets the messenger update its lists once the ad is in. */
    private View startHome(String ad) throws Exception {
        server = AdTestSupport.startServer(app, ad);
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        assertNull(find(root, "Nava"));
        settle();
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateInterfaces, 0);
        return root;
    }

    @Test
    public void homeShowsTheAdRowItsInfoAndOnATapTheLandingImage() throws Exception {
        View root = startHome(listItem(31, "Nava", ",\"lnd\":{\"t\":0,\"url\":\"android.resource://ir.teletalk.app/drawable/play_big\"}"));
        View title = find(root, "Nava");
        NorsalixAdView row = (NorsalixAdView) title.getParent().getParent();
        ImageView info = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof ImageView && row.getChildAt(i).hasOnClickListeners()) {
                info = (ImageView) row.getChildAt(i);
            }
        }
        // the default label image (io.norsalix.R's id) loads into the info button
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(info.getDrawable());
        info.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Advertisement by Norsalix", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(root, "Photo"));
        assertNotNull(find(root, "Nava text"));
        assertTrue(NorsalixAdCache.getInstance(app).isListItemClicked(0));
        settle();
        assertEquals(Arrays.asList("R_RLI_ln:tl-all_ad:31", "ACK_R_ad:31", "R_CLI_ln:tl-all_ad:31", "ACK_C_ad:31",
                "R_CLLI_ln:tl-all_ad:31", "ACK_L_ad:31"), server.getEvents().subList(server.getEvents().size() - 6, server.getEvents().size()));
    }

    @Test
    public void withoutALandingImageATapOpensTheAdsLink() throws Exception {
        View root = startHome(listItem(32, "Nava", ",\"link\":\"https://nava.example/top\""));
        ((View) find(root, "Nava").getParent().getParent()).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://nava.example/top", opened.getDataString());
        settle();
        assertTrue(server.getEvents().contains("ACK_L_ad:32"));
    }
}
