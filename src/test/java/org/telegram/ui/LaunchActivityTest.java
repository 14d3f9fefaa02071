/*
 * Starts LaunchActivity under Robolectric and checks its navigation. The first test checks that
 * the manifest's launch intent names it, that the settings row opens a screen with the sticker
 * confirmation option, that back returns to the home list, and that pausing sets
 * ApplicationLoader.mainInterfacePaused. The second test launches with a view intent for a link
 * and checks that the link text shows and that back leads home.
 */
package org.telegram.ui;

import static org.telegram.run.AppRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.telegram.messenger.ApplicationLoader;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {


    @Test
    public void startsFromTheManifestWithHomeListingTheScreens() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ApplicationLoader);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, launch).setup();
        LaunchActivity activity = controller.get();
        // setup leaves the activity resumed, so the flag is clear until pause is called below.
        assertFalse(ApplicationLoader.mainInterfacePaused);

        View root = activity.getWindow().getDecorView();
        View row = find(root, "TeleTalk Settings");
        ((View) row.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(root, "Confirm before sending a sticker"));
        activity.onBackPressed();
        // Back removes the settings screen without any idle in between, so the home list is
        // visible again at once.
        assertNull(find(root, "Confirm before sending a sticker"));
        assertNotNull(find(root, "TeleTalk Settings"));

        controller.pause();
        assertTrue(ApplicationLoader.mainInterfacePaused);
    }

    @Test
    public void aForwardedLinkOpensInTheChatScreen() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/dailynews"));
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, link).setup().get();
        assertNotNull(find(activity.getWindow().getDecorView(), "https://telegram.me/dailynews"));
        activity.onBackPressed();
        assertNotNull(find(activity.getWindow().getDecorView(), "TeleTalk Settings"));
    }
}
