/*
 * Robolectric tests of the ad client against a local AdServer. setUp loads list items of order 1,
 * 2 and 3 plus one UR ad of order 7, and item 3 has ttl 0, so it is never handed out. Each test
 * gets its client through NorsalixHolder and lets the fetch finish with settle. It then checks the
 * ads handed out, the report strings the server recorded, or parcel copies of the ad DTOs.
 * tearDown releases the shared client and stops the server, so the next test's startServer begins
 * fresh.
 */
package io.norsalix;

import static io.norsalix.AdTestSupport.b64;
import static io.norsalix.AdTestSupport.listItem;
import static io.norsalix.AdTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.norsalix.NorsalixHolder;

import standin.ads.AdServer;

@RunWith(RobolectricTestRunner.class)
public class NorsalixTest {
    /**
     * A type 3 ad of order 7, which is why its reports carry ad:7. Title and text are base64, and
     * the parcel test reads them back decoded as Sale and All week.
     */
    private static final String UR_AD = "{\"type\":3,\"order\":7,\"cat\":\"c\",\"ts\":\"0\",\"title\":\"" + b64("Sale")
            + "\",\"text\":\"" + b64("All week") + "\",\"vis\":[{\"mime\":\"image/png\",\"url\":\"http://x/a.png\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = AdTestSupport.startServer(app, listItem(1, "One", ""), listItem(2, "Two", ""),
                listItem(3, "Gone", ",\"ttl\":0"), UR_AD);
    }

    @After
    public void tearDown() {
        NorsalixHolder.release();
        server.stop();
    }

    @Test
    public void theHolderSharesOneClientUntilReleasedAndTheNextOneFetchesAgainOnTopOfTheCachedAds() throws Exception {
        Norsalix first = NorsalixHolder.getNorsalix(app);
        // settle has to run before reading, because the fetch and file load run on the background
        // executor and hand their results back on the main looper.
        settle();
        assertSame(first, NorsalixHolder.getNorsalix(app));
        NorsalixHolder.release();
        server.setAds("{\"ads\":[" + listItem(5, "Five", "") + "]}");
        Norsalix second = NorsalixHolder.getNorsalix(app);
        assertNotSame(first, second);
        settle();
        // the first client's ads come back from its file, the new fetch adds 5
        assertEquals(1, second.getListItemAd("p").getOrder());
        // With item 3 still left out, the rotation goes 1, 2, then the newly fetched 5.
        assertEquals(2, second.getListItemAd("p").getOrder());
        assertEquals(5, second.getListItemAd("p").getOrder());
    }

    @Test
    public void listItemsGoRoundRobinWithoutExpiredAdsAndPauseForTheCoolDownAfterARender() throws Exception {
        Norsalix norsalix = NorsalixHolder.getNorsalix(app);
        settle();
        assertEquals(1, norsalix.getListItemAd("p").getOrder());
        assertEquals(2, norsalix.getListItemAd("p").getOrder());
        ListItemAd third = norsalix.getListItemAd("p");
        // The expired item 3 is skipped, so after 1 and 2 the rotation wraps back to 1.
        assertEquals(1, third.getOrder());
        // After a render is reported, getListItemAd returns null during the cool-down even though
        // ads are loaded.
        norsalix.onListItemAdRendered(third.getSecretKey());
        assertNull(norsalix.getListItemAd("p"));
    }

    @Test
    public void acksGoOutOnceEachInRenderClickLandingOrder() throws Exception {
        Norsalix norsalix = NorsalixHolder.getNorsalix(app);
        settle();
        // The first list-item ad has order 1, so its events end in ad:1, and the placement p
        // appears in them as ln:p.
        String li = norsalix.getListItemAd("p").getSecretKey();
        // A click and landing sent before any render report nothing; the expected events start
        // with the render.
        norsalix.onListItemAdClicked(li);
        norsalix.onListItemAdLandingClicked(li);
        // Repeats report once: two renders, two clicks and two landings give one request and one
        // ACK for each kind.
        for (int i = 0; i < 2; i++) {
            norsalix.onListItemAdRendered(li);
        }
        for (int i = 0; i < 2; i++) {
            norsalix.onListItemAdClicked(li);
        }
        for (int i = 0; i < 2; i++) {
            norsalix.onListItemAdLandingClicked(li);
        }
        // The UR events carry tch:5 taken from these options.
        URAd.Options options = new URAd.Options();
        options.setTchId(5);
        options.setTchData("tch:5");
        String ur = norsalix.getURAd(options).getSecretKey();
        // Each step counts only after the one before it. This click comes before any render and
        // the first landing comes before the second click, so only the render, the second click
        // and the later landing are reported, in that order.
        norsalix.onURAdClicked(ur);
        norsalix.onURAdRendered(ur);
        norsalix.onURAdRendered(ur);
        norsalix.onURAdLandingClicked(ur);
        norsalix.onURAdClicked(ur);
        norsalix.onURAdLandingClicked(ur);
        norsalix.onURAdLandingClicked(ur);
        // Reports go out on the background executor, so the test settles before reading the
        // server's events.
        settle();
        assertEquals(Arrays.asList("R_RLI_ln:p_ad:1", "ACK_R_ad:1", "R_CLI_ln:p_ad:1", "ACK_C_ad:1", "R_CLLI_ln:p_ad:1", "ACK_L_ad:1",
                "R_RN_tch:5_ad:7", "ACK_R_ad:7", "R_CN_tch:5_ad:7", "ACK_C_ad:7", "R_CLN_tch:5_ad:7", "ACK_L_ad:7"), server.getEvents());
    }

    @Test
    public void dataCollectorBuildsEachEventStringAndDropsReportsWithoutAClient() throws Exception {
        // An ad of order 9 that the client never hands out; it only fills ad:9 in the reports
        // below.
        Ad ad = Ad.fromJson(new JSONObject(listItem(9, "Nine", "")));
        NorsalixHolder.getNorsalix(app);
        settle();
        // A null argument leaves its part out: reportGetURAd(null, null) gives a bare R_RN, and
        // reportVideoPlayed(0L, null) gives R_PV_d:0.
        DataCollector.reportGetURAd(null, null);
        DataCollector.reportShowSplash(ad, "src");
        DataCollector.reportShowSubtitle(null, "s");
        DataCollector.reportVideoPlayed(0L, null);
        DataCollector.reportVideoPlayed(null, "v");
        DataCollector.reportGetListItemAd(null, null);
        DataCollector.reportSubtitleClicked(true, ad, null);
        DataCollector.reportSplashClicked(false, null, "s");
        DataCollector.reportNativeClicked(true, "4", "tch:1");
        DataCollector.reportListItemClicked(false, null, "tl-all");
        // With the client released this call sends nothing, and the expected list ends before a
        // second R_RN.
        NorsalixHolder.release();
        DataCollector.reportGetURAd(null, null);
        settle();
        assertEquals(Arrays.asList("R_RN", "R_RS_src_ad:9", "R_RST_s", "R_PV_d:0", "R_PV_v", "R_RLI", "R_CLST_ad:9",
                "R_CS_s", "R_CLN_tch:1_ad:4", "R_CLI_ln:tl-all"), server.getEvents());
    }

    @Test
    public void dtosSurviveParcelRoundTrips() throws Exception {
        // Many optional fields are set together, so any field that is written but not read back
        // changes the copy's toString.
        ListItemDto li = (ListItemDto) AdDto.fromJson(new JSONObject(listItem(4, "Four", ",\"ver\":2,\"mv\":5,\"ttl\":60,\"ctl\":3,"
                + "\"flags\":1,\"hot\":true,\"link\":\"l\",\"mlink\":\"m\",\"intent\":\"i\",\"tgaction\":\"" + b64("act") + "\",\"index\":-3,"
                + "\"bg\":\"ff0000\",\"bgi\":\"b\",\"dr\":9,\"lnd\":{\"t\":0,\"url\":\"u\"},\"report\":{\"t\":1,\"param\":\"@ch\",\"ttl\":5},"
                + "\"apk\":{\"pkg\":\"p.k\",\"ver\":3,\"url\":\"a\"},\"rl\":{\"l\":\"none\",\"t\":\"" + b64("info") + "\"}")));
        ListItemDto liCopy = roundTrip(li, ListItemDto.CREATOR);
        // the label has no toString of its own: compared below
        assertEquals(li.toString().replaceAll("LabelDto@\\w+", ""), liCopy.toString().replaceAll("LabelDto@\\w+", ""));
        // The label is checked field by field: rl's l and its base64-decoded t.
        assertEquals("none info", liCopy.norsalixLabel.label + " " + liCopy.norsalixLabel.text);

        URDto ur = (URDto) AdDto.fromJson(new JSONObject(UR_AD));
        URDto urCopy = roundTrip(ur, URDto.CREATOR);
        // The title, the text and the first visual are compared alongside toString.
        assertEquals(ur.toString() + "Sale All week image/png http://x/a.png", urCopy.toString() + urCopy.title + " " + urCopy.text
                + " " + urCopy.visuals.get(0).getMimeType() + " " + urCopy.visuals.get(0).url);

        String common = "\"order\":6,\"cat\":\"c\",\"ts\":\"0\",\"ver\":4";
        // Splash (type 2) and subtitle (type 0) carry only the common fields, so these round trips
        // check the base fields alone.
        AdDto splash = AdDto.fromJson(new JSONObject("{\"type\":2," + common + "}"));
        assertEquals(splash.toString(), roundTrip((SplashDto) splash, SplashDto.CREATOR).toString());
        AdDto subtitle = AdDto.fromJson(new JSONObject("{\"type\":0," + common + "}"));
        assertEquals(subtitle.toString(), roundTrip((SubtitleDto) subtitle, SubtitleDto.CREATOR).toString());
    }

    private static <T extends Parcelable> T roundTrip(T dto, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        dto.writeToParcel(parcel, 0);
        // The parcel is rewound before reading, because after writing its position is at the end
        // and the creator reads from the current position.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
