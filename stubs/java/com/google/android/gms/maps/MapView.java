// Stand-in for Google Maps (needs Google Play services, which Robolectric lacks): a view whose map
// follows the device's LocationManager fix (last known GPS/network fix, then updates while resumed).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private boolean resumed;
    private boolean destroyed;
    private boolean tracking;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (tracking && map != null) {
                map.reportMyLocation(location);
            }
        }
    };

    public MapView(Context context) {
        super(context);
    }

    /** Nothing to restore: the stand-in keeps no map state between instances. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** The map is handed over on the main thread, as the real view does once it is loaded. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                if (map == null)
                    map = new GoogleMap(MapView.this);
                callback.onMapReady(map);
            }
        });
    }

    public void onResume() {
        resumed = true;
        updateLocationTracking();
    }

    public void onPause() {
        resumed = false;
        updateLocationTracking();
    }

    public void onDestroy() {
        destroyed = true;
        resumed = false;
        updateLocationTracking();
    }

    /** Follows the device's location while resumed with my-location on; stops otherwise. */
    void updateLocationTracking() {
        boolean wanted = resumed && !destroyed && map != null && map.isMyLocationEnabled();
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (wanted && !tracking) {
            tracking = true;
            for (String provider : PROVIDERS) {
                try {
                    locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // provider missing or not allowed: the other one may still give fixes
                }
            }
            // The current fix goes out after the caller's task, so a listener set next gets it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Location last = lastKnownLocation();
                    if (tracking && last != null && map != null) {
                        map.reportMyLocation(last);
                    }
                }
            });
        } else if (!wanted && tracking) {
            tracking = false;
            locationManager.removeUpdates(locationListener);
        }
    }

    private Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (SecurityException | IllegalArgumentException e) {
                // provider missing or not allowed
            }
        }
        return best;
    }
}
