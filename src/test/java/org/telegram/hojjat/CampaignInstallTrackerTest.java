/*
 * Checks CampaignInstallTracker's once-only install report. At application start, a WebView loads
 * a page built from the app's script assets, and the page's fingerprint comes back through an
 * alert. The report then goes to the API server with the fingerprint and the tap source. The
 * install_logged flag in the CampaignAnalytics preferences marks a finished report; a failed send
 * leaves it unset, so the next trackInstallOnce loads a new page. The shadow records every WebView
 * given a page, so the page count shows whether a start loaded one.
 */
package org.telegram.hojjat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.telegram.hojjat.network.ApiHelper;
import org.telegram.hojjat.network.OddgramService;

import standin.api.ApiServer;

/**
 * Robolectric's WebView runs no script, so the tests play the page's part: they finish the page
 * and call the installed WebChromeClient's onJsAlert with a fingerprint, as the page's
 * alert(getFingerPrintData()) would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CampaignInstallTrackerTest.ShadowPageWebView.class)
public class CampaignInstallTrackerTest {
    /**
     * The server log must carry this string unchanged as campaignReferrer.
     */
    private static final String FINGERPRINT = "{\"os\":\"Android\",\"osVersion\":\"15\",\"mobile\":true,\"cpu\":\"arm64\","
            + "\"device\":\"Pixel\",\"deviceVendor\":\"Google\",\"deviceType\":\"mobile\"}";

    /** Records each WebView a page is loaded into. */
    @Implements(WebView.class)
    public static class ShadowPageWebView extends ShadowWebView {
        /**
         * Being static, the list keeps pages loaded by the application's start before the test
         * body runs; stopServer clears it.
         */
        static final List<WebView> pages = new ArrayList<>();
        @RealObject
        private WebView view;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The super call keeps ShadowWebView's own record of the load, which
            // getLastLoadDataWithBaseURL reads back.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            pages.add(view);
        }
    }

    private ApiServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ApiServer();
        // Port 0 lets the server pick a free port; getUrl then gives the address the API client is
        // pointed at.
        server.start(0);
        pointApiAt(server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        ShadowPageWebView.pages.clear();
    }

    private void pointApiAt(String url) {
        // clearInstance drops the ApiHelper built for the old URL, so the next call uses the new
        // property value.
        System.setProperty(OddgramService.ServiceFactory.API_URL_PROPERTY, url);
        ApiHelper.getInstance(app).clearInstance();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("CampaignAnalytics", Context.MODE_PRIVATE);
    }

    /** Finishes the page and answers its alert with the fingerprint; true when the alert was confirmed. */
    private static boolean playPage(WebView page) {
        ShadowWebView shadow = shadowOf(page);
        // Finishing the page makes the tracker load the alert script, which is asserted next.
        shadow.getWebViewClient().onPageFinished(page, "file:///android_asset/");
        assertEquals("javascript:alert(getFingerPrintData())", shadow.getLastLoadedUrl());
        final boolean[] confirmed = new boolean[1];
        // The lambda stores the result the client gives the JsResult, so confirmed[0] tells
        // whether the alert was confirmed.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(shadow.getWebChromeClient().onJsAlert(page, "file:///android_asset/", FINGERPRINT, result));
        return confirmed[0];
    }

    /**
     * Polls for up to 10 seconds, idling the main looper each round so posted callbacks run, and
     * fails with "timed out" past the deadline.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String asset(Context context, String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theStartReportsTheInstallWithTheFingerprintOnce() throws Exception {
        // The application's start loaded the fingerprint page; its scripts are the app's assets.
        assertEquals(1, ShadowPageWebView.pages.size());
        WebView page = ShadowPageWebView.pages.get(0);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", load.baseUrl);
        // The page refers to both scripts by their asset URLs under the base URL.
        assertTrue(load.data.contains("file:///android_asset/client.min.js") && load.data.contains("file:///android_asset/json2.min.js"));
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(asset(app, "client.min.js").contains("ClientJS"));
        assertTrue(asset(app, "json2.min.js").contains("JSON.stringify"));

        assertTrue(playPage(page));
        // The report is sent asynchronously, so the flag is the signal that it finished.
        waitFor(() -> prefs().getBoolean("install_logged", false));
        assertEquals(1, server.getInstallLogs().size());
        JsonObject log = server.getInstallLogs().get(0);
        assertEquals(FINGERPRINT, log.get("campaignReferrer").getAsString());
        // userReferrer is itself a JSON string, so it is parsed to check its campaignId.
        JsonObject tapSource = JsonParser.parseString(log.get("userReferrer").getAsString()).getAsJsonObject();
        assertEquals("cafebazaar", tapSource.get("campaignId").getAsString());

        // The next start loads no page and reports nothing.
        CampaignInstallTracker.trackInstallOnce(app);
        // Still one page: with install_logged set, trackInstallOnce loads nothing.
        assertEquals(1, ShadowPageWebView.pages.size());
    }

    @Test
    public void aReportThatFailsIsTriedAgainAtTheNextStart() throws Exception {
        // With the server stopped before the alert, the report fails.
        server.stop();
        assertTrue(playPage(ShadowPageWebView.pages.get(0)));
        // The sleep lets the failed call finish, and the idle runs its callbacks before the flag
        // is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("install_logged", false));

        server = new ApiServer();
        server.start(0);
        pointApiAt(server.getUrl());
        CampaignInstallTracker.trackInstallOnce(app);
        // A second page proves the retry, and the new server then receives exactly one log.
        assertEquals(2, ShadowPageWebView.pages.size());
        playPage(ShadowPageWebView.pages.get(1));
        waitFor(() -> prefs().getBoolean("install_logged", false));
        assertEquals(1, server.getInstallLogs().size());
    }
}
