// Stand-in for the Google Maps client (play-services-maps). The real client only talks to the
// Google Play services app, which draws the map and is not available here. Only what the app uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Centres the camera on latLng at the given zoom. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate(CameraUpdate.LAT_LNG_ZOOM, latLng, zoom, null, 0);
    }

    /**
     * Fits bounds in the map view less padding pixels on each side. As with the real map, applying
     * it needs the map view laid out (see GoogleMap.moveCamera).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds must not be null");
        }
        return new CameraUpdate(CameraUpdate.LAT_LNG_BOUNDS, null, 0f, bounds, padding);
    }
}
