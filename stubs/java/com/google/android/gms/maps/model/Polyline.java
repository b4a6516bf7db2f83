// Stand-in for the Google Maps client (play-services-maps). The real client only talks to the
// Google Play services app, which draws the map and is not available here. Only what the app uses.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a map; remove() takes it off. The getters are what the stand-in map reads to draw it. */
public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final List<Polyline> onMap;
    private final Runnable redraw;

    /**
     * Made by the stand-in GoogleMap: onMap is the map's list of lines (this one is added by the
     * map), redraw is run after every change.
     */
    public Polyline(PolylineOptions options, List<Polyline> onMap, Runnable redraw) {
        this.points = new ArrayList<LatLng>(options.points);
        this.width = options.width;
        this.color = options.color;
        this.onMap = onMap;
        this.redraw = redraw;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    /** Takes the line off its map; removing it again (or after GoogleMap.clear()) does nothing. */
    public void remove() {
        if (onMap.remove(this)) {
            redraw.run();
        }
    }
}
