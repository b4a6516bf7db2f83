/*
 * Lets the user pick a point on a map for a ride. The integer type extra decides what the point
 * is: 1 for the origin, 2 for a destination, 3 for a second destination, 4 for an address that is
 * only returned. The map center is the picked point. A 2 s timer starts an address lookup for the
 * center. For an origin, a 400 ms timer waits for the center to stop moving and then asks the
 * server for nearby drivers, which it draws as markers. Voice, autocomplete and saved-place
 * pickers move the camera through onActivityResult. Confirming writes the point into DataService
 * statics and returns it as lat, lng and address extras; destinations first store a map snapshot.
 */
package com.melrevio.map30eslamshahr;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity implements OnMapReadyCallback so that onMapReady receives the map. Every
 * map-dependent step waits for that call, because mMap is null until it arrives.
 */
public class Choose extends FragmentActivity implements OnMapReadyCallback {
    private GoogleMap mMap;
    /**
     * Holds the text label for the current point. okClick and freeClick return it as the address
     * extra. The address lookups and list clicks overwrite it.
     */
    String address = "";
    ListView list;
    /**
     * Names is shared by both lookup callbacks. It is filled in step with AddressList or
     * AddressList2, so a list position indexes the same entry in both lists.
     */
    ArrayList<String> Names = new ArrayList<String>();
    ArrayList<Address> AddressList = new ArrayList<Address>();
    ArrayList<MyAddress> AddressList2 = new ArrayList<MyAddress>();
    private TextView titleT, nameT, carTypeT, priceT, addressT, searchTitleT;
    Button okB,freeB;
    ImageView pos;
    LinearLayout searchPan,blackLy,carTypeL;
    ScrollView sliderLy;
    /**
     * Created with the activity on the main thread. Timer callbacks post to it so that map and
     * view work runs on the UI thread.
     */
    final Handler posHandler = new Handler();
    Timer posTimer;
    TimerTask posTimerTask;
    /**
     * Written on the UI thread by each 400 ms tick. PosTask reads it on a background thread to
     * build its query.
     */
    LatLng centerPos;
    /**
     * Markers for the drivers shown by the last PosTask. They are removed before each redraw.
     */
    ArrayList<Marker> nearMarker=new ArrayList<Marker>();
    /**
     * isInside is true only between onResume and onPause, so drivers are drawn only while the
     * screen is in front. posFinded records whether the camera started on a device fix.
     */
    boolean isInside = false,posFinded=false;
    protected int type = 1;
    /**
     * The origin and destination markers drawn for context. A null value means the marker has not
     * been added yet.
     */
    Marker to2Marker,fromMarker,toMarker;
    /**
     * The center at the last address lookup. myRunnable skips a lookup while the center still
     * equals it.
     */
    double lastLat2=0,lastLng2=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init looks up views. getMapAsync returns at once and calls
        // onMapReady later, so mMap is still null while init runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapfr);
        mapFragment.getMapAsync(this);
        address = "";
        // Without a type extra, type keeps its default of 1, the origin mode.
        if(getIntent().hasExtra("type")) {
            type = getIntent().getIntExtra("type", 1);
        }
        init();
        // Shows the name whose id matches the current car type. If no id matches, the label keeps
        // its layout text.
        for(int i=0;i<DataService.carTypIds.length;i++){
            if(DataService.carType==DataService.carTypIds[i]){
                carTypeT.setText(DataService.carTypName[i]);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setTrafficEnabled(true);
        // Chooses the fixed center pin image for the mode. A type outside 1 to 4 gets the plain
        // pin.
        if (type == 1) {
            pos.setImageResource(R.mipmap.pos_from_ex);
        }else if (type == 2) {
            pos.setImageResource(R.mipmap.pos_to_ex);
        }else if (type == 3) {
            pos.setImageResource(R.mipmap.pos_to2_ex);
        }else{
            pos.setImageResource(R.mipmap.pos);
        }

        if (!DataService.isGPSEnabled(this)) {
            Toast.makeText(this, "جی پی اس دستگاه فعال نيست. جی پی اس را فعال کنيد تا نرم افزار بطور خودکار موقعيت شما را بيابد.",
                    Toast.LENGTH_LONG).show();
        }

        // Picks the start position in order. An explicit lat/lng/address in the extras comes
        // first, then the device fix (myLat not 0), then the default coordinates. posFinded is
        // left false only in the last case, so PosTask can later offer to jump to a fix once one
        // arrives.
        LatLng startPos;
        Bundle b = getIntent().getExtras();
        // type is read again from the extras. Bundle.getInt returns 0 when the key is absent.
        type = b.getInt("type");
        if (b.containsKey("lat")) {
            startPos = new LatLng(b.getDouble("lat"),b.getDouble("lng"));
            address = b.getString("address");
        }else {
            if (DataService.myLat != 0) {
                startPos = new LatLng(DataService.myLat, DataService.myLng);
                posFinded = true;
            } else {
                posFinded=false;
                startPos = new LatLng(DataService.defLat, DataService.defLng);
            }
        }
        // Origin and address modes center on the start position and begin the driver-polling
        // timer. The timer only sends queries when type is 1.
        if(type==1||type==4) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(startPos, 14));
            startPosTimer();
        }else if(type==2){
            if(fromMarker==null) {
                fromMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(DataService.fromLat, DataService.fromLng)).title("مبداء")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataService.fromLat, DataService.fromLng), 14));
            }
        }else if(type==3){
            // A second destination is placed relative to the first destination when one is set
            // (toLat > 0). Otherwise it is placed relative to the origin.
            if(toMarker==null&&DataService.toLat>0) {
                toMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(DataService.toLat, DataService.toLng)).title("مقصد")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to)));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataService.toLat, DataService.toLng), 14));
            }else {
                if (fromMarker == null) {
                    fromMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(DataService.fromLat, DataService.fromLng)).title("مبداء")
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataService.fromLat, DataService.fromLng), 14));
                }
            }
        }
        // The address timer starts only here, so myRunnable never runs before mMap is set.
        startTimer();
    }

    /**
     * Each TypNClick stores that id as the car type and shows its name. Setting posChanged makes
     * the next resting tick query drivers again at once instead of waiting for the idle count.
     */
    public void Typ1Click(View view){
        int n=findCarTyp(1);
        DataService.carType=1;
        carTypeT.setText(DataService.carTypName[n]);
        posChanged=true;
    }
    public void Typ2Click(View view){
        int n=findCarTyp(2);
        DataService.carType=2;
        carTypeT.setText(DataService.carTypName[n]);
        posChanged=true;
    }
    public void Typ3Click(View view){
        int n=findCarTyp(3);
        DataService.carType=3;
        carTypeT.setText(DataService.carTypName[n]);
        posChanged=true;
    }
    public void Typ4Click(View view){
        int n=findCarTyp(4);
        DataService.carType=4;
        carTypeT.setText(DataService.carTypName[n]);
        posChanged=true;
    }
    public void Typ5Click(View view){
        int n=findCarTyp(5);
        DataService.carType=5;
        carTypeT.setText(DataService.carTypName[n]);
        posChanged=true;
    }
    public void Typ6Click(View view){
        int n=findCarTyp(6);
        DataService.carType=6;
        carTypeT.setText(DataService.carTypName[n]);
        posChanged=true;
    }
    public void Typ7Click(View view){
        int n=findCarTyp(7);
        DataService.carType=7;
        carTypeT.setText(DataService.carTypName[n]);
        posChanged=true;
    }

    /**
     * Returns the index of id n in carTypIds. Returns 0 when n is absent, so an unknown id shows
     * the first type's name. For example, ids {1,3,5} with n = 3 give 1.
     */
    public int findCarTyp(int n){
        for(int i=0;i<DataService.carTypIds.length;i++){
            if(DataService.carTypIds[i]==n){
                return i;
            }
        }
        return 0;
    }

    public void myposClick(View view){
        // A myLat of 0 means no device position has been found yet. The toast depends on
        // DataService.isAcurate.
        if(DataService.myLat==0) {
            Toast.makeText(this, getResources().getString(R.string.gpsNotFindYet), Toast.LENGTH_LONG).show();
        }else{
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataService.myLat, DataService.myLng), 15));
            if(DataService.isAcurate)
                Toast.makeText(this, getResources().getString(R.string.yourpos), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, getResources().getString(R.string.yourcustompos), Toast.LENGTH_SHORT).show();
        }
    }

    public void voiceClick(View view ){
        Intent in = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        in.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getClass().getPackage().getName());
        in.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks the recognizer for free-form Persian speech. The result comes back to
        // onActivityResult under request code 1.
        in.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");

        try {
            startActivityForResult(in, 1);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.noSupportVoiceReg), Toast.LENGTH_LONG).show();
        }
    }

    public void okClick(View view ){
        Intent in=new Intent();
        // The picked point is the camera target, the point under the fixed center pin, not any
        // marker.
        LatLng p=mMap.getCameraPosition().target;
        in.putExtra("lat", p.latitude);
        in.putExtra("lng", p.longitude);
        in.putExtra("address", address);
        // The origin finishes at once without a snapshot. Destinations go through captureClose so
        // the route image is stored.
        if(type==1){
            DataService.fromLat=p.latitude;
            DataService.fromLng=p.longitude;
            DataService.fromAddress=address;
            setResult(RESULT_OK, in);
            finish();
        }else if(type==2){
            DataService.toLat=p.latitude;
            DataService.toLng=p.longitude;
            DataService.toAddress=address;
            mMap.addMarker(new MarkerOptions().position(p).title("مقصد")
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to)));
            captureClose(in);
        }else if(type==3){
            DataService.to2Lat=p.latitude;
            DataService.to2Lng=p.longitude;
            DataService.to2Address=address;
            mMap.addMarker(new MarkerOptions().position(p).title("مقصد دوم")
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to2)));
            captureClose(in);
        }else if(type==4){
            // Address mode returns only the intent extras and leaves the DataService trip fields
            // untouched.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("address", address);
            resultIntent.putExtra("lat", p.latitude);
            resultIntent.putExtra("lng", p.longitude);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Clears the destination for this mode. The stored address becomes "-" and the coordinates
     * become 0, which captureClose and onMapReady treat as unset because they test lat > 0.
     */
    public void freeClick(View view ){
        if(type==2){
            DataService.toLat=0;
            DataService.toLng=0;
            DataService.toAddress="-";
        }else if(type==3){
            DataService.to2Lat=0;
            DataService.to2Lng=0;
            DataService.to2Address="-";
        }
        Intent in=new Intent();
        // 0 is an int literal, so these extras are stored as ints rather than doubles.
        in.putExtra("lat", 0);
        in.putExtra("lng", 0);
        in.putExtra("address", "-");
        captureClose(in);
    }

    // Fits the chosen points on the map and keeps a snapshot of it before returning the result.
    public void captureClose(final Intent in){
        // Without a map there is nothing to capture, so the stored snapshot is cleared before
        // returning.
        if(mMap==null){
            DataService.svrBm=null;
            setResult(RESULT_OK, in);
            finish();
        }else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Each point with a positive latitude adds itself plus a box 0.02 degrees to each
            // side. For example, an origin at 35.55, 51.23 spans 35.53 to 35.57 and 51.21 to
            // 51.25, so a single point still gives a visible area.
            if (DataService.fromLat>0) {
                if (fromMarker == null) {
                    mMap.addMarker(new MarkerOptions().position(new LatLng(DataService.fromLat, DataService.fromLng)).title("مبداء")
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));
                }
                builder.include(new LatLng(DataService.fromLat, DataService.fromLng));
                builder.include(new LatLng(DataService.fromLat - 0.02, DataService.fromLng - 0.02));
                builder.include(new LatLng(DataService.fromLat + 0.02, DataService.fromLng + 0.02));
            }
            if(DataService.toLat>0) {
                builder.include(new LatLng(DataService.toLat, DataService.toLng));
                builder.include(new LatLng(DataService.toLat - 0.02, DataService.toLng - 0.02));
                builder.include(new LatLng(DataService.toLat + 0.02, DataService.toLng + 0.02));
            }

            if(DataService.to2Lat>0) {
                builder.include(new LatLng(DataService.to2Lat, DataService.to2Lng));
                builder.include(new LatLng(DataService.to2Lat - 0.02, DataService.to2Lng - 0.02));
                builder.include(new LatLng(DataService.to2Lat + 0.02, DataService.to2Lng + 0.02));
            }

            LatLngBounds bounds = builder.build();
            // moveCamera jumps with no animation and keeps 100 px of padding. The snapshot taken
            // next therefore shows the final framing.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
                Bitmap bm;

                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    // The result is set and the screen finished only after the snapshot arrives,
                    // so DataService.svrBm is filled before the caller resumes.
                    DataService.svrBm = snapshot;
                    setResult(RESULT_OK, in);
                    finish();
                }
            };
            mMap.snapshot(callback);
        }
    }

    /**
     * Opens the saved-places screen in mode 1. Its choice comes back under request code 3.
     */
    public void selectposClick(View view){
        Bundle b = new Bundle();
        b.putInt("type", 1);
        Intent in = new Intent(this,Places.class);
        in.putExtras(b);
        startActivityForResult(in,3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 1 is voice search, 2 is the Places autocomplete picker, 3 is the
        // saved-places screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && null != data) {
                ArrayList<String> l = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Uses only the first, best-ranked recognition result. The search panel is shown
                // with an empty list until ChooseAddress fills it.
                Toast.makeText(this, l.get(0), Toast.LENGTH_LONG).show();
                searchTitleT.setText(l.get(0));
                list.setAdapter(null);
                searchPan.setVisibility(View.VISIBLE);
                new ChooseAddress(this,l.get(0),0,0).execute();
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                LatLng p=place.getLatLng();
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(p, 14));
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // Records the chosen place in DataService.selected*. While the camera rests within
                // 0.00008 degrees of it, myRunnable skips its lookup, so the saved label is not
                // replaced by a lookup of the same spot.
                LatLng p = new LatLng(data.getDoubleExtra("lat",0),data.getDoubleExtra("lng",0));
                address=data.getStringExtra("address");
                DataService.selectedAddress=address;
                DataService.selectedLat=data.getDoubleExtra("lat",0);
                DataService.selectedLng=data.getDoubleExtra("lng",0);
                addressT.setText(address);
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(p, 14));
            }
        }
    }

    public void searchClick(View view){
        try {
            // Restricts autocomplete to Iran. If Play services throws either exception, nothing
            // opens.
            AutocompleteFilter f = new AutocompleteFilter.Builder().setCountry("IR").build();
            Intent in = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                    .setFilter(f)
                    .build(this);
            startActivityForResult(in, 2);
        } catch (GooglePlayServicesRepairableException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
        }
    }

    Timer timer;
    /**
     * Runs UpdateGUI at once and then every 2000 ms on the Timer's own thread. onDestroy cancels
     * it.
     */
    public void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                UpdateGUI();
            }
        }, 0, 2000);
    }

    /**
     * The Timer thread cannot touch the map, so the work is handed to the main-thread handler.
     */
    private void UpdateGUI() {
        myHandler.post(myRunnable);
    }

    final Handler myHandler = new Handler();
    // Looks up the address under the map center whenever the center has moved.
    final Runnable myRunnable = new Runnable() {
        public void run() {
            LatLng p;
            p = mMap.getCameraPosition().target;
            // Skips the lookup in two cases: the center is within 0.00008 degrees of a saved
            // selection (for example, 35.60005 against 35.60000 differs by 0.00005), or the center
            // has not moved since the last lookup.
            if ((DataService.selectedLat > 0 && (Math.abs(DataService.selectedLat - p.latitude) < 0.00008 && Math.abs(DataService.selectedLng - p.longitude) < 0.00008)) || (p.latitude== lastLat2 && p.longitude == lastLng2)) {
                return;
            }

            // Once the map leaves the saved selection, that selection is dropped, and later
            // lookups no longer compare against it.
            DataService.selectedLat = 0;
            DataService.selectedLng = 0;
            DataService.selectedAddress = "";
            // The lookup runs for the current center with an empty query. lastLat2 and lastLng2
            // then stop repeat lookups while the map rests.
            new ChooseAddressSingle(Choose.this, "", p.latitude, p.longitude).execute();
            lastLat2 = p.latitude;
            lastLng2 = p.longitude;
        }
    };

    /**
     * Callback for Address results. A single result sets the label from its feature name, or
     * empties it when none came. A list result fills the search list, where a tap moves the camera
     * and closes the panel.
     */
    public void addressGeted(boolean worked, boolean isList, List<Address> adrs){
        if(worked){
            if(!isList){
                if(adrs.size()>0) {
                    address=adrs.get(0).getFeatureName();
                    addressT.setText(address);
                }else
                    addressT.setText("");
            }else{
                // Both lists are rebuilt together, so a row's position maps to its Address.
                Names.clear();AddressList.clear();
                for(int i=0;i<adrs.size();i++){
                    Names.add(adrs.get(i).getAddressLine(0)+" "+adrs.get(i).getFeatureName());
                    AddressList.add(adrs.get(i));
                }
                list.setAdapter(new AddressAdapter());
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        LatLng p = new LatLng(AddressList.get(position).getLatitude(),AddressList.get(position).getLongitude());
                        address=AddressList.get(position).getFeatureName();
                        addressT.setText(address);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(p, 14));
                        searchPan.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Same flow as addressGeted but for MyAddress results. An empty single result shows "-". Rows
     * use only the name.
     */
    public void addressGeted2(boolean worked, boolean isList, List<MyAddress> adrs){
        if(worked){
            if(!isList){
                if(adrs.size()>0) {
                    address=adrs.get(0).name;
                    addressT.setText(address);
                }else
                    addressT.setText("-");
            }else{
                Names.clear();AddressList2.clear();
                for(int i=0;i<adrs.size();i++){
                    Names.add(adrs.get(i).name);
                    AddressList2.add(adrs.get(i));
                }
                list.setAdapter(new AddressAdapter());
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        LatLng p = new LatLng(AddressList2.get(position).lat,AddressList2.get(position).lng);
                        address=AddressList2.get(position).name;
                        addressT.setText(address);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(p, 14));
                        searchPan.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * The menu key opens the side menu. Back closes whatever is open first: the menu, then the
     * search panel.
     */
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                showMenu(true);
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (blackLy.getVisibility()==View.VISIBLE) {
                    showMenu(false);
                }else if (searchPan.getVisibility()==View.VISIBLE) {
                    searchPan.setVisibility(View.GONE);
                }else if(type<=2){
                    DataService.fromLat=0;
                    DataService.fromLng=0;
                    DataService.fromAddress="";
                    finish();
                }else{
                    return super.onKeyDown(keycode, e);
                }
                return true;
        }
        return super.onKeyDown(keycode, e);
    }

    /**
     * blackLy is the dimming layer behind the slider. Both are always shown or hidden together.
     */
    public void showMenu(boolean show){
        if(show){
            blackLy.setVisibility(View.VISIBLE);
            sliderLy.setVisibility(View.VISIBLE);
        }else{
            blackLy.setVisibility(View.GONE);
            sliderLy.setVisibility(View.GONE);
        }
    }

    public void menuClick(View view){
        showMenu(true);
    }

    public void backlyClick(View view){
        showMenu(false);
    }

    public void menu1Click(View view){
        showMenu(false);
        startActivity(new Intent(this,BalanceActivity.class));
    }

    public void menu2Click(View view){
        showMenu(false);
        startActivity(new Intent(this,ServiceReportActivity.class));
    }

    public void menu3Click(View view){
        showMenu(false);
        Bundle b = new Bundle();
        b.putInt("type", 0);
        Intent in = new Intent(this,Places.class);
        in.putExtras(b);
        startActivity(in);
    }

    public void menu5Click(View view){
        showMenu(false);
        startActivity(new Intent(this,Score.class));
    }

    public void menu6Click(View view){
        showMenu(false);
        // Resets starSvrID before the support screen opens.
        DataService.starSvrID=0;
        startActivity(new Intent(this,supportsvrActivity.class));
    }

    public void menu7Click(View view){
        showMenu(false);
        startActivity(new Intent(this,About.class));
    }

    public void menu8Click(View view){
        DataService.closeTheApp(this);
    }

    public void menu9Click(View view){
        DataService.shareApp(this);
    }

    public void cartypeClick(View view){
        PopupMenu popup = new PopupMenu(this,carTypeL);
        for(int i=0;i<DataService.carTypIds.length;i++){
            // Each item's id is the car type id, and its order is the array index. The chosen id
            // then becomes DataService.carType directly.
            popup.getMenu().add(Menu.NONE,DataService.carTypIds[i],i,DataService.carTypName[i]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                DataService.carType = item.getItemId();
                carTypeT.setText(item.getTitle());
                // Forces a fresh driver query for the new type on the next resting tick.
                posChanged=true;
                return false;
            }
        });
        popup.show();
    }

    public void startPosTimer() {
        // Cancels any running poll so two timers never fire at once. A cancelled Timer cannot be
        // reused, so a new one is made.
        if (posTimer!= null) stopPosTimerTask();
        posTimer = new Timer();
        initializeTimerTask();
        posTimer.schedule(posTimerTask, 0, 400);
    }

    public void stopPosTimerTask() {
        if (posTimer!= null) {
            posTimer.cancel();
            posTimer = null;
        }
    }

    // Asks for nearby drivers once the map center has stopped moving.
    public void initializeTimerTask() {
        // Each 400 ms tick compares the map center with the previous tick. If it moved, the new
        // center is recorded and posChanged is set. If it stayed put and type is 1, a driver query
        // fires when posChanged is set or once idleTicks passes 13. A resting map therefore
        // refreshes every 15 ticks, 15 × 400 ms = 6 s.
        posTimerTask = new TimerTask() {
            public void run() {
                // Posting to posHandler runs the comparison and the map read on the UI thread.
                posHandler.post(new Runnable() { public void run() {
                    centerPos=mMap.getCameraPosition().target;
                    if(centerPos.latitude==lastLat&&centerPos.longitude==lastLng){
                        if(type==1) {
                            // posChanged is cleared before PosTask starts. PosTask checks it
                            // again, so if the map moves during the request, the post is skipped
                            // or the drawing is dropped.
                            if (posChanged || idleTicks > 13) {
                                posChanged = false;
                                // From Honeycomb on, the plain execute would queue behind other
                                // AsyncTasks. The thread pool lets driver queries run in parallel
                                // with the address lookups.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    new PosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new PosTask().execute();
                                }
                                idleTicks = 0;
                            }else
                                idleTicks++;
                        }
                    }else{
                        posChanged=true;
                        lastLat=centerPos.latitude;
                        lastLng=centerPos.longitude;
                    }
                }
                });
            }
        };
    }
    /**
     * The center seen on the previous 400 ms tick, separate from the address timer's lastLat2 and
     * lastLng2.
     */
    double lastLat=0,lastLng=0;
    boolean posChanged=false;int idleTicks=0;


    public void onResume() {
        super.onResume();
        // PosTask draws drivers only while this is true.
        isInside=true;
    }

    public void onPause() {
        super.onPause();
        isInside=false;
    }

    // The address and driver polls end with the screen.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) timer.cancel();
        stopPosTimerTask();
    }

    /**
     * Fetches drivers near centerPos for the current car type and redraws them. s stays empty when
     * no request was made.
     */
    class PosTask extends AsyncTask<Void,String,Void> {
        ArrayList<String> params = new ArrayList<String>();
        String s = "";

        public PosTask() {

        }

        protected Void doInBackground(Void... unused) {
            // The query sends the car type as t, the center as x (latitude) and y (longitude), and
            // the user id.
            String p = "t=" + String.valueOf(DataService.carType)+"&x=" + String.valueOf(centerPos.latitude)+"&y=" + String.valueOf( centerPos.longitude)+
                    "&id="+DataService.idS;
            if(!posChanged) s = DataService.post("near", p, 0);
            return null;
        }

        protected void onProgressUpdate(String... item) {

        }

        protected void onPostExecute(Void unused) {
            // Offers once to move to the device position, in origin mode, when the screen started
            // without a fix and one now exists. Only button 1 moves the camera.
            if(DataService.myLat>0&&DataService.myLng>0&&type==1&&!posFinded) {
                posFinded=true;
                DataService.showAlert(Choose.this, "موقعيت شما", "دستگاه موقعيت شما را يافته است. آیا می خواهيد بر روی نقشه به موقعيت شما رجوع شود؟", "بله", "خير", new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int bNo) {
                        if (bNo != 1) return;
                        LatLng def = new LatLng(DataService.myLat, DataService.myLng);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(def, 14));
                    }
                });
            }
            // Drawing happens only if the map has not moved since the tick and the screen is in
            // front.
            if(!posChanged&&isInside) {
                try {
                    for(int i=nearMarker.size()-1;i>=0;i--)
                        nearMarker.get(i).remove();
                    nearMarker.clear();
                    // mMap.clear removes every marker on the map, so only the driver markers added
                    // below remain. The count text falls back to the none-found string until
                    // parsing succeeds.
                    mMap.clear();
                    priceT.setText(getString(R.string.noMac30));
                    if (s.length() >= 3 && s.contains("{") && s.contains("}")) {
                        // Keeps only the text from the first { to the last }. A reply like
                        // ok{"res":1,"drivers":[]} still parses.
                        JSONObject r = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                        if (r.getInt("res") > 0) {
                            int icon;
                            nearMarker.clear();
                            JSONArray dr = r.getJSONArray("drivers");
                            for (int i = 0; i < dr.length(); i++) {
                                // Icons cycle through three variants by index: drivers 0, 3 and 6
                                // use variant 2, drivers 1 and 4 use variant 3, and drivers 2 and
                                // 5 use variant 4. The vehicle family comes from the car type.
                                if(i%3==0) {
                                    if (DataService.carType == 3 || DataService.carType == 7) {
                                        icon = R.mipmap.pos_motor2;
                                    } else if (DataService.carType == 2) {
                                        icon = R.mipmap.pos_carlux2;
                                    } else if (DataService.carType == 3) {
                                        icon = R.mipmap.pos_carb2;
                                    } else if (DataService.carType == 4 || DataService.carType == 5) {
                                        icon = R.mipmap.pos_carbb2;
                                    } else {
                                        icon = R.mipmap.pos_car2;
                                    }
                                }else if(i%3==1) {
                                    if (DataService.carType == 3 || DataService.carType == 7) {
                                        icon = R.mipmap.pos_motor3;
                                    } else if (DataService.carType == 2) {
                                        icon = R.mipmap.pos_carlux3;
                                    } else if (DataService.carType == 3) {
                                        icon = R.mipmap.pos_carb3;
                                    } else if (DataService.carType == 4 || DataService.carType == 5) {
                                        icon = R.mipmap.pos_carbb3;
                                    } else {
                                        icon = R.mipmap.pos_car3;
                                    }
                                }else {
                                    if (DataService.carType == 3 || DataService.carType == 7) {
                                        icon = R.mipmap.pos_motor4;
                                    } else if (DataService.carType == 2) {
                                        icon = R.mipmap.pos_carlux4;
                                    } else if (DataService.carType == 3) {
                                        icon = R.mipmap.pos_carb4;
                                    } else if (DataService.carType == 4 || DataService.carType == 5) {
                                        icon = R.mipmap.pos_carbb4;
                                    } else {
                                        icon = R.mipmap.pos_car4;
                                    }
                                }
                                JSONObject m = dr.getJSONObject(i);
                                // Each driver becomes a marker at its lat/lng, titled with its
                                // code.
                                Marker mk = mMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(new LatLng(m.getDouble("lat"), m.getDouble("lng"))).title("کد " + m.getString("code")).icon(BitmapDescriptorFactory.fromResource(icon)));
                                nearMarker.add(mk);
                            }
                            // Shows the driver count next to the count string, or the none-found
                            // string when the list is empty.
                            if(dr.length()==0)
                                priceT.setText(getString(R.string.noMac30));
                            else
                                priceT.setText(String.valueOf(dr.length()) + " " + getString(R.string.mac30Persent));
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    private void init() {
        titleT = (TextView) findViewById(R.id.titleT);
        carTypeT = (TextView) findViewById(R.id.carTypeT);
        carTypeL = (LinearLayout) findViewById(R.id.carTypeL);
        priceT = (TextView) findViewById(R.id.priceT);
        addressT = (TextView) findViewById(R.id.addressT);
        nameT = (TextView) findViewById(R.id.nameT);
        searchTitleT = (TextView) findViewById(R.id.searchTitleT);
        okB = (Button) findViewById(R.id.okB);
        freeB = (Button) findViewById(R.id.freeB);
        titleT.setTypeface(DataService.Roya);
        nameT.setTypeface(DataService.Roya);
        freeB.setTypeface(DataService.Roya);
        carTypeT.setTypeface(DataService.Titr);
        priceT.setTypeface(DataService.Roya);
        addressT.setTypeface(DataService.Roya);
        okB.setTypeface(DataService.Titr);
        blackLy = (LinearLayout) findViewById(R.id.blackLy);
        sliderLy = (ScrollView) findViewById(R.id.sliderLy);
        searchPan = (LinearLayout) findViewById(R.id.searchPan);
        list = (ListView) findViewById(R.id.list);
        pos = (ImageView) findViewById(R.id.pos);
        nameT.setText( DataService.settings.getString("name",""));

        // In origin mode with more than one car type, only the type icons whose ids appear in
        // carTypIds are shown. Otherwise the whole type slider is hidden.
        if (type<=1 && DataService.carTypIds.length > 1) {
            findViewById(R.id.Typ1I).setVisibility(View.GONE);
            findViewById(R.id.Typ2I).setVisibility(View.GONE);
            findViewById(R.id.Typ3I).setVisibility(View.GONE);
            findViewById(R.id.Typ4I).setVisibility(View.GONE);
            findViewById(R.id.Typ5I).setVisibility(View.GONE);
            findViewById(R.id.Typ6I).setVisibility(View.GONE);
            findViewById(R.id.Typ7I).setVisibility(View.GONE);
            for (int i = 0; i < DataService.carTypIds.length; i++) {
                if (DataService.carTypIds[i] == 1) {
                    findViewById(R.id.Typ1I).setVisibility(View.VISIBLE);
                } else if (DataService.carTypIds[i] == 2) {
                    findViewById(R.id.Typ2I).setVisibility(View.VISIBLE);
                } else if (DataService.carTypIds[i] == 3) {
                    findViewById(R.id.Typ3I).setVisibility(View.VISIBLE);
                } else if (DataService.carTypIds[i] == 4) {
                    findViewById(R.id.Typ4I).setVisibility(View.VISIBLE);
                } else if (DataService.carTypIds[i] == 5) {
                    findViewById(R.id.Typ5I).setVisibility(View.VISIBLE);
                } else if (DataService.carTypIds[i] == 6) {
                    findViewById(R.id.Typ6I).setVisibility(View.VISIBLE);
                } else if (DataService.carTypIds[i] == 7) {
                    findViewById(R.id.Typ7I).setVisibility(View.VISIBLE);
                }
            }
        }else{
            findViewById(R.id.typesSlider).setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.menu1T)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.menu2T)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.menu3T)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.menu6T)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.menu7T)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.menu8T)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.menu9T)).setTypeface(DataService.Roya);
        // Defaults, which the mode branches below override: the free button shows only for
        // destinations, and the car type bar only for the origin.
        freeB.setVisibility(View.GONE);
        carTypeL.setVisibility(View.GONE);
        if (type == 1) {
            titleT.setText(getResources().getString(R.string.whereare));
            carTypeL.setVisibility(View.VISIBLE);
            Toast.makeText(this, "مبدا را تعيين کنيد", Toast.LENGTH_LONG).show();
            priceT.setText("موقعيت مبداء را تعيين کنيد");
            // These map branches act only if the map is already ready. onMapReady repeats the same
            // setup otherwise.
            if(mMap!=null)
                startPosTimer();
        }else if (type == 2) {
            titleT.setText(getResources().getString(R.string.wherego));
            Toast.makeText(this, "مقصد را تعيين کنيد", Toast.LENGTH_LONG).show();
            priceT.setText("موقعيت مقصد را تعيين کنيد");
            if(mMap!=null) {
                fromMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(DataService.fromLat, DataService.fromLng)).title("مبداء")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataService.fromLat, DataService.fromLng), 14));
            }
            freeB.setVisibility(View.VISIBLE);
        }else if (type == 3) {
            titleT.setText(getResources().getString(R.string.wherego2));
            Toast.makeText(this, "مقصد دوم را تعيين کنيد", Toast.LENGTH_LONG).show();
            priceT.setText("موقعيت مقصد دوم را تعيين کنيد");
            if(mMap!=null && DataService.toLat>0) {
                toMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(DataService.toLat, DataService.toLng)).title("مقصد اول")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to)));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataService.toLat, DataService.toLng), 14));
            }else if(mMap!=null) {
                fromMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(DataService.fromLat, DataService.fromLng)).title("مبداء")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataService.fromLat, DataService.fromLng), 14));
            }
            freeB.setVisibility(View.VISIBLE);
        }else if (type == 4) {
            titleT.setText("انتخاب آدرس پيشفرض");
            Toast.makeText(this, "آدرس را تعيين کنيد", Toast.LENGTH_LONG).show();
            priceT.setText("موقعيت آدرس را تعيين کنيد");
        }

        // Hides the balance menu entry and its divider when there is no payment URL or payment is
        // direct.
        if(DataService.payURL.trim().length()==0||DataService.directpay){
            findViewById(R.id.menu1Lay).setVisibility(View.GONE);
            findViewById(R.id.liout1).setVisibility(View.GONE);
        }
    }

    /**
     * Shows Names in row_place rows, writing each string into the row's addressT view.
     */
    class AddressAdapter extends ArrayAdapter<String> {
        AddressAdapter() {
            super(Choose.this, R.layout.row_place, R.id.addressT, Names);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            ((TextView) row.findViewById(R.id.addressT)).setTypeface(DataService.Titr);
            return row;
        }
    }
}
