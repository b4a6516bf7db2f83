/*
 * Feeds device location fixes into DataService.updatePos through two listeners, one for GPS and
 * one for the network provider, both registered by getLocation. The first GPS fix removes the
 * network listener and sets DataService.isAcurate, so from then on only GPS fixes update the
 * shared position. getLocation must run before any updates arrive; the LocationManager it obtains
 * is kept and reused by later calls and by the GPS listener.
 */
package com.melrevio.map30eslamshahr;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class MyLocation {

    LocationManager lm;

    Context cn;

    public MyLocation() {
    }



    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            DataService.updatePos(location);
            // First GPS fix: stop the less accurate network updates
            if (!DataService.isAcurate && lm != null) {
                lm.removeUpdates(locationListenerNetwork);
                DataService.isAcurate = true;
            }
        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            DataService.updatePos(location);
        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };
    /**
     * Zeroes DataService.lat, lng and speed, then requests every update (0 ms, 0 m) from the
     * providers the granted permission allows; with neither permission nothing is registered and
     * locating is left as it was. It always returns true, and must be called on a thread with a
     * Looper, since these requestLocationUpdates calls deliver to the calling thread's Looper.
     */
    public boolean getLocation(Context context) {
        cn = context;
        DataService.lat = 0;
        DataService.lng = 0;
        DataService.speed = 0;
        if (lm == null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(cn, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.f, locationListenerGps);
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.f, locationListenerNetwork);
            DataService.locating = true;
        }else if (ActivityCompat.checkSelfPermission(cn, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
            // GPS needs the fine permission; with coarse alone only the network provider is asked.
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.f, locationListenerNetwork);
            DataService.locating = true;
        }
        return true;
    }
}
