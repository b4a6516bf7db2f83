/*
 * Shows the passenger a service in progress. It draws a map with markers for the pickup, the
 * destination and an optional second destination, and shows the driver's details and photo.
 * Buttons let the passenger call, share a tracking link, pay or cancel. Once the map is ready,
 * LoadStatus polls the server for the driver's position and the service status, moves the driver
 * marker and draws a driving route; it stops when the server reports a price or result 10. Paying
 * starts with getBalance, which fills the pay panel and picks charge or pay mode through setPayB;
 * payStartClick then opens a payment page or posts the payment through setPay. Service data lives
 * in static DataService fields shared with the rest of the app.
 */
package com.melrevio.map30eslamshahr;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.TravelMode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ServiceActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    /**
     * True only between onResume and onPause. The background tasks check it to choose between an
     * alert dialog and a toast, and onProgressUpdate drops updates while it is false.
     */
    boolean isInside = false;
    boolean Closed = false;
    /**
     * Added once in onMapReady. to2M is created only when DataService.to2Lat is positive, so it
     * can stay null.
     */
    Marker fromM, toM,to2M;
    /**
     * Created at the first reported driver position with a positive latitude, then only moved with
     * setPosition.
     */
    Marker driverM;

    TextView titleT, nameT, carT, pelakT, ajancT, balancaL, paylabel;
    View ajancL;
    Button paydueB, payB, cancelB, callAjancB;
    LinearLayout payStartL;
    ImageView driverPic;
    EditText priceE;
    ImageView shareI;
    /**
     * Account balance from the last mudebt reply; set only when direct pay is off.
     */
    double balance = 0;
    /**
     * Amount already paid for this service. It is reset to 0 on each balance fetch and set from
     * the reply's "pay" value.
     */
    double prvPayment = 0;
    /**
     * Selects the branch in payStartClick: true tops up the account, false pays for the service.
     * Only setPayB changes it after start-up.
     */
    boolean isCharge = true;
    /**
     * Last known driver position, written in onProgressUpdate. Zero means unknown, which blocks
     * driverPosClick and the route requests in LoadStatus.
     */
    double dLat = 0, dLng = 0;
    /**
     * Service price after any discount, computed in getBalance and used for the minimum check and
     * the amount shown in pay mode.
     */
    double finalValue=0;
    /**
     * Created lazily by LoadStatus.getGeoContext and reused for every later Directions request.
     */
    GeoApiContext geoContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map loads asynchronously, so mMap stays null until onMapReady. Polling starts there,
        // which means the map exists before any progress update uses it.
        mapFragment.getMapAsync(this);
        init();
    }

    public void driverPosClick(View v)
    {
        // Both coordinates must be positive, so the camera moves only after the first position
        // update has arrived.
        if (dLat > 0 && dLng > 0)
        {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(dLat, dLng), 15));
        }

    }

    public void menu10Click(View v)
    {
        // A svrID of 0 means there is no current service, so only an information alert is shown.
        if(DataService.svrID==0)
        {
            DataService.showAlert(this,"ارسال لينک رديابی","سرويسی برای ارسال وجود ندارد","بله","",null);

        }
        else {
            DataService.showAlert(this, "ارسال", "صاحب اين شماره موبايل قادر خواهد بود مسير حرکت سرويس را مشاهده کند. مطمئن به ارسال هستيد؟", "بله", "خير", new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int bNo) {
                    // The share runs only when the dialog callback reports button 1; any other
                    // result does nothing.
                    if (bNo == 1) {
                        try {
                            // The link is senSvrLink, then "?id=" and the service id, then idS and
                            // the length of idS. For example, svrID 42 and idS "abc" give
                            // "...?id=42abc3".
                            String shareBody = "رديابی سرويس من: " + DataService.senSvrLink + "?id=" + String.valueOf(DataService.svrID) + DataService.idS + String.valueOf(DataService.idS.length());
                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject Here");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                            startActivity(Intent.createChooser(sharingIntent, "اشتراک گذاری سرويس"));
                        } catch (Exception ex) {
                            // Any failure to build or start the chooser is reported as a long
                            // toast instead of being thrown.
                            Toast.makeText(getApplicationContext(), ex.getMessage().toString(), Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Markers, the camera move and the start of polling all wait for this callback, because
        // each of them needs the map.
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setTrafficEnabled(true);
        LatLng p = new LatLng(DataService.fromLat, DataService.fromLng);
        fromM = mMap.addMarker(new MarkerOptions().position(p).title("مبداء").icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));
        LatLng p2 = new LatLng(DataService.toLat, DataService.toLng);
        toM = mMap.addMarker(new MarkerOptions().position(p2).title("مقصد").icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to)));
        // Only the latitude is tested, so a second destination with a latitude of 0 or below is
        // not drawn.
        if(DataService.to2Lat>0)
        {
            LatLng p3 = new LatLng(DataService.to2Lat, DataService.to2Lng);
            to2M = mMap.addMarker(new MarkerOptions().position(p3).title("مقصد دوم").icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to2)));
        }

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(p, 15));
        // On API 11 and later, plain execute runs tasks one after another on a single thread. This
        // endless poll therefore goes to the thread pool so that the other AsyncTasks here can
        // still run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            (new LoadStatus()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            (new LoadStatus()).execute();
        }
    }


    public void callClick(View v)
    {
        // Numbers shorter than 10 characters after trimming are rejected with a toast.
        if(DataService.driverMobile.trim().length()<10)
        {
            Toast.makeText(this,"شماره تماس راننده نامشخص است",Toast.LENGTH_LONG).show();
            return;
        }
        Intent callIntent = new Intent(Intent.ACTION_VIEW);
        // A leading 0 is added when it is missing, so "9121234567" becomes "tel:09121234567".
        // ACTION_VIEW with a tel: URI opens the dialer rather than placing the call.
        if(DataService.driverMobile.trim().charAt(0)!='0')
            callIntent.setData(Uri.parse("tel:0" + DataService.driverMobile.trim()));
        else {
            callIntent.setData(Uri.parse("tel:" + DataService.driverMobile.trim()));
        }
        startActivity(callIntent);
    }

    public void callAjancClick(View v)
    {
        // Same rules as callClick: at least 10 characters, and a leading 0 added when missing.
        if(DataService.ajancPhone.trim().length()<10)
        {
            Toast.makeText(this,"شماره تماس موسسه نامشخص است",Toast.LENGTH_LONG).show();
            return;
        }
        Intent callIntent = new Intent(Intent.ACTION_VIEW);
        if(DataService.ajancPhone.trim().charAt(0)!='0')
            callIntent.setData(Uri.parse("tel:0" + DataService.ajancPhone.trim()));
        else {
            callIntent.setData(Uri.parse("tel:" + DataService.ajancPhone.trim()));
        }
        startActivity(callIntent);
    }

    /**
     * The pay panel is not opened here. getBalance fetches the current state and shows the panel
     * only if the reply parses.
     */
    public void payClick(View v)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            (new getBalance()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            (new getBalance()).execute();
        }

    }

    public void cancelClick(View v)
    {

        // The cancel request is sent only after the dialog reports button 1.
        DataService.showAlert(this, "انصراف از سرويس", "با اينکار سرويس کنسل خواهد شد. مطمئن به انجام اين کار هستيد؟", "بله", "خير", new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int bNo) {
                if (bNo == 1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                        (new cancelTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        (new cancelTask()).execute();
                    }
                }
            }
        });
    }

    public void payStartClick(View v)
    {
        // Minimum amount: 1000 by default, 10000 for rial and 10 for the other currency. The
        // other-currency check runs last, so it wins when both flags are set.
        int m = 1000;
        if (DataService.isrial)
            m = 10000;
        if(DataService.isothercurency)
            m=10;
        if (isCharge) {

            double p = 0;

            try {

                // Empty or non-numeric input becomes 0, which the next check rejects.
                p = Double.parseDouble(priceE.getText().toString());
            } catch (Exception ex) {
                p = 0;
            }
            // In charge mode any amount below the minimum is rejected. With the default currency,
            // for example, 500 fails against 1000.
            if (p == 0 || p < m) {
                DataService.showAlert(this, "مبلغ نادرست", " حداقل مبلغ شارژ " + String.valueOf(m) + " " + DataService.moneyStr + " است", getString(R.string.ok), "", null);
                return;
            }
            // With the default currency the amount is multiplied by 10 before it is sent, so 20000
            // goes out as "200000.0". Rial and other-currency amounts are sent as entered.
            if (!DataService.isrial&&!DataService.isothercurency)
                p = p * 10;

            // payinternal opens the payment URL in PayActivity through the "url" extra; otherwise
            // an external browser opens it. t=2 marks an account charge.
            if(DataService.payinternal) {

                Bundle b= new Bundle();
                b.putString("url", DataService.payURL + "?p=" + String.valueOf(p) + "&id=" + DataService.idS + "&t=2");
                Intent in = new Intent(ServiceActivity.this, PayActivity.class);
                in.putExtras(b);
                startActivity(in);
            }
            else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.payURL + "?p=" + String.valueOf(p) + "&id=" + DataService.idS + "&t=2"));
                startActivity(browserIntent);
            }


        } else {
            double p = 0;

            try {
                p = Double.parseDouble(priceE.getText().toString());
            } catch (Exception ex) {
                p = 0;
            }
            // In pay mode an amount below the minimum is still accepted if it covers the remaining
            // due. With m=1000, finalValue 5000 and prvPayment 4500 the remaining is 500, so 600
            // passes but 0 never does.
            if (p == 0 || (p < m && p<(finalValue-prvPayment))) {
                DataService.showAlert(this, "مبلغ نادرست", "حداقل مبلغ پرداختي " + String.valueOf(m) + " " + DataService.moneyStr + " است", getString(R.string.ok), "", null);
                return;
            }
            // With direct pay the service is paid on the payment page, using t=3 plus the driver
            // and service ids, and the amount is scaled the same way as in charge mode.
            if(DataService.directpay){
                //direct pay
                if (!DataService.isrial&&!DataService.isothercurency)
                    p = p * 10;

                if(DataService.payinternal) {
                    Bundle b= new Bundle();
                    b.putString("url", DataService.payURL + "?p=" + String.valueOf(p) + "&id=" + DataService.idS + "&t=3&did="+String.valueOf(DataService.driverID)+"&svr="+String.valueOf(DataService.svrID));
                    Intent in = new Intent(ServiceActivity.this, PayActivity.class);
                    in.putExtras(b);
                    startActivity(in);
                }
                else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.payURL + "?p=" + String.valueOf(p) + "&id=" + DataService.idS + "&t=3&did="+String.valueOf(DataService.driverID)+"&svr="+String.valueOf(DataService.svrID)));
                    startActivity(browserIntent);
                }
            }
            else {
                // Without direct pay the unscaled amount is deducted on the server through setPay.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                    (new setPay(p)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    (new setPay(p)).execute();
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        isInside = true;
        // If the service has ended while this screen was away, the screen closes as soon as it
        // returns.
        if (DataService.serviceStarted == false) {
            this.finish();
        }
        // The pay panel is hidden on every resume, so after visiting a payment page the user must
        // press pay again to get fresh figures.
        payStartL.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {

        super.onPause();
        isInside = false;

    }

    @Override
    public void onStop() {
        super.onStop();
        Closed = true;
    }

    /**
     * Binds the views, applies the Roya typeface, fills in the driver text, sets the visibility of
     * the agency row, the pay button and the share icon, then starts the photo download.
     */
    private void init() {
        nameT = (TextView) findViewById(R.id.nameT);
        carT = (TextView) findViewById(R.id.carT);
        shareI=(ImageView) findViewById(R.id.shareI);
        pelakT = (TextView) findViewById(R.id.pelakT);
        titleT = (TextView) findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.payB)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.cancelB)).setTypeface(DataService.Roya);
        nameT.setTypeface(DataService.Roya);
        carT.setTypeface(DataService.Roya);
        pelakT.setTypeface(DataService.Roya);
        ajancL=findViewById(R.id.ajancL);
        ajancT=(TextView)findViewById(R.id.ajancT);
        driverPic = (ImageView) findViewById(R.id.driverPic);
        balancaL = (TextView) findViewById(R.id.balancaL);
        paylabel = (TextView) findViewById(R.id.paylabel);
        priceE = (EditText) findViewById(R.id.priceE);

        paydueB = (Button) findViewById(R.id.paydueB);
        payB = (Button) findViewById(R.id.payB);
        balancaL.setTypeface(DataService.Roya);
        paylabel.setTypeface(DataService.Roya);
        priceE.setTypeface(DataService.Roya);
        paydueB.setTypeface(DataService.Roya);
        payB.setTypeface(DataService.Roya);
        cancelB = (Button) findViewById(R.id.cancelB);
        callAjancB=(Button)findViewById(R.id.callAjancB);
        payStartL = (LinearLayout) findViewById(R.id.payStartL);
        ajancT.setTypeface(DataService.Roya);
        paydueB.setTypeface(DataService.Roya);
        payB.setTypeface(DataService.Roya);
        cancelB.setTypeface(DataService.Roya);
        callAjancB.setTypeface(DataService.Roya);
        nameT.setText("راننده: "+DataService.driverName+"    کد: "+DataService.driverCode);
        carT.setText("خودرو: "+DataService.driverCar+"  "+DataService.driverColor);
        pelakT.setText(DataService.driverPelak);
        // The agency row appears only in server-only or server-client mode when an agency name is
        // set. Its call button needs more than 9 characters, which matches the check in
        // callAjancAlick.
        if((DataService.serveronly||DataService.serverclient)&&DataService.ajancName.trim().length()>0)
        {
            ajancL.setVisibility(View.VISIBLE);

            ajancT.setVisibility(View.VISIBLE);
            ajancT.setText(DataService.ajancName.trim()+" "+DataService.ajancPhone.trim());
            if(DataService.ajancPhone.trim().length()>9)
                callAjancB.setVisibility(View.VISIBLE);
            else
                callAjancB.setVisibility(View.GONE);
        }
        else {
            ajancL.setVisibility(View.GONE);

            ajancT.setVisibility(View.GONE);
            callAjancB.setVisibility(View.GONE);
        }
        // The pay button is hidden when no payment URL is configured.
        if (DataService.payURL.trim().length() == 0)
            payB.setVisibility(View.GONE);
        else
            payB.setVisibility(View.VISIBLE);
        try {
            // Clears any previous image so that the driver photo slot stays blank until the
            // download finishes.
            driverPic.setImageResource(0);
            driverPic.setImageResource(android.R.color.transparent);
        }
        catch (Exception ex)
        {

        }
        try {
            // The share icon is shown only when a tracking link base is set.
            if (DataService.senSvrLink.length() == 0)
                shareI.setVisibility(View.GONE);
            else
                shareI.setVisibility(View.VISIBLE);
        }
        catch (Exception ex)
        {

        }
        // The photo code is the driver code, plus AjancID*1000 in server-only mode. Driver 7 at
        // agency 3, for example, loads photo 3007.
        int c= DataService.driverCode;
        if(DataService.serveronly)
            c+=(DataService.AjancID*1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            new DownloadImageTask(driverPic,c)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new DownloadImageTask(driverPic,c).execute();
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never leaves the screen during a service. It closes the pay panel if that is open,
        // otherwise it shows an alert; the key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (payStartL.getVisibility() == View.VISIBLE)
                payStartL.setVisibility(View.GONE);
            else
                DataService.showAlert(this, "در حال سرويس", "شما در حال سرويس هستيد. برای انصراف از سرويس از گزينه انصراف استفاده نماييد", "بله", "", null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Switches the pay panel between topping up and paying, and pre-fills the amount. Charge mode
     * proposes 10, 100000 or 10000 depending on the currency flags. Pay mode proposes the rounded
     * remaining due: finalValue 25000 with prvPayment 10000 gives "15000", and anything zero or
     * below gives "0".
     */
    public void setPayB(boolean chargeMode) {
        isCharge = chargeMode;
        if (isCharge) {
            paylabel.setText("موجودی کافی نيست. مبلغ مورد نظر برای شارژ حساب خود را وارد نماييد(" + DataService.moneyStr + ")");
            paydueB.setText("شارژ حساب");
            if(DataService.isothercurency)
                priceE.setText("10");
            else
            if(DataService.isrial)
            priceE.setText("100000");
            else
            priceE.setText("10000");

        } else {
            paylabel.setText("مبلغ پرداختی برای سرويس (" + DataService.moneyStr + ")");
            paydueB.setText("پرداخت");
            if(Math.round(finalValue-prvPayment)<=0)
                priceE.setText("0");
            else
                priceE.setText(String.valueOf(Math.round(finalValue-prvPayment)));
        }
    }

    /**
     * Deducts a service payment from the account balance on the server. Server-only mode posts
     * directly to the ClientIP "setpay" URL; otherwise DataService.post is used.
     */
    class setPay extends AsyncTask<String, String, String> {

        ProgressDialog progDailog;
        String p = "", s = "";
        double v = 0;

        public setPay(double value) {
            v = value;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progDailog = new ProgressDialog(ServiceActivity.this);
            progDailog.setMessage("ثبت پرداختی در سرور...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();

        }

        @Override
        protected String doInBackground(String... aurl) {
            // The amount is sent as a double string, for example "15000.0", together with the user
            // and service ids.
            p = "id=" + DataService.idS + "&v=" + String.valueOf(v)+"&svr="+String.valueOf(DataService.svrID);
            try {
                // Any exception leaves s empty, and onPostExecute treats an empty reply as a
                // server error.
                if (DataService.serveronly)
                    s = DataService.postOne(DataService.getUrl(DataService.ClientIP, "setpay"), p,0);
                else
                    s = DataService.post("setpay", p,0);
            } catch (Exception ex) {

            }

            return null;

        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            if (progDailog != null)
                progDailog.dismiss();
            // A reply of one character or less, or one containing "false", is an error.
            // "nocreadit" means the balance is too low, and any other reply counts as success and
            // hides the panel.
            if (s.length() <= 1 || s.contains("false")) {
                if (isInside)
                    DataService.showAlert(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                return;
            }
            if (s.contains("nocreadit")) {
                if (isInside)
                    DataService.showAlert(ServiceActivity.this, "موجود ناکافی", "موجودی حساب شما برای پرداخت اين مبلغ کافی نيست", getString(R.string.ok), "", null);
            } else {
                payStartL.setVisibility(View.GONE);
                if (isInside)
                    DataService.showAlert(ServiceActivity.this, "پرداخت موفق", "پرداختی شما برای اين سرويس ثبت شد", getString(R.string.ok), "", null);
                else {
                    Toast.makeText(ServiceActivity.this,"پرداختی شما برای اين سرويس ثبت شد",Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Fetches the balance, earlier payment and discount for the current service with the "mudebt"
     * request, then fills and shows the pay panel.
     */
    class getBalance extends AsyncTask<String, String, String> {

        ProgressDialog progDailog;
        String p = "", s = "";

        public getBalance() {


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progDailog = new ProgressDialog(ServiceActivity.this);
            progDailog.setMessage("بررسی وضعيت سرويس در سرور...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();

        }

        @Override
        protected String doInBackground(String... aurl) {
            p = "id=" + DataService.idS+"&svr="+String.valueOf(DataService.svrID);
            try {


                s = DataService.post("mudebt", p,0);


            } catch (Exception ex) {

            }

            return null;

        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            if (progDailog != null)
                progDailog.dismiss();
            // The panel is hidden first, so it reappears only when the whole reply has parsed.
            payStartL.setVisibility(View.GONE);
            if (s.trim().length() == 0 || !s.contains("{") || !s.contains("}")) {
                if (isInside)
                    DataService.showAlert(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                return;
            }
            try {
                // Only the text from the first "{" to the last "}" is parsed, which skips anything
                // the server wraps around the JSON.
                JSONObject r = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));

                // A res of 0, or a missing or null "b", is reported as a server error.
                if (r.getInt("res") == 0||r.isNull("b")) {
                    if (isInside)
                        DataService.showAlert(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    return;
                }
                prvPayment = 0;


                // This local s shadows the reply field and holds the label text being built.
                String s = "";
                if(!r.isNull("offvalue")) {
                    // A static discount subtracts a fixed amount, floored at 0. A percentage
                    // discount is rounded to the nearest 1000 for rial, 100 for other non-rial and
                    // 1 for the other currency. For example, 47500 with 10% off in rial gives
                    // 42750, and round(42.75)*1000 gives 43000.
                    if (r.getBoolean("offisstatic")) {
                        finalValue = DataService.finalPrice - r.getDouble("offvalue");
                        if (finalValue < 0)
                            finalValue = 0;
                    } else {
                        finalValue = DataService.finalPrice * (1 - (r.getDouble("offvalue") / 100));
                        if (finalValue < 0)
                            finalValue = 0;
                        int rod=1000;
                        if(!DataService.isrial)
                            rod=100;
                        if(DataService.isothercurency)
                            rod=1;
                        finalValue=Math.round(finalValue/rod)*rod;

                    }
                }
                else finalValue=DataService.finalPrice;

                // In direct pay the balance is not shown. Pay mode is set only when the reply
                // includes a "pay" value; otherwise the current mode is left as it is.
                if (DataService.directpay) {

                    if (!r.isNull("pay")) {
                        s += "  پرداختی : " + String.valueOf(Math.round(r.getDouble("pay")) + " " + DataService.moneyStr);
                        prvPayment = r.getDouble("pay");
                        setPayB(false);
                    }
                    s += "\nمبلغ پايه سرويس : " + String.valueOf(Math.round(DataService.finalPrice)+ " " + DataService.moneyStr);
                }
                else {
                    //not directpay
                    s = "موجودی : " + String.valueOf(Math.round(r.getDouble("b")) + " " + DataService.moneyStr);
                    if (!r.isNull("pay")) {
                        s += "  پرداختی : " + String.valueOf(Math.round(r.getDouble("pay")) + " " + DataService.moneyStr);
                        prvPayment = r.getDouble("pay");
                    }
                    s += "\nمبلغ پايه سرويس : " + String.valueOf(Math.round(DataService.finalPrice) + " " + DataService.moneyStr);
                    // The balance decides the mode: balance 20000 against finalValue 30000 and
                    // prvPayment 15000 covers the 15000 remaining, so the panel goes to pay mode;
                    // a smaller balance gives charge mode.
                    balance = r.getDouble("b");
                    if (balance >= (finalValue - prvPayment))
                        setPayB(false);
                    else
                        setPayB(true);
                }
                // The discounted price line is added only when the reply carries a discount.
                if(!r.isNull("offvalue"))
                {
                   s= s+ "\nبا اعمال تخفيف : "+String.valueOf(Math.round(finalValue) + " " + DataService.moneyStr);
                }
                balancaL.setText(s);
                // The panel is shown only after every field read above has succeeded; a parse
                // exception leaves it hidden without any message.
                payStartL.setVisibility(View.VISIBLE);
            } catch (Exception ex) {

            }

        }
    }

    /**
     * Loads a driver photo from IP1 by code, falls back to the generic profile.png when that
     * fails, and returns null if both fail.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        int c;

        public DownloadImageTask(ImageView bmImage, int code) {
            this.bmImage = bmImage;
            c = code;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = "http://" + DataService.IP1 + "/mc/pi/" + String.valueOf(c) + ".png";
            Bitmap mIcon11 = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception ex) {
                urldisplay = "http://" + DataService.IP1 + "/mc/pi/profile.png";

                try {
                    InputStream in = new java.net.URL(urldisplay).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception ex2) {

                }
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            try {
                // A null result clears the ImageView.
                bmImage.setImageBitmap(result);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Polls the server for the whole service on a worker thread and passes results to the UI
     * through progress codes: "1" for position and status, "2" for the arrival estimate and "3"
     * for the route.
     */
    class LoadStatus extends AsyncTask<String, String, String> {

        /**
         * s holds the latest reply, which onProgressUpdate and onPostExecute parse again on the UI
         * thread. tm is the arrival-estimate text and is reset on each poll.
         */
        String p = "", s = "",tm = "";
        /**
         * Filled on the worker thread before progress "3" is published, and drawn by
         * onProgressUpdate.
         */
        ArrayList<LatLng> points = new ArrayList<>();
        Polyline polyline;
        DirectionsResult results;
        /**
         * Stays -1 until the first status arrives. Below 2 the route leads to the pickup; 2 or
         * more leads to the destination and hides the cancel button.
         */
        int lastStatus = -1;

        public LoadStatus() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... aurl) {
            boolean isFirst=true;
            p = "did="+DataService.driverID+"&id=" + DataService.idS+"&svr="+String.valueOf(DataService.svrID);

            while (true) {
                // The first request goes out at once, and each later one follows a 2-second pause.
                if (isFirst==false)
                    SystemClock.sleep(2000);
                try {
                     {


                        s = DataService.post("pos", p,0);

                         isFirst=false;
                        // An empty reply skips all processing for this round.
                        if (s.length() != 0) {
                            JSONObject r = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                            tm = "";
                            if(r.has("driverid"))
                            {
                                // The server can assign a different driver, so the request
                                // parameters are rebuilt and later polls use the new id.
                                DataService.driverID=r.getInt("driverid");
                                p = "did="+DataService.driverID+"&id=" + DataService.idS+"&svr="+String.valueOf(DataService.svrID);
                            }

                            // A res of 1 with a price, or a res of 10, ends the loop and leads to
                            // onPostExecute. A res of 1 without a price publishes "1", and other
                            // values fall through to the route step.
                            if (r.getInt("res")==1){

                                if (r.has("price")) {
                                    break;
                                }

                                publishProgress("1");

                            }
                            else if (r.getInt("res")==10){
                                break;

                            }
                            // Routing waits for a known driver position, which is written on the
                            // UI thread after "1", and a positive pickup latitude. The first route
                            // therefore comes one poll after the first position.
                            if (dLat > 0 && DataService.fromLat>0)
                            {
                                try {
                                    DateTime now = new DateTime();
                                    com.google.maps.model.LatLng destination;
                                    // The second destination is never used as a route target, only
                                    // toLat and toLng.
                                    if(lastStatus<2)
                                        destination= new com.google.maps.model.LatLng(DataService.fromLat, DataService.fromLng) ;
                                    else
                                        destination= new com.google.maps.model.LatLng(DataService.toLat, DataService.toLng) ;

                                    results = DirectionsApi.newRequest(getGeoContext()).mode(TravelMode.DRIVING).origin(
                                            new com.google.maps.model.LatLng(dLat, dLng)).destination(destination).departureTime(now).await();

                                    if (lastStatus<2) {
                                        // Only the first leg of the first route is used.
                                        int meters = Math.round(results.routes[0].legs[0].distance.inMeters);
                                        int seconds = Math.round(results.routes[0].legs[0].duration.inSeconds);
                                        if(meters>0&&seconds>0)
                                        {

                                            tm = "خودرو در راه است: " + DataService.GetTimeString(String.valueOf(seconds));
                                            if(Math.round(meters/10)/100>0) {

                                                if(Math.round(meters/10)/100>1)
                                                tm += "-" + String.valueOf(Math.round(meters/10)/100) + " کيلومتر";
                                            else
                                                    tm += "-" + String.valueOf(Math.round(meters)) + "متر ";

                                            }

                                            // The title is updated with tm only when both distance
                                            // and duration are positive.
                                            publishProgress("2");
                                        }

                                    }
                                    points.clear();
                                    // The first route's overview polyline is decoded and converted
                                    // to map LatLng points for drawing.
                                    List<com.google.maps.model.LatLng> decodedPath = results.routes[0].overviewPolyline.decodePath();
                                    for (int i = 0; i < decodedPath.size(); i++) {
                                        points.add(new LatLng(decodedPath.get(i).lat, decodedPath.get(i).lng));
                                    }
                                    publishProgress("3");
                                }
                                catch (Exception ex){}
                            }



                        }


                    }
                } catch (Exception ex) {

                    // After a network or parse error this extra 5-second pause comes on top of the
                    // usual 2 seconds before the next poll.
                    SystemClock.sleep(5000);
                }

            }




                // Reached only through one of the breaks above.
                return null;



        }

        /**
         * One context, built at the first request, serves every later one: at most 3 queries per
         * second and 10 s timeouts.
         */
        private GeoApiContext getGeoContext() {
            if (geoContext == null) geoContext = new GeoApiContext()
                    .setQueryRateLimit(3)
                    .setApiKey("YOUR_API_KEY")
                    .setConnectTimeout(10, TimeUnit.SECONDS)
                    .setReadTimeout(10, TimeUnit.SECONDS)
                    .setWriteTimeout(10, TimeUnit.SECONDS);
            return geoContext;
        }

        @Override
        protected void onProgressUpdate(String... item) {
            try {
                // Updates published while the screen is paused are dropped, and so are the driver
                // position and status they carry.
                if (isInside) {
                    // Each new route removes the previous polyline before a blue line of width 7
                    // is drawn.
                    if (item[0].contains("3")) {
                        if(polyline!=null)
                            polyline.remove();
                        polyline = mMap.addPolyline(new PolylineOptions().addAll(points).width(7).color(Color.BLUE));
                    } else {
                        // While ETA text is set, the title shows it and this update returns early,
                        // skipping the marker and status handling.
                        if(tm.length()>2)
                        {
                            titleT.setText(tm);
                            return;
                        }
                        if (lastStatus > 1)
                        {
                            titleT.setText("سفر خوبی داشته باشيد");
                            cancelB.setVisibility(View.GONE);

                        }

                        // The latest reply is parsed again here because only the code string
                        // reaches this method.
                        JSONObject r = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                        if (r.has("lat")) {
                            LatLng p = new LatLng(r.getDouble("lat"), r.getDouble("lng"));
                            dLat = r.getDouble("lat");
                            dLng = r.getDouble("lng");
                            // dLat and dLng are updated even when the marker is skipped for a
                            // non-positive latitude.
                            if (mMap != null && r.getDouble("lat") > 0) {
                                if (driverM == null)
                                    driverM = mMap.addMarker(new MarkerOptions().position(p).title("راننده").icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_car)));
                                else
                                    driverM.setPosition(p);
                            }
                        }
                        if (r.has("status")) {
                            lastStatus = r.getInt("status");
                            // The cancel button still being visible marks the first change to
                            // status 2 or higher, so the boarding notice is shown once.
                            if (lastStatus > 1&&cancelB.getVisibility() == View.VISIBLE) {
                                cancelB.setVisibility(View.GONE);
                                titleT.setText("سفر خوبی داشته باشيد");
                                if (isInside)
                                    DataService.showAlert(ServiceActivity.this, "سوار شدن مسافر", "سوار شدن مسافر توسط راننده اعلام شد", "بله", "", new DataService.DialogInterface() {
                                        @Override
                                        public void onDialogFinished(int bNo) {

                                        }
                                    });
                                else
                                    Toast.makeText(ServiceActivity.this, "سوار شدن مسافر توسط راننده اعلام شد", Toast.LENGTH_LONG).show();

                            }
                        }

                    }
                }
            } catch (Exception ex) {

            }
        }


        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            // The service id is recorded for starActivity before DataService.clearService runs.
            DataService.starSvrID=DataService.svrID;
            DataService.clearService();

            try {
                JSONObject r = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                // Status 5 stores the price and opens starActivity without finishing this screen.
                // Result 10 reports a finished service, and anything else reports a cancelled one;
                // both close the screen after the alert, or at once when paused.
                if (r.has("status")&&r.getInt("status")==5)
                {
                    DataService.starSvrPrice=r.getDouble("price");
                    startActivity(new Intent(ServiceActivity.this, starActivity.class));
                }
                else
                if(r.getInt("res")==10) {
                    if (isInside)
                        DataService.showAlert(ServiceActivity.this, "سرويس اتمام يافته است", "اتمام سرويس ثبت شده است!", "بله", "", new DataService.DialogInterface() {
                            @Override
                            public void onDialogFinished(int bNo) {
                                ServiceActivity.this.finish();
                            }
                        });
                    else ServiceActivity.this.finish();

                }
                else {
                    if (isInside)
                        DataService.showAlert(ServiceActivity.this, "سرويس کنسل شد", "سرويس کنسل شد", "بله", "", new DataService.DialogInterface() {
                            @Override
                            public void onDialogFinished(int bNo) {
                                ServiceActivity.this.finish();
                            }
                        });
                    else {
                        ServiceActivity.this.finish();
                    }
                }
            }
            catch (Exception ex){
                // A reply that cannot be parsed simply closes the screen.
                ServiceActivity.this.finish();
            }
        }

    }

    /**
     * Sends the passenger's cancellation. Server-only mode posts to the ClientIP "cancel" URL with
     * the extra uu value; otherwise DataService.post is used.
     */
    class cancelTask extends AsyncTask<String, String, String> {

        ProgressDialog progDailog;
        String p = "", s = "";

        public cancelTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progDailog = new ProgressDialog(ServiceActivity.this);
            progDailog.setMessage("ثبت انصراف از سرويس در سرور...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();

        }

        @Override
        protected String doInBackground(String... aurl) {
            p = "svr=" + String.valueOf(DataService.svrID) + "&id=" + DataService.idS + "&did=" + String.valueOf(DataService.driverID);

            if (DataService.serveronly)
                s = DataService.postOne(DataService.getUrl(DataService.ClientIP, "cancel"), p+"&uu="+DataService.uu,0);
            else
                s = DataService.post("cancel", p,0);

            return null;

        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            try {
                if (progDailog != null)
                    progDailog.dismiss();
                // "true" is checked first. Both "true" and "nosvr" clear the service and close the
                // screen; any other reply shows an error only while the screen is resumed, and the
                // screen stays open.
                if (s.contains("true")) {
                    DataService.clearService();
                    Toast.makeText(ServiceActivity.this, "سرويس کنسل شد", Toast.LENGTH_LONG).show();
                    ServiceActivity.this.finish();
                } else if (s.contains("nosvr")) {
                    DataService.clearService();
                    Toast.makeText(ServiceActivity.this, "سرويس اتمام يافته است", Toast.LENGTH_LONG).show();
                    ServiceActivity.this.finish();
                } else {
                    if (isInside)
                        DataService.showAlert(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);

                }
            } catch (Exception ex) {

            }

        }
    }

}
