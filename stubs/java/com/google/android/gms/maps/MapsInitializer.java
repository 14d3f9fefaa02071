// Stand-in for Google Maps (needs Google Play services, which Robolectric lacks): the stand-in
// needs no setup, so initializing only records that it was done.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private static boolean initialized;

    public static synchronized void initialize(Context context) {
        initialized = true;
    }
}
