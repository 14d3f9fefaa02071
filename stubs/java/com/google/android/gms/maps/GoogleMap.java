// Stand-in for Google Maps (needs Google Play services, which Robolectric lacks): the map of a
// MapView; with my-location on it reports the device's LocationManager fix to the listener.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Process;

/**
 * Passes MapView's location fixes to the my-location listener while my-location is on; padding and
 * UiSettings are only stored, whereas the real map lays out its controls and camera inside the
 * padding and shows or hides the controls they name.
 */
public class GoogleMap {
    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /** Like the real map, turning my-location on needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && mapView.getContext().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                && mapView.getContext().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        mapView.updateLocationTracking();
    }

    boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    void reportMyLocation(Location location) {
        if (myLocationEnabled && onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public static final class UiSettings {
        private boolean myLocationButtonEnabled = true;
        private boolean zoomControlsEnabled = true;
        private boolean compassEnabled = true;

        public void setMyLocationButtonEnabled(boolean enabled) {
            myLocationButtonEnabled = enabled;
        }

        public void setZoomControlsEnabled(boolean enabled) {
            zoomControlsEnabled = enabled;
        }

        public void setCompassEnabled(boolean enabled) {
            compassEnabled = enabled;
        }
    }
}
