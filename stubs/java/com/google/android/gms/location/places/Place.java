// Stand-in for the Google Places client (play-services-places). The real client only talks to the
// Google Play services app, which shows the place picker and is not available here. Only what the
// app uses.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/** A place picked by the user (see ui.PlaceAutocomplete.getPlace). */
public interface Place {
    LatLng getLatLng();
}
