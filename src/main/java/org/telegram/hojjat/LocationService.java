/*
 * Takes one location fix per start command, sends it to the server through ApiHelper.locateUser,
 * then stops the service. startLocating first checks for a user id, fine-location permission and
 * network. With GPS on, it builds a MapView in code and waits for the map's first my-location
 * update; with GPS off, it sends the last known location at once. A 90-second timeout falls back
 * to the last known location if no update arrives, and every exit runs cleanup, which destroys the
 * MapView and cancels the timeout.
 */
package org.telegram.hojjat;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.List;

import org.telegram.hojjat.network.ApiHelper;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.tgnet.ConnectionsManager;

public class LocationService extends Service {
    private MapView mapView;
    private GoogleMap map;
    /**
     * Guards against overlapping fixes; both reportLocation and failLocating clear it.
     */
    boolean isLocating;
    private WeakReferenceRunnable<LocationService> timeoutTask = new LocationTimeoutTask(this);
    private Handler handler = new Handler();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startLocating();
        // START_NOT_STICKY: if the process dies during a fix, the service is not recreated until a
        // new start command comes.
        return START_NOT_STICKY;
    }

    private void startLocating() {
        // A start during a running fix is only logged; the running fix carries on.
        if (isLocating) {
            Log.e("LocationService", "Already Locating!");
        } else if (UserDataHelper.getInstance(this).getUserId() == null) {
            failLocating("user id is null");
        } else if (!AndroidUtilities.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            failLocating("location permission not granted");
        } else if (!ConnectionsManager.isNetworkOnline()) {
            failLocating("network unavailable");
        } else {
            Log.d("LocationService", "start locating");
            isLocating = true;
            if (isGpsEnabled(this)) {
                resolveUserLocation();
            } else {
                Log.d("LocationService", "gps is disabled");
                // The last known location can be null, and reportLocation then sends nothing but
                // still stops the service.
                reportLocation(lastKnownLocation());
            }
        }
    }

    /**
     * Stops the service without sending anything to the server.
     */
    private void failLocating(@Nullable String reason) {
        isLocating = false;
        cleanup();
        Log.e("LocationService", "locatingFailed:  reason= " + reason);
        stopSelf();
    }

    private void resolveUserLocation() {
        Log.d("LocationService", "resolveUserLocation: ");
        mapView = new MapView(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // onCreate is tried first on a worker thread with any failure ignored, then
                    // called again on the UI thread, where the map is set up.
                    mapView.onCreate(null);
                } catch (Exception e) {
                }
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // mapView is null when cleanup already ran before this runnable got its
                        // turn.
                        if (mapView == null) {
                            return;
                        }
                        try {
                            mapView.onCreate(null);
                            com.google.android.gms.maps.MapsInitializer.initialize(LocationService.this);
                            mapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    map = googleMap;
                                    map.setPadding(0, 0, 0, AndroidUtilities.dp(10));

                                    try {
                                        // If enabling my-location throws, the error is logged and
                                        // no location change arrives, which leaves the report to
                                        // the timeout.
                                        map.setMyLocationEnabled(true);
                                    } catch (Exception e) {
                                        FileLog.e("tmessages", e);
                                    }

                                    map.getUiSettings().setMyLocationButtonEnabled(false);
                                    map.getUiSettings().setZoomControlsEnabled(false);
                                    map.getUiSettings().setCompassEnabled(false);


                                    // The first update reports the location and runs cleanup,
                                    // which destroys the MapView.
                                    map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                                        @Override
                                        public void onMyLocationChange(Location location) {
                                            reportLocation(location);
                                        }
                                    });

                                }
                            });
                            mapView.onResume();
                        } catch (Exception e) {
                            FileLog.e("tmessages", e);
                        }
                    }
                });
            }
        }).start();
        // The timeout is armed right away on the service handler, whether or not the map ever
        // loads; 90000 ms is 90 s.
        handler.postDelayed(timeoutTask, 90000);
    }

    /**
     * Called from the map listener, the timeout task and the GPS-off branch. A null location sends
     * nothing but still ends the fix.
     */
    public void reportLocation(Location location) {
        Log.d("LocationService", "onLocationChanged() called with: location = [" + location + "]");
        if (location != null)
            ApiHelper.getInstance(ApplicationLoader.applicationContext).locateUser(location.getLatitude(), location.getLongitude(), false);
        // cleanup also removes the pending timeout, so a report from the listener is not followed
        // by a second one from the timeout.
        cleanup();
        isLocating = false;
        stopSelf();
    }

    private void cleanup() {
        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (Exception e) {
            }
        }
        mapView = null;
        map = null;
        handler.removeCallbacks(timeoutTask);
    }

    @Nullable
    public static Location lastKnownLocation() {
        @SuppressWarnings("ResourceType")
        LocationManager locationManager = (LocationManager) ApplicationLoader.applicationContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (int i = providers.size() - 1; i >= 0; i--) {
            if ((bestLocation = locationManager.getLastKnownLocation(providers.get(i))) != null) {
                break;
            }
        }
        return bestLocation;
    }

    /**
     * Half the time it returns a uniform point in the box given below; otherwise it returns one of
     * four fixed points with equal odds.
     */
    public static Location createRandomLocation() {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);

        // (int)(random * 2) is 0 or 1, and % 2 leaves it unchanged, so each branch has odds of one
        // half.
        if ((int) (Math.random() * 2) % 2 == 0) {
            //lattitude: between 35.63-35.78 (range: .15)    longitude:between 51.345-51.47 (range: .125)
            location.setLatitude(35.63 + (Math.random() * (35.78 - 35.63)));
            location.setLongitude(51.345 + (Math.random() * (51.47 - 51.345)));
        } else {
            // (int)(random * 4) is 0 to 3, so exactly one case runs.
            switch ((int) (Math.random() * 4)) {
                case 0: {
                    location.setLatitude(29.5918);
                    location.setLongitude(52.5837);
                }
                break;
                case 1: {
                    location.setLatitude(38.0962);
                    location.setLongitude(46.2738);
                }
                break;
                case 2: {
                    //isfahan
                    location.setLatitude(32.6546);
                    location.setLongitude(51.668);
                }
                break;
                case 3: {
                    //mashhad
                    location.setLatitude(36.2605);
                    location.setLongitude(59.6168);
                }
                break;
            }
        }

        return location;
    }

    /**
     * Reports only whether the GPS provider is enabled, not whether a fix is available.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Timeout action: it reports the last known location, which may be null.
     */
    private static class LocationTimeoutTask extends WeakReferenceRunnable<LocationService> {

        public LocationTimeoutTask(LocationService locationService) {
            super(locationService);
        }

        @Override
        public void onReferentReady(LocationService locationService) {
            locationService.reportLocation(lastKnownLocation());
        }
    }
}
