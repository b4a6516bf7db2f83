// Stand-in for the Google Places client (play-services-places). The real client only talks to the
// Google Play services app, which shows the place picker and is not available here. Only what the
// app uses.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * The place search screen belongs to another program (Play services); the app starts it with
 * startActivityForResult and reads the picked place from the result.
 *
 * The request (IntentBuilder.build): action "com.google.android.gms.location.places.ui.PICK_PLACE",
 * package "com.google.android.gms", extras "mode" (int: MODE_OVERLAY = 2, MODE_FULLSCREEN = 1) and,
 * when a filter with a country is set, "country" (String, e.g. "IR").
 * build() first asks GoogleApiAvailability whether Play services is usable, as the real one does:
 * a user-resolvable answer throws GooglePlayServicesRepairableException, any other failure
 * GooglePlayServicesNotAvailableException.
 *
 * The result the picker sends back (read by getPlace): extras "lat" and "lng", doubles in degrees
 * (any number, or a numeric String, is accepted). For example
 * new Intent().putExtra("lat", 35.70).putExtra("lng", 51.40), with RESULT_OK.
 * getPlace returns null when either extra is missing, as the real one does without a place.
 */
public class PlaceAutocomplete {
    public static final int MODE_OVERLAY = 2;

    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_COUNTRY = "country";
    private static final String EXTRA_LAT = "lat";
    private static final String EXTRA_LNG = "lng";

    private PlaceAutocomplete() {
    }

    /** The place in a picker result, or null when the result holds none. */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return null;
        }
        Bundle extras = intent.getExtras();
        Double lat = number(extras.get(EXTRA_LAT));
        Double lng = number(extras.get(EXTRA_LNG));
        if (lat == null || lng == null) {
            return null;
        }
        return new PickedPlace(new LatLng(lat, lng));
    }

    private static Double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static class IntentBuilder {
        private final int mode;
        private AutocompleteFilter filter;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            this.filter = filter;
            return this;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int status = availability.isGooglePlayServicesAvailable(activity);
            if (status != ConnectionResult.SUCCESS) {
                if (availability.isUserResolvableError(status)) {
                    throw new GooglePlayServicesRepairableException(status, "Google Play Services not available",
                            availability.getErrorResolutionIntent(activity, status, null));
                }
                throw new GooglePlayServicesNotAvailableException(status);
            }
            Intent intent = new Intent(ACTION_PICK_PLACE);
            intent.setPackage(PLAY_SERVICES_PACKAGE);
            intent.putExtra(EXTRA_MODE, mode);
            if (filter != null && filter.getCountry() != null) {
                intent.putExtra(EXTRA_COUNTRY, filter.getCountry());
            }
            return intent;
        }
    }

    private static class PickedPlace implements Place {
        private final LatLng latLng;

        PickedPlace(LatLng latLng) {
            this.latLng = latLng;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public String toString() {
            return "Place{" + latLng + "}";
        }
    }
}
