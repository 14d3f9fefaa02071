/*
 * Keeps a bounded, file-backed queue of list-item ads and hands them out one at a time. It tracks
 * each handed-out ad's render, click and landing acknowledgements under a generated secret. Until
 * LoadCachedAdsDelegate delivers the cached set, ads is null, so getAd returns null and
 * newAdsReceived ignores its input. getAd stores the acks in memory, getRenderAck moves them to
 * SharedPreferences, getClickAck moves them to waitingForLandingClick, and getLandingAck consumes
 * them. The three calls therefore yield values only in that order.
 */
package io.norsalix;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.telegram.hojjat.BoundedLinkedHashSet;

class ListItemAdProvider {
    /**
     * Null until the cached set arrives; afterwards it wraps a synchronized BoundedLinkedHashSet
     * capped at adsQueueLength.
     */
    private FileManager.PersistableObject<Set<Ad>> ads;
    private int adsQueueLength;
    /**
     * Set when flushCache runs before loading has finished, so that cachedAdsLoaded clears the set
     * once it exists.
     */
    private boolean needsFlushCache;
    private SharedPreferences clickAckPrefs;
    /**
     * Acks handed out by getAd but not yet claimed by getRenderAck, keyed by secret and held only
     * in memory.
     */
    private Map<String, Acks> toBeRenderedByClient = new HashMap<>();
    /**
     * Acks whose click was acknowledged and that are waiting for getLandingAck; also held only in
     * memory.
     */
    private Map<String, Acks> waitingForLandingClick = new HashMap<>();

    private Context appContext;
    private String adsFileName;

    /**
     * Holds the ack strings of one handed-out ad and the list it was shown in. They are stored in
     * SharedPreferences under keys made of the secret plus a suffix, such as "123_45_order" for
     * secret "123_45".
     */
    private static class Acks {
        Acks(Ad ad) {
            this.order = ad.getOrder();
            this.render = ad.getRenderAck();
            this.click = ad.getClickAck();
            this.landing = ad.getLandingClickAck();
        }


        Acks() {
        }

        String order, click, render, landing, listName;

        /**
         * Writes only non-null fields, so fromPref later reads null for any field that was
         * skipped.
         */
        void saveToPref(SharedPreferences pref, String secret) {
            SharedPreferences.Editor e = pref.edit();
            if (order != null) {
                e.putString(secret + "_order", order);
            }
            if (render != null) {
                e.putString(secret + "_render", render);
            }
            if (click != null) {
                e.putString(secret + "_click", click);
            }
            if (landing != null) {
                e.putString(secret + "_land", landing);
            }
            if (listName != null) {
                e.putString(secret + "_ln", listName);
            }
            e.apply();
        }

        /**
         * Fills this instance in place and returns it, which lets callers chain new
         * Acks().fromPref(...).
         */
        Acks fromPref(SharedPreferences pref, String secret) {
            order = pref.getString(secret + "_order", null);
            render = pref.getString(secret + "_render", null);
            click = pref.getString(secret + "_click", null);
            landing = pref.getString(secret + "_land", null);
            listName = pref.getString(secret + "_ln", null);
            return this;
        }

        /**
         * Removes all five keys whether or not they were ever written.
         */
        void removeFromPref(SharedPreferences pref, String secret) {
            SharedPreferences.Editor e = pref.edit();
            e.remove(secret + "_order");
            e.remove(secret + "_render");
            e.remove(secret + "_click");
            e.remove(secret + "_land");
            e.remove(secret + "_ln");
            e.apply();
        }
    }


    /**
     * Stores the application context rather than the caller's. It sets the file name and queue cap
     * before loadCachedAds, because the load callback builds the set from both.
     */
    @SuppressWarnings("unchecked")
    ListItemAdProvider(final Context context) {
        appContext = context.getApplicationContext();
        adsFileName = "listItems";
        adsQueueLength = 7;
        loadCachedAds();
        prepareClickAckPrefs();
    }

    private void loadCachedAds() {
        FileManager.getInstance(appContext).loadObjectFromFile(new FileManager.FileSpec(adsFileName), new LoadCachedAdsDelegate(this));
    }

    private void prepareClickAckPrefs() {
        clickAckPrefs = appContext.getSharedPreferences(CLICK_ACK_PREFS, Context.MODE_PRIVATE);
        Map<String, ?> map = clickAckPrefs.getAll();
        String[] keys = map.keySet().toArray(new String[map.size()]);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = clickAckPrefs.edit();
        for (String key : keys) {
            // keys start with the creation time of the secret; drop entries older than a day
            Long createdAt = Long.valueOf(key.substring(0, key.indexOf('_')));
            if (now - createdAt > 1000 * 60 * 60 * 24)
                editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Returns null during the list-item cool-down, before the cache has loaded, or when no ad is
     * ready. Otherwise it builds the ListItemAd under a fresh secret, keeps its acks for
     * getRenderAck and persists the ad's report under the same secret.
     */
    ListItemAd getAd(String listName) {
        if (!CoolDownHelper.shouldShowListItem(appContext)) {
            NorsalixLog.d(TAG, "get: ListItem cool down");
            return null;
        }

        Ad ad = internalGetAd();
        if (ad != null) {
            String secret = generateSecret();
            ListItemAd listItemAd = new ListItemAd(ad, secret, ad.getInfoText(appContext),
                    ad.getLabelUrl(appContext));
            Acks acks = new Acks(ad);
            // A null listName leaves the field unset, so saveToPref skips the "_ln" key.
            if (listName != null) {
                acks.listName = listName;
            }
            toBeRenderedByClient.put(listItemAd.getSecretKey(), acks);
            GoalActionMeter.getInstance(appContext).persistReport(listItemAd.getSecretKey(), ad.data.report);
            return listItemAd;
        }
        return null;
    }

    private Ad internalGetAd() {
        Ad ad = null;
        if (ads == null) {
            return null;
        }

        // Invalid ads are removed first, so they can be neither picked nor rotated.
        pruneAds();

        ad = getNextReadyToRenderAd();
        if (ad != null) {
            AdVersionKeeper.adRendered(ad);
            // The chosen ad is the first one left in iteration order, so moving the head to the
            // tail makes the next call try a different ad.
            roundRobinOnAds();
            ads.persist();
        }
        return ad;
    }

    /**
     * Walks the set from the front and removes each ad whose APK is not ready for install. It
     * stops at the first ad that has no APK or a ready one, and returns null if none remains.
     */
    private Ad getNextReadyToRenderAd() {
        Iterator<Ad> itr = ads.get().iterator();
        Ad ad = null;
        while (itr.hasNext()) {
            Ad currentAd = itr.next();
            if (currentAd.data.apk != null
                    && !ApkManager.getInstance(appContext)
                    .isApkReadyForInstall(currentAd.data.apk)) {
                itr.remove();
                ads.needsPersist();
            } else {
                ad = currentAd;
                break;
            }
        }
        ads.persistIfNeeded();
        return ad;
    }

    private String generateSecret() {
        // Current time in milliseconds, an underscore and a number from 0 to 9999;
        // prepareClickAckPrefs parses the part before the underscore as that time.
        return System.currentTimeMillis() + "_" + (int) (Math.random() * 10000);
    }


    /**
     * An ad with an APK is added only if downloadApk returns true. The bounded set caps the total,
     * and one persist covers the whole batch.
     */
    void newAdsReceived(List<Ad> adList) {
        if (ads != null) {
            for (Ad ad : adList) {
                if (ad.data.apk == null
                        || ApkManager.getInstance(appContext).downloadApk(ad.data.apk)) {
                    ads.get().add(ad);
                    ads.needsPersist();
                }
            }
            ads.persistIfNeeded();
        }
    }

    private void cachedAdsLoaded(Set<Ad> adsFromCache) {
        ads = createAdsPersistableObject(adsFromCache);
        // Replays a flush that was requested before loading finished.
        if (needsFlushCache) {
            flushCache();
        }
    }

    /**
     * onPersist writes a fresh bounded copy of the current contents to the same file the
     * constructor loads from.
     */
    private FileManager.PersistableObject<Set<Ad>> createAdsPersistableObject(Set<Ad> adsFromCache) {
        Set<Ad> adSet = Collections
                .synchronizedSet(new BoundedLinkedHashSet<Ad>(adsQueueLength));
        if (adsFromCache != null) {
            adSet.addAll(adsFromCache);
        }
        return new FileManager.PersistableObject<Set<Ad>>(adSet) {
            @Override
            void onPersist() {
                FileManager.FileSpec fileSpec = new FileManager.FileSpec(adsFileName);
                Set<Ad> saveList = new BoundedLinkedHashSet<>(adsQueueLength);
                saveList.addAll(get());
                FileManager.getInstance(appContext).persistObjectToFile(saveList, fileSpec, new FileManager.PersistableObject.FilePersistedDelegate(this));
            }
        };
    }

    @SuppressWarnings("unused")
    void flushCache() {
        // Clears and persists at once when loaded; otherwise it records the request for
        // cachedAdsLoaded.
        if (ads != null) {
            ads.get().clear();
            ads.persist();
            needsFlushCache = false;

        } else {
            needsFlushCache = true;
        }
    }

    private void pruneAds() {
        Iterator<Ad> it = ads.get().iterator();
        while (it.hasNext()) {
            Ad ad = it.next();
            if (ad.isInvalid()) {
                it.remove();
                ads.needsPersist();
            }
        }
        ads.persistIfNeeded();
    }

    /**
     * Calls it.next() without a check, so the set must not be empty; internalGetAd calls this only
     * after an ad was found.
     */
    private void roundRobinOnAds() {
        Iterator<Ad> it = ads.get().iterator();
        Ad ad = it.next();
        it.remove();
        ads.get().add(ad);
    }

    /**
     * Holds the provider weakly so a pending load does not keep it alive; if the provider is gone,
     * the loaded set is dropped.
     */
    private static class LoadCachedAdsDelegate extends FileManager.Delegate {
        WeakReference<ListItemAdProvider> providerRef;

        LoadCachedAdsDelegate(ListItemAdProvider provider) {
            providerRef = new WeakReference<>(provider);
        }

        @SuppressWarnings("unchecked")
        @Override
        void onFinish(boolean success, Object... result) {
            ListItemAdProvider provider = providerRef.get();
            if (provider != null) {
                provider.cachedAdsLoaded((Set<Ad>) result[0]);
            }
        }
    }

    /**
     * Each secret yields its render ack once. The entry leaves memory and is saved to preferences,
     * where getClickAck looks for it.
     */
    String getRenderAck(String secret) {
        String render = null;
        Acks acks = toBeRenderedByClient.get(secret);
        if (acks != null) {
            render = acks.render;
            toBeRenderedByClient.remove(secret);
            acks.saveToPref(clickAckPrefs, secret);
        }
        return render;
    }

    /**
     * Reads from preferences, so it still works after a restart until prepareClickAckPrefs drops
     * day-old keys. A found click ack removes the stored entry, moves the acks to
     * waitingForLandingClick and reports a non-landing click.
     */
    String getClickAck(String secretKey) {
        Acks acks = new Acks().fromPref(clickAckPrefs, secretKey);
        String click = acks.click;
        if (click != null) {
            acks.removeFromPref(clickAckPrefs, secretKey);
            waitingForLandingClick.put(secretKey, acks);
            DataCollector.reportListItemClicked(false, acks.order, acks.listName);
        }
        return click;
    }

    /**
     * Removes the entry whether or not it exists, so a second call for the same secret returns
     * null; a hit reports a landing click.
     */
    String getLandingAck(String secretKey) {
        Acks acks = waitingForLandingClick.get(secretKey);
        String landingAck = null;
        waitingForLandingClick.remove(secretKey);
        if (acks != null) {
            landingAck = acks.landing;
            DataCollector.reportListItemClicked(true, acks.order, acks.listName);
        }
        return landingAck;
    }

    private static final String TAG = "NORSALIX-ListItemAdProv";
    private static final String CLICK_ACK_PREFS = "LI_CLICK_ACK_PREFS" + 1;

}
