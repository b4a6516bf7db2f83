/*
 * Shows one service record that arrives as a JSON string in the "svr" intent extra. When the map
 * fragment reports ready, onMapReady binds the views, fills the labels from the JSON and places up
 * to three markers. Each marker widens a shared LatLngBounds.Builder and sets the included flag,
 * and the camera is fitted to those bounds only after the map has loaded. The parsed service ID is
 * kept in svrID and handed to the support screen through DataService.starSvrID, while the repeat
 * button forwards the raw JSON string unchanged.
 */
package com.melrevio.map30eslamshahr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

import static com.melrevio.map30eslamshahr.DataService.Roya;
import static com.melrevio.map30eslamshahr.DataService.Titr;
import static com.melrevio.map30eslamshahr.DataService.Yekan;

public class ServiceShowActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * These views are looked up in init, which runs from onMapReady, so they stay null until the
     * map is ready.
     */
    TextView titleT, nameT, addressT, priceT, dateT, kmT, desT;
    private GoogleMap mMap;
    JSONObject js;
    /**
     * Holds the ID from the JSON, or 0 when the record has none or onMapReady has not run yet;
     * sendClick passes it on as is.
     */
    int svrID = 0;
    /**
     * Collects padded corners around each marker. It is built only when included is true, because
     * building an empty LatLngBounds.Builder throws.
     */
    LatLngBounds.Builder builder;
    boolean included = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_show);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map callback, not onCreate, drives init and all label filling.
        mapFragment.getMapAsync(this);
    }

    // set and init among vars and fonts
    private void init() {
        titleT = (TextView) findViewById(R.id.titleT);
        titleT.setTypeface(Roya);
        nameT = (TextView) findViewById(R.id.nameT);
        nameT.setTypeface(Titr);
        kmT = (TextView) findViewById(R.id.kmT);
        kmT.setTypeface(Titr);
        addressT = (TextView) findViewById(R.id.addressT);
        addressT.setTypeface(Roya);
        priceT = (TextView) findViewById(R.id.priceT);
        priceT.setTypeface(Roya);
        dateT = (TextView) findViewById(R.id.dateT);
        dateT.setTypeface(Titr);
        desT = (TextView) findViewById(R.id.desT);
        desT.setTypeface(Roya);

        // set fonts
        Button rB = (Button) findViewById(R.id.RB);
        rB.setTypeface(Roya);
        Button endB = (Button) findViewById(R.id.endB);
        endB.setTypeface(Roya);
    }

    //////////////////////////////////////////////
    ///////ّتابع کلیک دکمه بازگشت
    public void backClick(View v) {
        finish();
    }

    //////////////////////////////////////////////
    ///////ّتابع کلیک دکمه  استارت اکتیویتی پشتیبانی
    public void sendClick(View v) {
        // The next screen gets the ID through shared static state rather than the intent, so it is
        // set before startActivity.
        DataService.starSvrID = svrID;
        startActivity(new Intent(this, supportsvrActivity.class));
    }


    //////////////////////////////////////////////
    ///////ّتابع کلیک دکمه  استارت اکتیویتی تکرار سرویس
    public void RClick(View v) {
        Bundle b = new Bundle();
        // Passes on the unparsed JSON string exactly as this screen received it.
        b.putString("svr", getIntent().getStringExtra("svr"));
        Intent in = new Intent(this, ServiceRActivity.class);
        in.putExtras(b);
        startActivity(in);
    }

    /**
     * Fills the labels from the service JSON, adds the service markers to the map
     * and moves the camera over them once the map is loaded.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        init(); // add among vars to code
        // set  among  labels text as ... from json

        try {
            // get json from intent bundel
            js = new JSONObject(getIntent().getStringExtra("svr"));
            if (!js.isNull("ID"))
                titleT.setText(getString(R.string.service) + "  کد " + String.valueOf(js.getInt("ID")));

            // With Name missing a fixed placeholder is shown, with Name but no Code only the name
            // is shown, and with both the code is appended.
            if (js.isNull("Name"))
                nameT.setText("راننده : ارسال نشده");
            else if (js.isNull("Code"))
                nameT.setText("راننده : " + js.getString("Name"));
            else
                nameT.setText("راننده : " + js.getString("Name") + " کد " + js.getString("Code"));
            nameT.setTypeface(Titr);

            // With no FromAddress the view is hidden even when ToAddress is set; ToAddress goes on
            // a second line only when FromAddress exists.
            if (js.isNull("FromAddress"))
                addressT.setVisibility(View.GONE);
            else if (js.isNull("ToAddress"))
                addressT.setText(" از :" + js.getString("FromAddress"));
            else
                addressT.setText(" از :" + js.getString("FromAddress")
                        + "\n به : " + js.getString("ToAddress"));

            if (!js.isNull("ID"))
                svrID = js.getInt("ID");
            else
                svrID = 0;
            kmT.setTypeface(Titr);
            // Status has no null check, so a missing key throws and skips the rest of this block.
            // Values below 3, and 3, 4 and 6, each get a fixed text, 5 shows a trip measure, and
            // anything above 6 hides the view.
            if (js.getInt("Status") < 3)
                kmT.setText("تکميل نشده");
            else if (js.getInt("Status") == 3)
                kmT.setText("کنسل توسط راننده");
            else if (js.getInt("Status") == 4)
                kmT.setText("کنسل توسط مسافر");
            else if (js.getInt("Status") == 6)
                kmT.setText("کنسل توسط مرکز");
            else if (js.getInt("Status") == 5) {
                String km = "0";
                if (!js.isNull("KM"))
                    km = js.getString("KM");
                // MinReal wins over KM when both exist; with neither, the label shows 0 followed
                // by the distance unit.
                if (js.isNull("MinReal"))
                    kmT.setText(km + " کيلومتر ");
                else
                    kmT.setText(js.getString("MinReal") + " دقيقه");
            } else
                kmT.setVisibility(View.GONE);


            // The price is rounded to a whole number, e.g. 12499.6 becomes 12500; a null price
            // shows 0.
            if (js.isNull("FinalPrice"))
                priceT.setText("0");
            else
                priceT.setText(String.valueOf(Math.round(js.getDouble("FinalPrice"))));
            priceT.setTypeface(Roya);

            // Date and Time are read without null checks, so a missing key throws here and leaves
            // the description unchanged.
            dateT.setText(js.getString("Date") + "  " + js.getString("Time"));
            dateT.setTypeface(Yekan);

            //des txt
            if (js.isNull("Des") || js.getString("Des").trim().isEmpty())
                desT.setVisibility(View.GONE);
            else
                desT.setText(js.getString("Des").trim());
        } catch (
                JSONException e
                )

        {
        }

        // This marker pass runs even if filling the labels stopped part way.
        builder = new LatLngBounds.Builder();
        try {
            // Only a positive latitude counts as a point, so 0 or a negative value skips that
            // marker. A missing key throws and stops the later markers, but earlier ones stay on
            // the map.
            if (js.getDouble("Fromlat") > 0) {

                mMap.addMarker(
                        new MarkerOptions()
                                .position(new LatLng(js.getDouble("Fromlat"), js.getDouble("Fromlng")))
                                .title("مبدا")
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from))
                );
                // Two corners 0.002 degrees out on each axis give each point a small box, e.g.
                // Fromlat 35.5 adds 35.498 and 35.502, so a lone marker still yields bounds with
                // an area.
                builder.include(new LatLng(js.getDouble("Fromlat") - 0.002,
                        js.getDouble("Fromlng") - 0.002));
                builder.include(new LatLng(js.getDouble("Fromlat") + 0.002,
                        js.getDouble("Fromlng") + 0.002));
                included = true;
            }

            if (js.getDouble("Tolat") > 0) {
                mMap.addMarker(new MarkerOptions().position(new LatLng(js.getDouble("Tolat"), js.getDouble("Tolng"))).title("مقصد")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to))
                );
                builder.include(new LatLng(js.getDouble("Tolat") - 0.002,
                        js.getDouble("Tolng") - 0.002));
                builder.include(new LatLng(js.getDouble("Tolat") + 0.002,
                        js.getDouble("Tolng") + 0.002));
                included = true;
            }

            if (js.getDouble("To2lat") > 0) {

                mMap.addMarker(new MarkerOptions().position(new LatLng(js.getDouble("To2lat"), js.getDouble("To2lng"))).title("مقصد دوم")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to2))
                );
                builder.include(new LatLng(js.getDouble("To2lat") - 0.002,
                        js.getDouble("To2lng") - 0.002));
                builder.include(new LatLng(js.getDouble("To2lat") + 0.002,
                        js.getDouble("To2lng") + 0.002));
                included = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // newLatLngBounds needs the map view to be laid out, so the camera is fitted only in this
        // load callback.
        mMap.setOnMapLoadedCallback(
                new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        if (included) {
                            LatLngBounds bounds = builder.build();
                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
                        }

                    }
                }
        );
    }
}
