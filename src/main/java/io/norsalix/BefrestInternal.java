package io.norsalix;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Helpers shared with the push channel's wire format. The ad JSON carries its texts (list-item
 * title and text, the label text, the telegram action) Base64-encoded UTF-8.
 */
class BefrestInternal {

    static class Util {

        static String decodeBase64(String s) {
            return new String(Base64.decode(s, Base64.DEFAULT), Charset.forName("UTF-8"));
        }
    }
}
