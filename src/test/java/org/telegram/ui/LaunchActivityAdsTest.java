/*
 * Checks the ad rows on the launch activity's home list, fed by an ad server that AdTestSupport
 * starts with the given items. An ad row appears only after a settle and an updateInterfaces post.
 * A tap on it opens a landing image, a link, the installer or an intent, depending on the ad's
 * fields. startHome is the entry point for every test, and tapTheAd builds on it. tearDown
 * releases the shared ad holder and stops the server each test started.
 */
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

import java.io.File;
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
    /**
     * Set by startHome and stopped in tearDown after each test.
     */
    private AdServer server;

    @After
    public void tearDown() {
        NorsalixHolder.release();
        server.stop();
    }

    /** Starts the app with the ad given, and lets the messenger update its lists once the ad is in. */
    private View startHome(String... ads) throws Exception {
        server = AdTestSupport.startServer(app, ads);
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        // Right after setup the title is not shown yet. It needs the settle for the ad to arrive,
        // then an updateInterfaces post for the lists to rebuild.
        assertNull(find(root, "Nava"));
        settle();
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateInterfaces, 0);
        return root;
    }

    @Test
    public void homeShowsTheAdRowItsInfoAndOnATapTheLandingImage() throws Exception {
        // The extra string is spliced into the item's JSON, here adding a landing object whose
        // image URL points into the app's resources.
        View root = startHome(listItem(31, "Nava", ",\"lnd\":{\"t\":0,\"url\":\"android.resource://ir.teletalk.app/drawable/play_big\"}"));
        View title = find(root, "Nava");
        // The title sits two levels below the ad row, so its second parent is the row.
        NorsalixAdView row = (NorsalixAdView) title.getParent().getParent();
        ImageView info = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            // The info button is the row's ImageView child that has a click listener. If there
            // were several, the last one would be kept.
            if (row.getChildAt(i) instanceof ImageView && row.getChildAt(i).hasOnClickListeners()) {
                info = (ImageView) row.getChildAt(i);
            }
        }
        // the default label image (io.norsalix.R's id) loads into the info button
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(info.getDrawable());
        info.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The info button opens an alert dialog whose message must match this text exactly.
        assertEquals("Advertisement by Norsalix", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        row.performClick();
        // Runs the posted work, so the landing screen with its "Photo" title and the ad's text is
        // on screen before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(root, "Photo"));
        assertNotNull(find(root, "Nava text"));
        assertTrue(NorsalixAdCache.getInstance(app).isListItemClicked(0));
        settle();
        // After a settle, the last six events the server logged for ad 31 must alternate between
        // an R_ event and its ACK_ event, in this order.
        assertEquals(Arrays.asList("R_RLI_ln:tl-all_ad:31", "ACK_R_ad:31", "R_CLI_ln:tl-all_ad:31", "ACK_C_ad:31",
                "R_CLLI_ln:tl-all_ad:31", "ACK_L_ad:31"), server.getEvents().subList(server.getEvents().size() - 6, server.getEvents().size()));
    }

    @Test
    public void aDifferentAdGetsANewRowAtItsIndex() throws Exception {
        // Two ads: the first with a background colour, the second placed at index 1.
        View root = startHome(listItem(33, "One", ",\"bg\":\"FF0000FF\""), listItem(34, "Two", ",\"index\":1"));
        View one = (View) find(root, "One").getParent().getParent();
        one.performClick();
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateInterfaces, 0);
        assertNull(find(one, "1"));
        // the first ad's time and the cool down are over
        app.getSharedPreferences("NATIVE_AD_HELPER1", 0).edit().putLong("LIAT_0", 1).commit();
        app.getSharedPreferences("NORSALIX_COOL_DOWN", 0).edit().clear().commit();
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateInterfaces, 0);
        // With the first ad's time over, the next update removes its row. The second ad gets its
        // own row at child index 1, without the first ad's background.
        assertNull(find(root, "One"));
        View two = (View) find(root, "Two").getParent().getParent();
        assertNotNull(find(two, "1"));
        assertNull(two.getBackground());
        assertEquals(1, ((ViewGroup) two.getParent()).indexOfChild(two));
    }

    @Test
    public void withoutALandingImageATapOpensTheAdsLink() throws Exception {
        Intent opened = tapTheAd(32, ",\"link\":\"https://nava.example/top\"");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://nava.example/top", opened.getDataString());
        settle();
        // Opening the link is also reported, and the server records its ACK_L event for ad 32.
        assertTrue(server.getEvents().contains("ACK_L_ad:32"));
    }

    @Test
    public void aTapOnAnApkAdOpensTheInstallerOnTheDownloadedFile() throws Exception {
        // The file is created in advance, named from the ad's package and version. The tap then
        // finds the download already present and goes straight to the installer.
        File apk = new File(app.getFilesDir(), "norsalix_apks/ir.nava_3");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        Intent opened = tapTheAd(35, ",\"apk\":{\"pkg\":\"ir.nava\",\"ver\":3,\"url\":\"http://localhost/nava.apk\"}");
        assertEquals("application/vnd.android.package-archive", opened.getType());
        // The installer gets a content URI from the app's file provider, not a file path.
        assertEquals("content://ir.teletalk.app.norsalix.fileprovider/norsalix_apks/ir.nava_3", opened.getDataString());
    }

    @Test
    public void aTapOnAnIntentAdStartsItsIntent() throws Exception {
        // The ad's intent URI is parsed, and the started intent carries its action.
        assertEquals("ir.nava.PLAY", tapTheAd(36, ",\"intent\":\"intent:#Intent;action=ir.nava.PLAY;end\"").getAction());
    }

    /**
     * Starts home with a single ad, taps its row, and returns the next activity intent the app
     * started, or null if it started none.
     */
    private Intent tapTheAd(long order, String extra) throws Exception {
        View root = startHome(listItem(order, "Nava", extra));
        ((View) find(root, "Nava").getParent().getParent()).performClick();
        return shadowOf(app).getNextStartedActivity();
    }
}
