package io.norsalix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one live ad client behind every Norsalix handle. It fetches the ads from the ad server at
 * the URL in the system property "norsalix.ad.url" (GET <url>ads), hands list-item ads to its
 * ListItemAdProvider and keeps the UR and splash ads itself, and sends every report and ack to
 * the server (POST <url>events, the event string as the body). Fetches and sends run in order on
 * FileManager's background thread; what they change is changed on the main thread.
 */
class NorsalixInternal {
    private static final String TAG = "NORSALIX-Internal";
    static final String AD_URL_PROPERTY = "norsalix.ad.url";
    static final String DEFAULT_AD_URL = "https://ads.norsalix.example/";
    /**
     * The ads are fetched when the instance is made, and again on a request once the last fetch
     * is older than this.
     */
    private static final long REFRESH_INTERVAL = 5 * 60 * 1000;

    /**
     * Null before the first getInstance and after internalRelease; DataCollector drops reports
     * then.
     */
    static NorsalixInternal instance;

    private final Context appContext;
    private final String[] appKeys;
    private final ListItemAdProvider listItemAdProvider;
    private List<Ad> urAds = new ArrayList<>();
    private List<Ad> splashAds = new ArrayList<>();
    private Map<String, ServedURAd> servedURAds = new HashMap<>();
    private long lastFetch;

    /**
     * A served UR ad: stage 0 waits for render, 1 for click, 2 for landing; each ack goes once,
     * in that order.
     */
    private static class ServedURAd {
        Ad ad;
        String source;
        int stage;

        ServedURAd(Ad ad, String source) {
            this.ad = ad;
            this.source = source;
        }
    }

    static synchronized NorsalixInternal getInstance(Context context, String[] govAppKeys) {
        if (instance == null) {
            instance = new NorsalixInternal(context.getApplicationContext(), govAppKeys);
            instance.fetchAds();
        }
        return instance;
    }

    private NorsalixInternal(Context appContext, String[] appKeys) {
        this.appContext = appContext;
        this.appKeys = appKeys;
        AdVersionKeeper.init(appContext);
        // The provider's cache load goes to the background thread before the first fetch, so the
        // fetched ads reach it after its cache is loaded.
        listItemAdProvider = new ListItemAdProvider(appContext);
    }

    void internalRelease() {
        synchronized (NorsalixInternal.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    static String adUrl() {
        String url = System.getProperty(AD_URL_PROPERTY, DEFAULT_AD_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    private void refreshIfStale() {
        if (System.currentTimeMillis() - lastFetch > REFRESH_INTERVAL) {
            fetchAds();
        }
    }

    /**
     * The answer is {"ads": [ad, ...]}; each ad is read by Ad.fromJson, and one that does not
     * parse is skipped.
     */
    private void fetchAds() {
        lastFetch = System.currentTimeMillis();
        FileManager.BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                final List<Ad> listItems = new ArrayList<>();
                final List<Ad> ur = new ArrayList<>();
                final List<Ad> splash = new ArrayList<>();
                try {
                    String url = adUrl() + "ads";
                    if (appKeys != null) {
                        url += "?keys=" + URLEncoder.encode(join(appKeys), "UTF-8");
                    }
                    JSONObject answer = new JSONObject(request("GET", url, null));
                    JSONArray ads = answer.getJSONArray("ads");
                    for (int i = 0; i < ads.length(); i++) {
                        try {
                            Ad ad = Ad.fromJson(ads.getJSONObject(i));
                            if (ad.data.type == AdDto.AdType.LIST_ITEM) {
                                listItems.add(ad);
                            } else if (ad.data.type == AdDto.AdType.UR) {
                                ur.add(ad);
                            } else if (ad.data.type == AdDto.AdType.SPLASH) {
                                splash.add(ad);
                            } else {
                                NorsalixLog.d(TAG, "fetch: no use for ad " + ad.getOrder() + " of type " + ad.data.type);
                            }
                        } catch (Exception e) {
                            NorsalixLog.e(TAG, "fetch: skipped ad " + i, e);
                        }
                    }
                } catch (Exception e) {
                    NorsalixLog.e(TAG, "fetch failed", e);
                    return;
                }
                NorsalixLog.d(TAG, "fetch: " + listItems.size() + " list items, " + ur.size() + " UR, " + splash.size() + " splash");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listItemAdProvider.newAdsReceived(listItems);
                        urAds = ur;
                        splashAds = splash;
                    }
                });
            }
        });
    }

    boolean isSplashAvailable() {
        Iterator<Ad> it = splashAds.iterator();
        while (it.hasNext()) {
            if (it.next().isInvalid()) {
                it.remove();
            }
        }
        refreshIfStale();
        return !splashAds.isEmpty();
    }

    /**
     * The first valid UR ad that has an accepted visual, or that may go without one when
     * NO_VISUAL is accepted. The ad served moves to the end of the list, so the next request
     * starts from another.
     */
    URAd getURAd(URAd.Options options) {
        URAd.Options o = options != null ? options : new URAd.Options();
        Ad chosen = null;
        List<URAd.Visual> visuals = null;
        Iterator<Ad> it = urAds.iterator();
        while (it.hasNext()) {
            Ad ad = it.next();
            if (ad.isInvalid()) {
                it.remove();
                continue;
            }
            visuals = o.acceptedVisuals(((URDto) ad.data).visuals);
            if (!visuals.isEmpty() || o.accepts(URAd.Options.VisualTypes.NO_VISUAL)) {
                chosen = ad;
                break;
            }
        }
        URAd urAd = null;
        if (chosen != null) {
            urAds.remove(chosen);
            urAds.add(chosen);
            AdVersionKeeper.adRendered(chosen);
            String secret = System.currentTimeMillis() + "_" + (int) (Math.random() * 10000);
            urAd = new URAd(chosen, secret, visuals);
            servedURAds.put(secret, new ServedURAd(chosen, o.tchData));
            GoalActionMeter.getInstance(appContext).persistReport(secret, chosen.data.report);
        }
        DataCollector.reportGetURAd(options, urAd);
        refreshIfStale();
        return urAd;
    }

    void onURAdRendered(String secretKey) {
        ServedURAd served = servedURAds.get(secretKey);
        if (served != null && served.stage == 0) {
            served.stage = 1;
            sendToServer(served.ad.getRenderAck());
        }
    }

    void onURAdClicked(String secretKey) {
        ServedURAd served = servedURAds.get(secretKey);
        if (served != null && served.stage == 1) {
            served.stage = 2;
            DataCollector.reportNativeClicked(false, served.ad.getOrder(), served.source);
            sendToServer(served.ad.getClickAck());
        }
    }

    void onURAdLandingClicked(String secretKey) {
        ServedURAd served = servedURAds.get(secretKey);
        if (served != null && served.stage == 2) {
            servedURAds.remove(secretKey);
            DataCollector.reportNativeClicked(true, served.ad.getOrder(), served.source);
            sendToServer(served.ad.getLandingClickAck());
        }
    }

    ListItemAd getListItemAd(String placement) {
        ListItemAd ad = listItemAdProvider.getAd(placement);
        DataCollector.reportGetListItemAd(ad, placement);
        refreshIfStale();
        return ad;
    }

    /**
     * A render starts the list-item cool down.
     */
    void onListItemRendered(String secretKey) {
        String ack = listItemAdProvider.getRenderAck(secretKey);
        if (ack != null) {
            CoolDownHelper.listItemRendered(appContext);
            sendToServer(ack);
        }
    }

    void onListItemAdClicked(String secretKey) {
        String ack = listItemAdProvider.getClickAck(secretKey);
        if (ack != null) {
            sendToServer(ack);
        }
    }

    void onListItemLandingClicked(String secretKey) {
        String ack = listItemAdProvider.getLandingAck(secretKey);
        if (ack != null) {
            sendToServer(ack);
        }
    }

    /**
     * Sent once; a send that fails is logged and dropped.
     */
    void sendToServer(final String params) {
        FileManager.BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request("POST", adUrl() + "events", params);
                    NorsalixLog.d(TAG, "sent " + params);
                } catch (IOException e) {
                    NorsalixLog.e(TAG, "send failed: " + params, e);
                }
            }
        });
    }

    private static String join(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * The answer's body as UTF-8 text; an HTTP error status throws.
     */
    private static String request(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                text.write(buffer, 0, n);
            }
            in.close();
            return text.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
