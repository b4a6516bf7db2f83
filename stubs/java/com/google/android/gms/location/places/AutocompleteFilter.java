// Stand-in for the Google Places client (play-services-places). The real client only talks to the
// Google Play services app, which shows the place picker and is not available here. Only what the
// app uses.
package com.google.android.gms.location.places;

/** Limits place suggestions; here only to a country (ISO 3166-1 alpha-2 code, e.g. "IR"). */
public final class AutocompleteFilter {
    private final String country;

    AutocompleteFilter(String country) {
        this.country = country;
    }

    /** The country code, or null for any country. */
    public String getCountry() {
        return country;
    }

    public static final class Builder {
        private String country;

        public Builder() {
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
