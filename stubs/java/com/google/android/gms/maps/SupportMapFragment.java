// Stand-in for the Google Maps client (play-services-maps). The real client only talks to the
// Google Play services app, which draws the map and is not available here. Only what the app uses.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing a GoogleMap in a plain View (see GoogleMap for what it draws and how dragging
 * it moves the camera). Its one map lives as long as the fragment.
 *
 * getMapAsync never calls back from inside the call: onMapReady is posted to the main looper, and
 * runs once the fragment's view has been created (at the next turn of the looper if it already
 * has, or after onCreateView otherwise).
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (getView() == null) {
                return; // onCreateView posts again
            }
            List<OnMapReadyCallback> now = new ArrayList<OnMapReadyCallback>(waiting);
            waiting.clear();
            for (OnMapReadyCallback callback : now) {
                callback.onMapReady(map);
            }
        }
    };

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = map.createView(inflater.getContext());
        if (!waiting.isEmpty()) {
            main.post(deliver);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        map.detachView(getView());
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (callback == null) {
            throw new NullPointerException("callback must not be null.");
        }
        waiting.add(callback);
        if (getView() != null) {
            main.post(deliver);
        }
    }
}
