/*
 * Checks how AdBlockerActivity handles incoming view links under each value of the
 * ADBLOCKER_BLOCK_LINKS preference. Every case goes through send. It first asserts that the system
 * would route the intent to AdBlockerActivity, then runs the activity until it finishes and takes
 * the one intent it started, if any. A forwarded intent means the link was allowed, and none means
 * it was blocked. A blocked link can leave a notice in a window added outside the activity, which
 * findInAddedWindows looks for. setUp clears the preferences, so each test starts with the mode
 * unset and the notice setting at its default.
 */
package org.telegram.hojjat.ui;

import static org.telegram.run.AppRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.telegram.hojjat.OddgramPrefs;
import org.telegram.ui.LaunchActivity;

/**
 * Link intents reach AdBlockerActivity as the system sends them (the manifest's filters pick it);
 * it forwards the links it allows to LaunchActivity and shows its notice for the ones it blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockerActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing with commit writes at once, so a mode or notice flag set by an earlier test
        // cannot leak into the activity this test starts.
        OddgramPrefs.getInstance(app).edit().clear().commit();
    }

    /** Sends the link the way the system does and returns the intent forwarded, or null. */
    private Intent send(Intent link) {
        // Resolving first means a change to the manifest's filters fails here, instead of the test
        // driving an activity the system would never pick for this link.
        assertEquals(AdBlockerActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        AdBlockerActivity activity = Robolectric.buildActivity(AdBlockerActivity.class, link).setup().get();
        // Running the main looper lets posted work, such as the forward or the notice, happen
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The activity finishes in both outcomes, forwarded or blocked.
        assertTrue(activity.isFinishing());
        // getNextStartedActivity consumes the intent it returns, so a second send in the same test
        // sees only its own forward.
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean allows(int mode, String url) {
        OddgramPrefs.getInstance(app).edit().putInt("ADBLOCKER_BLOCK_LINKS", mode).commit();
        return send(new Intent(Intent.ACTION_VIEW, Uri.parse(url))) != null;
    }


    /** The view reading text in the windows added outside any activity (the notice), or null. */
    private View findInAddedWindows(String text) {
        // The notice is added through the window manager rather than the activity, so every root
        // view the shadow recorded is searched.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View root : windows.getViews()) {
            View found = find(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void anAllowedLinkIsForwardedToLaunchActivityWithItsDataAndExtras() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/dailynews"));
        link.putExtra("source", "browser");
        Intent forwarded = send(link);
        assertEquals(LaunchActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(Uri.parse("https://telegram.me/dailynews"), forwarded.getData());
        assertEquals("browser", forwarded.getStringExtra("source"));
        // An allowed link leaves no notice behind.
        assertNull(findInAddedWindows("An advertising link was blocked"));
    }

    @Test
    public void aBlockedLinkShowsTheNoticeWhoseOpenActionForwardsIt() {
        // With the mode unset, a join link is blocked and nothing is started.
        assertNull(send(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://join?invite=AbC"))));
        // the messenger's 16 at the default font's tune, 14/16
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, app.getResources().getDisplayMetrics()),
                ((TextView) findInAddedWindows("An advertising link was blocked")).getTextSize(), 0.01f);
        View open = findInAddedWindows("Open");
        assertNotNull(open);
        // The notice's Open action forwards the blocked link anyway, with its data unchanged.
        open.performClick();
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(Uri.parse("tg://join?invite=AbC"), forwarded.getData());
    }

    @Test
    public void noNoticeWhenTheNoticeIsTurnedOff() {
        // With the notice turned off the link is still blocked; only the notice is gone.
        OddgramPrefs.getInstance(app).edit().putBoolean("SHOW_AD_BLOCKED_TOAST", false).commit();
        assertNull(send(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://join?invite=AbC"))));
        assertNull(findInAddedWindows("An advertising link was blocked"));
    }

    @Test
    public void modeOffAllowsEveryLinkAndUnsetModeBlocksOnlyJoinLinks() {
        assertTrue(allows(0, "tg://join?invite=AbC"));
        assertTrue(allows(0, "https://telegram.me/joinchat/AbC"));
        // Removing the key returns to the unset mode; the opaque form "tg:join" without slashes is
        // still seen as a join link.
        OddgramPrefs.getInstance(app).edit().remove("ADBLOCKER_BLOCK_LINKS").commit();
        assertNull(send(new Intent(Intent.ACTION_VIEW, Uri.parse("tg:join?invite=AbC"))));
        assertNotNull(send(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=dailynews"))));
    }

    @Test
    public void joinLinksModeBlocksOnlyJoinLinks() {
        assertFalse(allows(1, "tg://join?invite=AbC"));
        // The web joinchat path counts as a join link over plain http as well.
        assertFalse(allows(1, "http://telegram.me/joinchat/AbC"));
        assertTrue(allows(1, "tg://resolve?domain=dailynews"));
        assertTrue(allows(1, "https://telegram.me/dailynews/12"));
        // a path of "/" or none names nothing to open
        assertFalse(allows(1, "https://telegram.me/"));
        assertFalse(allows(1, "https://telegram.me"));
    }

    @Test
    public void allLinksModeLetsThroughOnlyTheAllowList() {
        // In mode 2 only addstickers, msg, share and confirmphone pass, in both the tg: form and
        // the web form.
        assertTrue(allows(2, "tg://addstickers?set=cats"));
        assertTrue(allows(2, "tg:msg?text=hi"));
        assertTrue(allows(2, "tg://share?url=x"));
        assertTrue(allows(2, "tg://confirmphone?phone=1"));
        assertTrue(allows(2, "https://telegram.me/addstickers/cats"));
        assertTrue(allows(2, "https://telegram.me/msg/hi"));
        assertTrue(allows(2, "https://telegram.me/share/url?url=x"));
        assertTrue(allows(2, "https://telegram.me/confirmphone?phone=1"));
        // Everything outside that list is blocked in mode 2, including resolve links and profile
        // paths.
        assertFalse(allows(2, "tg://resolve?domain=dailynews"));
        assertFalse(allows(2, "https://telegram.me/dailynews"));
        assertFalse(allows(2, "https://telegram.me/joinchat/AbC"));
        // any other value acts as "all links"
        assertFalse(allows(7, "tg://resolve?domain=dailynews"));
    }

    @Test
    public void aBypassTokenLetsExactlyOneBlockedLinkThrough() {
        // Mode 2 blocks join links, so the link below passes only because of the token.
        OddgramPrefs.getInstance(app).edit().putInt("ADBLOCKER_BLOCK_LINKS", 2).commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://join?invite=AbC"));
        link.putExtra("DO_NOT_BLOCK", AdBlockerActivity.createBypassToken());
        // new Intent(link) copies the extras, so both sends carry the same token; the first passes
        // and the second is blocked, so a token works once.
        assertNotNull(send(new Intent(link)));
        assertNull(send(new Intent(link)));
        // A string that createBypassToken did not issue is not accepted.
        link.putExtra("DO_NOT_BLOCK", "not-a-token");
        assertNull(send(link));
    }
}
