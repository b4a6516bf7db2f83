// Stand-in for the Google Maps client (play-services-maps). The real client only talks to the
// Google Play services app, which draws the map and is not available here. Only what the app uses.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map. It keeps its position, icon, title and visibility; remove() takes it off
 * the map that made it. getPosition and isVisible are what the stand-in map reads to draw it.
 */
public final class Marker {
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final boolean visible;
    private final List<Marker> onMap;
    private final Runnable redraw;

    /**
     * Made by the stand-in GoogleMap: onMap is the map's list of markers (this one is added by the
     * map), redraw is run after every change.
     */
    public Marker(MarkerOptions options, List<Marker> onMap, Runnable redraw) {
        if (options.position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.visible = options.visible;
        this.onMap = onMap;
        this.redraw = redraw;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
        redraw.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Takes the marker off its map; removing it again (or after GoogleMap.clear()) does nothing. */
    public void remove() {
        if (onMap.remove(this)) {
            redraw.run();
        }
    }

    @Override
    public String toString() {
        return "Marker{" + title + " at " + position + (icon != null ? ", icon " + icon.resourceId : "")
                + (visible ? "" : ", hidden") + "}";
    }
}
