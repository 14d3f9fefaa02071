// Stand-in for Google Maps (needs Google Play services, which Robolectric lacks): map-ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
