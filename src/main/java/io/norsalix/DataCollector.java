/*
 * Static helpers turn each ad and playback event into a compact string made of an event code plus
 * optional segments, and pass it to the shared NorsalixInternal instance. Each method reads that
 * static field once into a local, so the null check and the send use the same object. The methods
 * share no other state and need no call order.
 */
package io.norsalix;

/**
 * Builds one event string per report and hands it to NorsalixInternal.sendToServer. Segment order is
 * fixed (prefix, then source or list, then ad or duration), and any null argument simply drops its
 * segment.
 */
class DataCollector {

    static void reportGetURAd(URAd.Options options, URAd urAd) {
        // Reports made before NorsalixInternal.instance is set, or after it is cleared, are dropped
        // silently rather than queued.
        NorsalixInternal norsalixInternal = NorsalixInternal.instance;
        if (norsalixInternal == null) {
            return;
        }
        // For example, tchId "t1" and an order of 3 give "R_RN_tch:t1_ad:3". A null options object
        // and a null tchId both leave out the tch segment.
        String params = "R_RN";
        if (options != null) {
            if (options.tchId != null) {
                params += "_tch:";
                params += options.tchId;
            }
        }
        if (urAd != null) {
            params += "_ad:";
            // The order value is added by string concatenation, so whatever getOrder returns
            // appears in its string form after "ad:".
            params += urAd.getOrder();
        }
        norsalixInternal.sendToServer(params);
    }

    static void reportShowSplash(Ad ad, String source) {
        NorsalixInternal norsalixInternal = NorsalixInternal.instance;
        if (norsalixInternal == null) {
            return;
        }
        String params = "R_RS";
        // The source is added after a bare underscore with no key, unlike the "_ln:" list segment.
        // Source "home" with order 2 gives "R_RS_home_ad:2". An empty source still adds the
        // underscore.
        if (source != null) {
            params += "_";
            params += source;
        }
        if (ad != null) {
            params += "_ad:";
            params += ad.getOrder();
        }
        norsalixInternal.sendToServer(params);
    }

    static void reportShowSubtitle(Ad ad, String source) {
        NorsalixInternal norsalixInternal = NorsalixInternal.instance;
        if (norsalixInternal == null) {
            return;
        }
        // This builds the same shape as reportShowSplash and differs only in the "RST" code.
        String params = "R_RST";
        if (source != null) {
            params += "_";
            params += source;
        }
        if (ad != null) {
            params += "_ad:";
            params += ad.getOrder();
        }
        norsalixInternal.sendToServer(params);
    }


    static void reportVideoPlayed(Long duration, String source) {
        NorsalixInternal norsalixInternal = NorsalixInternal.instance;
        if (norsalixInternal == null) {
            return;
        }
        String params = "R_PV";
        if (source != null) {
            params += "_";
            params += source;
        }
        // A null duration leaves out the segment, but zero is kept. Concatenation writes the Long
        // in decimal, so 1500 becomes "_d:1500".
        if (duration != null) {
            params += "_d:";
            params += duration;
        }
        norsalixInternal.sendToServer(params);
    }


    static void reportGetListItemAd(ListItemAd listItemAd, String list) {
        NorsalixInternal norsalixInternal = NorsalixInternal.instance;
        if (norsalixInternal == null) {
            return;
        }
        String params = "R_RLI";
        // The list name is keyed with "ln:", so list "feed" and order 4 give "R_RLI_ln:feed_ad:4".
        if (list != null) {
            params += "_ln:";
            params += list;
        }
        if (listItemAd != null) {
            params += "_ad:";
            params += listItemAd.getOrder();
        }
        norsalixInternal.sendToServer(params);
    }

    static void reportSubtitleClicked(boolean all, Ad ad, String source) {
        NorsalixInternal norsalixInternal = NorsalixInternal.instance;
        if (norsalixInternal == null) {
            return;
        }
        // The flag picks the code: true gives "R_CLST" and false gives "R_CST". Source and ad
        // segments follow as in the show reports.
        String params = "R_" + (all ? "CLST" : "CST");
        if (source != null) {
            params += "_";
            params += source;
        }
        if (ad != null) {
            params += "_ad:";
            params += ad.getOrder();
        }
        norsalixInternal.sendToServer(params);
    }

    static void reportSplashClicked(boolean all, Ad ad, String source) {
        NorsalixInternal norsalixInternal = NorsalixInternal.instance;
        if (norsalixInternal == null) {
            return;
        }
        // true gives "R_CLS" and false gives "R_CS".
        String params = "R_" + (all ? "CLS" : "CS");
        if (source != null) {
            params += "_";
            params += source;
        }
        if (ad != null) {
            params += "_ad:";
            params += ad.getOrder();
        }
        norsalixInternal.sendToServer(params);
    }

    static void reportNativeClicked(boolean all, String adOrder, String source) {
        NorsalixInternal norsalixInternal = NorsalixInternal.instance;
        if (norsalixInternal == null) {
            return;
        }
        // The ad order comes in as a ready-made string rather than from an Ad, so it is appended
        // as passed. true gives "R_CLN" and false gives "R_CN".
        String params = "R_" + (all ? "CLN" : "CN");
        if (source != null) {
            params += "_";
            params += source;
        }
        if (adOrder != null) {
            params += "_ad:";
            params += adOrder;
        }
        norsalixInternal.sendToServer(params);
    }



    static void reportListItemClicked(boolean all, String adOrder, String listName) {
        NorsalixInternal norsalixInternal = NorsalixInternal.instance;
        if (norsalixInternal == null) {
            return;
        }
        // true gives "R_CLLI" and false gives "R_CLI". With listName "feed" and adOrder "5", a
        // false flag gives "R_CLI_ln:feed_ad:5".
        String params = "R_" + (all ? "CLLI" : "CLI");
        if (listName != null) {
            params += "_ln:";
            params += listName;
        }
        if (adOrder != null) {
            params += "_ad:";
            params += adOrder;
        }
        norsalixInternal.sendToServer(params);
    }

}
