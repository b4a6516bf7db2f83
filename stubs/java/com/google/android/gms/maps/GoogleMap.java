// Stand-in for the Google Maps client (play-services-maps). The real client only talks to the
// Google Play services app, which draws the map and is not available here. Only what the app uses.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map behind a SupportMapFragment. It keeps the camera (target and zoom), the markers and the
 * lines, and draws them on the fragment's view: a plain background, the lines, and each visible
 * marker as a dot. There are no map tiles, no traffic and no map types to draw.
 *
 * The stand-in uses a flat projection: at zoom z one pixel is 360 / (256 * density * 2^z)
 * degrees, of longitude across and of latitude down. Dragging the view (touch down, move, up)
 * moves the camera target by the drag at that scale: dragging right moves the target west,
 * dragging down moves it north. The camera starts at (0, 0), zoom 2; zoom is kept in 2..21.
 *
 * animateCamera applies its update at once, like moveCamera (no animation frames). Callbacks
 * (snapshot, map loaded) are posted to the main looper.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private View view;
    private OnMapLoadedCallback loadedCallback;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.invalidate();
            }
        }
    };

    /** Calls the map-loaded callback once the view has been laid out (has a size). */
    private final Runnable checkLoaded = new Runnable() {
        @Override
        public void run() {
            OnMapLoadedCallback callback = loadedCallback;
            if (callback != null && view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                loadedCallback = null;
                callback.onMapLoaded();
            }
        }
    };

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
        redraw.run();
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /** Applied at once, like moveCamera; a later moveCamera decides where the camera ends. */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, redraw);
        polylines.add(polyline);
        redraw.run();
        return polyline;
    }

    /** Removes every marker and line. */
    public void clear() {
        markers.clear();
        polylines.clear();
        redraw.run();
    }

    /**
     * Answers (posted to the main looper) with a bitmap of the map view as it is then: the view's
     * size (at least 1 x 1), drawn with View.draw.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                View v = view;
                int w = v == null ? 1 : Math.max(1, v.getWidth());
                int h = v == null ? 1 : Math.max(1, v.getHeight());
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                if (v != null) {
                    v.draw(new Canvas(bitmap));
                }
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /**
     * The callback is called once, posted to the main looper, when the map view has been laid out
     * (at once if it already has). A later call replaces an uncalled callback; null clears it.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (callback != null) {
            main.post(checkLoaded);
        }
    }

    /** Makes the map's view (a plain View) for SupportMapFragment. */
    View createView(Context context) {
        View v = new View(context);
        v.setBackground(new MapDrawing());
        v.setOnTouchListener(new Dragging());
        v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (loadedCallback != null) {
                    main.post(checkLoaded);
                }
            }
        });
        view = v;
        if (loadedCallback != null) {
            main.post(checkLoaded);
        }
        return v;
    }

    /** Called when the fragment's view goes away. */
    void detachView(View v) {
        if (view == v) {
            view = null;
        }
    }

    private void apply(CameraUpdate update) {
        if (update.kind == CameraUpdate.LAT_LNG_ZOOM) {
            target = update.latLng;
            zoom = clampZoom(update.zoom);
        } else if (update.kind == CameraUpdate.LAT_LNG_BOUNDS) {
            fitBounds(update.bounds, update.padding);
        }
        redraw.run();
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padding. */
    private void fitBounds(LatLngBounds bounds, int padding) {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occured for the map view.");
        }
        int w = view.getWidth() - 2 * padding;
        int h = view.getHeight() - 2 * padding;
        if (w <= 0 || h <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): "
                    + "View size is too small after padding is applied.");
        }
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        // At zoom z a span of s degrees takes s * 256 * density * 2^z / 360 pixels.
        double worldAtZoom0 = 256.0 * density();
        double z = MAX_ZOOM;
        if (lngSpan > 0) {
            z = Math.min(z, log2(w * 360.0 / (worldAtZoom0 * lngSpan)));
        }
        if (latSpan > 0) {
            z = Math.min(z, log2(h * 360.0 / (worldAtZoom0 * latSpan)));
        }
        target = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        zoom = clampZoom((float) z);
    }

    private void dragBy(float dx, float dy) {
        double degrees = degreesPerPixel();
        target = new LatLng(target.latitude + dy * degrees, target.longitude - dx * degrees);
        redraw.run();
    }

    private double degreesPerPixel() {
        return 360.0 / (256.0 * density() * Math.pow(2, zoom));
    }

    private float density() {
        return view != null ? view.getResources().getDisplayMetrics().density : 1f;
    }

    private static float clampZoom(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    /** Moves the camera while the view is dragged. */
    private class Dragging implements View.OnTouchListener {
        private float lastX, lastY;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    dragging = true;
                    return true;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        dragBy(event.getX() - lastX, event.getY() - lastY);
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        dragging = false;
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    return true;
                default:
                    return false;
            }
        }
    }

    /** Draws the map view: background, lines, and a dot for each visible marker. */
    private class MapDrawing extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            double scale = degreesPerPixel();
            canvas.drawColor(mapType == MAP_TYPE_NORMAL ? 0xfff2efe9 : 0xffd8d8d8);

            paint.setStyle(Paint.Style.STROKE);
            for (Polyline line : polylines) {
                Path path = new Path();
                boolean first = true;
                for (LatLng p : line.getPoints()) {
                    float x = cx + (float) ((p.longitude - target.longitude) / scale);
                    float y = cy - (float) ((p.latitude - target.latitude) / scale);
                    if (first) {
                        path.moveTo(x, y);
                        first = false;
                    } else {
                        path.lineTo(x, y);
                    }
                }
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                canvas.drawPath(path, paint);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffd32f2f);
            float radius = 6 * density();
            for (Marker marker : markers) {
                if (marker.isVisible()) {
                    LatLng p = marker.getPosition();
                    float x = cx + (float) ((p.longitude - target.longitude) / scale);
                    float y = cy - (float) ((p.latitude - target.latitude) / scale);
                    canvas.drawCircle(x, y, radius, paint);
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
