// Stand-in for the Google Maps client (play-services-maps). The real client only talks to the
// Google Play services app, which draws the map and is not available here. Only what the app uses.
package com.google.android.gms.maps.model;

/** A marker image: here just the drawable or mipmap resource it comes from. */
public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
