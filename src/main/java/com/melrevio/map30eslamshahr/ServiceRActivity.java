/*
 * Shows the details of one service record, passed as a JSON string in the "svr" intent extra, as
 * text fields, a driver photo and map markers. onCreate parses the extra into js before requesting
 * the map, so onMapReady, which runs later, reads the same object. init binds the views and sets
 * fonts, and then the text fields are filled from js. DownloadImageTask fetches the driver's
 * picture off the main thread using the record's Code. onMapReady adds up to three markers for the
 * origin and destination points. It fits the camera around them only after the map has finished
 * loading.
 */
package com.melrevio.map30eslamshahr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRActivity extends FragmentActivity implements OnMapReadyCallback
{
    /**
     * Stays null if the "svr" extra is not valid JSON, because the parse exception is swallowed.
     */
    JSONObject js;



    TextView titleT;
    TextView nameT;
    TextView addressT;
    TextView dateT;
    TextView timeT;
    TextView priceT;
    TextView codeT;


    ImageView driverPic;



    /**
     * Holds the record's ID, or 0 when ID is null or missing.
     */
    int svrID=0;

    private GoogleMap mMap;

    /**
     * Gathers the corner points of every marker that gets placed; read again in the map-loaded
     * callback.
     */
    LatLngBounds.Builder builder;
    /**
     * Set only when at least one marker was added, so the camera fit is skipped when there are no
     * points to bound.
     */
    boolean included=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_r);




        try
        {
            js=new JSONObject(getIntent().getStringExtra("svr"));
        }
        catch (JSONException ex){
        }

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map is delivered later through onMapReady, after js has already been parsed above.
        mapFragment.getMapAsync(this);

        // Must come before the field filling below, since init assigns the TextView and ImageView
        // fields.
        init();

            try {

                int c=0;
                // isNull is also true when the key is absent, so a missing Code downloads picture
                // 0. A Code that is not numeric throws and skips all the filling that follows.
                if (!js.isNull("Code"))
                    c = js.getInt("Code");

                // On API 11 and later the task runs on the thread pool instead of the default
                // serial executor, so other queued tasks don't delay it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new DownloadImageTask(driverPic,c).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new DownloadImageTask(driverPic,c).execute();




                addressT.setTypeface(DataService.Titr);
                // FromAddress is checked first, so with no origin both parts show the unknown
                // label even if ToAddress is present.
                if (js.isNull("FromAddress")) {
                    addressT.setText( " مبداء : "+"نامشخص"+"\n\n"+"مقصد : "+"نامشخص");
                }
                else
                if (js.isNull("ToAddress")) {
                    addressT.setText( " مبداء :"+js.getString("FromAddress")+"\n\n"+"مقصد : "+"نامشخص");
                } else {
                    addressT.setText(" مبداء :" +js.getString("FromAddress")+"\n\n"+"مقصد : "+ js.getString("ToAddress"));
                }


                if(js.isNull("Name"))
                    nameT.setText("ارسال نشده");
                else if(js.isNull("Code"))
                    nameT.setText(js.getString("Name"));
                else
                    nameT.setText(js.getString("Name") + " کد " + js.getString("Code"));

                nameT.setTypeface(DataService.Roya);

                // getString throws when Date or Time is missing, which jumps to the catch and
                // leaves code, svrID and price at their defaults.
                dateT.setText(js.getString("Date"));
                dateT .setTypeface(DataService.Roya);
                timeT .setText(js.getString("Time"));
                timeT .setTypeface(DataService.Roya);


                // An ID of 57 is shown as "MX-57", and a null ID as "-".
                if(!js.isNull("ID"))
                    codeT .setText("MX-"+String.valueOf(js.getInt("ID")));
                else
                    codeT .setText("-");

                codeT .setTypeface(DataService.Roya);


                if(js.isNull("ID"))
                    svrID=0;
                else
                    svrID=js.getInt("ID");


                // Math.round turns a price of 12345.6 into 12346, shown without decimals.
                if(js.isNull("FinalPrice"))
                    priceT .setText("0");
                else
                    priceT .setText(String.valueOf(Math.round(js.getDouble("FinalPrice"))));
                priceT .setTypeface(DataService.Roya);


            }
            catch (JSONException e)
            {
            }

    }




    public void backClick(View view)
    {
        finish();
    }


    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;

        // A new builder is made for each map delivery, so points from an earlier map are never
        // mixed in.
        builder = new LatLngBounds.Builder();

        try {
            // Only points with a latitude above zero count as present. If a key is missing,
            // getDouble throws, the remaining markers are skipped, and the ones already added are
            // still fitted.
            if (js.getDouble("Fromlat") > 0) {
                mMap.addMarker(new MarkerOptions().position(new LatLng(js.getDouble("Fromlat"), js.getDouble("Fromlng"))).title("مبدا").icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));
                // Each point adds a box of ±0.002 degrees, so a single marker still gives bounds
                // with area. Fromlat 35.5 adds corners at 35.498 and 35.502.
                builder.include(new LatLng(js.getDouble("Fromlat") - 0.002, js.getDouble("Fromlng") - 0.002));
                builder.include(new LatLng(js.getDouble("Fromlat") + 0.002, js.getDouble("Fromlng") + 0.002));

                included=true;
            }

            if (js.getDouble("Tolat") > 0) {
                mMap.addMarker(new MarkerOptions().position(new LatLng(js.getDouble("Tolat"), js.getDouble("Tolng"))).title("مقصد").icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to)));
                builder.include(new LatLng(js.getDouble("Tolat") - 0.002, js.getDouble("Tolng") - 0.002));
                builder.include(new LatLng(js.getDouble("Tolat") + 0.002, js.getDouble("Tolng") + 0.002));

                included=true;
            }

            if (js.getDouble("To2lat") > 0) {
                mMap.addMarker(new MarkerOptions().position(new LatLng(js.getDouble("To2lat"), js.getDouble("To2lng"))).title("مقصد دوم").icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to2)));
                builder.include(new LatLng(js.getDouble("To2lat") - 0.002, js.getDouble("To2lng") - 0.002));
                builder.include(new LatLng(js.getDouble("To2lat") + 0.002, js.getDouble("To2lng") + 0.002));

                included=true;
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }


        // Fit the camera to the markers once the map has loaded
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // LatLngBounds.Builder.build throws when no point was included, which this flag
                // prevents.
                if(included)
                {
                    LatLngBounds bounds = builder.build();
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                    // The final position uses 30 pixels of padding around the bounds.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
                }
            }
        });

    }


    /**
     * Only sets fonts and assigns fields. The text is filled in onCreate from js.
     */
    private void init(){

        titleT= (TextView) findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Roya);
        nameT= (TextView) findViewById(R.id.nameT);
        nameT.setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.nameLT)).setTypeface(DataService.Roya);
        addressT= (TextView) findViewById(R.id.addressT);
        addressT.setTypeface(DataService.Roya);
        priceT= (TextView) findViewById(R.id.priceT);
        priceT.setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.priceLT)).setTypeface(DataService.Roya);
        dateT= (TextView) findViewById(R.id.dateT);
        timeT= (TextView) findViewById(R.id.timeT);
        ((TextView) findViewById(R.id.dateLT)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.timeLT)).setTypeface(DataService.Roya);

        codeT=(TextView) findViewById(R.id.CodeT);

        driverPic =(ImageView) findViewById(R.id.driverPic);


    }



    /**
     * Downloads a PNG for the driver code on a background thread and hands it to the ImageView on
     * the main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
    {
        ImageView bmImage;
        int c;

        public DownloadImageTask(ImageView bmImage,int code) {
            this.bmImage = bmImage;
            this.c=code;
        }

        protected Bitmap doInBackground(String... urls)
        {


            // Code 0 from a missing Code requests "0.png" under the /mc/pi/ path on host
            // DataService.IP1.
            String urldisplay = "http://" +DataService.IP1+"/mc/pi/" + String.valueOf(c) + ".png";

            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e)
            {
                // fall back to the default profile picture
                try
                {
                    // If the coded picture fails for any reason, the shared "profile" picture is
                    // tried once. If that fails too, null is returned.
                    urldisplay = "http://" +DataService.IP1+"/mc/pi/" + "profile" + ".png";

                    InputStream in = new URL(urldisplay).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                }
                catch (Exception ex)
                {

                }

            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result)
        {
            try
            {
                // A null result from two failed downloads is passed on as well and leaves the view
                // without a bitmap.
                bmImage.setImageBitmap(result);
            }catch (Exception e)
            {

            }
        }
    }


}
