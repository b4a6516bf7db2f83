/*
 * Drives a cab booking flow: login, choosing origin and destination on other screens, showing the
 * trip summary, pricing the fare, and then requesting a driver or making a reservation. All trip
 * state lives in static DataService fields, which the other screens fill in; onResume reads them
 * on every return and decides which screen comes next. A fare comes from one of three sources: a
 * static point-to-point price table, a straight-line distance, or a directions web request run in
 * PosTask while a timer shows a placeholder. Each of these ends in showPrice or showPriceInUI,
 * which writes DataService.finalPrice, and the reserve and send buttons read that value.
 */
package com.melrevio.map30eslamshahr;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CabStart extends AppCompatActivity {

    /**
     * Non-null only while the placeholder fare is cycling for a pending route request; priceClick
     * ignores taps while it is set.
     */
    Timer timer;
    TextView fromT,toT,dollerT,titleT,moreMotorT;
    Button dest2B,willBackB,minB;
    LinearLayout filtterL,filtterMotorL;
    ImageView mapI;
    EditText adrE,weightE,valueE,offE;
    /**
     * itIsFirstTime makes the next showSvr reset the filter panels; goSelectPos sets it again for
     * origin and destination picks.
     */
    boolean isInside = false,itIsFirstTime=true;
    /**
     * Counts resumes that find no origin chosen; the third such resume closes the app (see
     * onResume).
     */
    int closeapp=0;

    /**
     * Created with the activity on the UI thread, so runnables posted from the Timer thread run
     * there and may touch views.
     */
    final Handler myHandler = new Handler();
    /**
     * Ticks since startTimer; myRunnable uses it to stop after a fixed number of ticks.
     */
    int cnt=0;
    final Runnable myRunnable = new Runnable(){
        public void run(){ // shows a changing placeholder fare until the route price arrives or 50 ticks pass
            // nextInt(10)+1 gives 1..10, so the placeholder runs from 10000 to 100000.
            int rndrate = new Random().nextInt(10)+1;
            dollerT.setText("کرايه: " + String.valueOf(rndrate * 10000) );
            cnt++;
            // First true on the 51st tick; at 200 ms per tick starting at 0 that is about 10
            // seconds. If the route answer never came, finalPrice is still the 0 that
            // calcShowPrice set, so the no-connection text is shown, and a tap retries through
            // priceClick because timer is now null.
            if (cnt > 50)
            {
                stopTimer();
                if (DataService.finalPrice >0)
                    dollerT.setText("کرايه: "+String.valueOf(Math.round(DataService.finalPrice))+" "+DataService.moneyStr);
                else
                    dollerT.setText("کرايه: عدم اتصال - لمس کنيد");

            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cab_start);
        DataService.CheckSettings(this);

        DataService.supportCall = getResources().getString(R.string.supportphone);
        // The shortcut is added only while the stored "shAdded" setting is false.
        if (!DataService.settings.getBoolean("shAdded",false))
            DataService.addShortcut(getApplicationContext());

        new MyLocation().getLocation(this);

        init();
        // Login opens as request 1; its result is checked in onActivityResult, and the onResume
        // that follows chooses the next step.
        startActivityForResult(new Intent(this, LoginActivity.class), 1);

    }

    @Override
    public void onPause()
    {
        super.onPause();
        isInside = false;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        isInside = true;
        // The discount code field is emptied on every return to this screen.
        offE.setText("");
        if (DataService.closeApp)
            DataService.closeTheApp(this);
        else {
            if (DataService.loggedIn) {
                // No origin yet: the first such resume increments closeapp silently, the second
                // shows a toast and increments again, and the third calls closeTheApp. Each of
                // them also runs goSelectPos(1) to open origin selection.
                if (DataService.fromLat == 0) {
                    if (closeapp == 2) DataService.closeTheApp(this);
                    else if (closeapp == 1) {
                        Toast.makeText(this, "برای خروج دوباره برگشت را بزنيد", Toast.LENGTH_SHORT).show();
                        closeapp++;
                    } else closeapp++;
                    goSelectPos(1);
                } else {
                    // Once an origin exists the counter is set to 1, so a later return without an
                    // origin skips the silent step and goes straight to the toast.
                    closeapp = 1;
                    // A destination counts as chosen when toLat is nonzero or toAddress trims to
                    // exactly "-"; otherwise destination selection opens.
                    if (!(DataService.toLat != 0 || (DataService.toAddress.trim().length() <= 1 && DataService.toAddress.trim().contains("-")==true)))
                    {
                        goSelectPos(2);
                    }
                    else {
                        // A running service comes first, then a pending driver search (svrID set,
                        // request 2), and only then the trip summary.
                        if (DataService.serviceStarted)
                            startActivity(new Intent(this, ServiceActivity.class));
                        else if (DataService.svrID > 0)
                            startActivityForResult(new Intent(this, SearchCar.class), 2);
                        else showSvr();
                    }
                }
            }
        }
    }



    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data)
    {
        // A result code of 1 from any request below 24 (login 1, driver search 2) closes the app
        // if the user is no longer logged in.
        if (requestCode < 24 && resultCode == 1) {
            if (!DataService.loggedIn)
                DataService.closeTheApp(this);
        }
        // A successful reservation clears the whole trip; onResume, which follows, then opens
        // origin selection again, counting returns without an origin afresh as at the start.
        if (requestCode == 24 && resultCode == RESULT_OK)
        {
            closeapp = 0;
            DataService.fromLat = 0;
            DataService.fromLng = 0;
            DataService.toLat = 0;
            DataService.toLng = 0;
            DataService.to2Lat = 0;
            DataService.to2Lng = 0;
            DataService.svrID = 0;
            DataService.toAddress = "";
            DataService.fromAddress = "";
            DataService.to2Address = "";
            DataService.serviceStarted = false;
            DataService.driverID = 0;
            DataService.minInc = -1;
            DataService.willBack = false;
        }
    }



    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Back closes an open filter panel first and only asks to restart when no panel is
        // showing; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (filtterL.getVisibility() == View.VISIBLE) filtterL.setVisibility(View.GONE);
            else if (filtterMotorL.getVisibility() == View.VISIBLE) filtterMotorL.setVisibility(View.GONE);
            else goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }


    /**
     * Type 1 opens origin selection, type 2 destination selection and type 3 second-destination
     * selection, and the type is passed to Choose under "type". Only types 1 and 2 make the next
     * showSvr reset the panels.
     */
    protected void goSelectPos(final int type) {

        if (type < 3) itIsFirstTime = true;
        Bundle b = new Bundle();
        b.putInt("type", type);
        Intent in = new Intent(this, Choose.class);
        in.putExtras(b);
        startActivity(in);

    }

    public void backClick(final View view)
    {
        goBack();
    }

    protected void goBack()
    {
        // Button 1 confirms. Destination, second destination, service and extras are cleared but
        // the origin is kept, so only the destination is picked again.
        DataService.showAlert(this, "شروع مجدد", "با اينکار مقصد تعيين شده ، حذف شده و از ابتدا بايد انتخاب شود. مطمئن به برگشت هستيد؟", "بله", "انصراف", new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(final int bNo) {
                if (bNo == 1) {
                    DataService.toLat = 0;
                    DataService.toLng = 0;
                    DataService.to2Lat = 0;
                    DataService.to2Lng = 0;
                    DataService.svrID = 0;
                    DataService.toAddress = "";
                    DataService.to2Address = "";
                    DataService.serviceStarted = false;
                    DataService.driverID = 0;
                    DataService.minInc = -1;
                    DataService.willBack = false;
                    goSelectPos(2);
                }
            }
        });
    }

    /**
     * Any earlier price is cleared first, so branches that show only a label leave finalPrice at
     * 0; -1 is reserved for out of zone.
     */
    protected void calcShowPrice()
    {
        DataService.finalPrice = 0;
        // A point outside the zone the login answer set marks the trip out of area (-1).
        if (outOfZone(DataService.fromLat, DataService.fromLng) || outOfZone(DataService.toLat, DataService.toLng) || outOfZone(DataService.to2Lat, DataService.to2Lng))
        {
            DataService.finalPrice = -1;
            dollerT.setText("کرايه: خارج از محدوده");
            return;
        }

        // A price is computed only when a destination is set and to2Address does not trim to
        // exactly "-"; otherwise a fixed label is shown.
        if (!(DataService.toLat != 0 && (DataService.to2Address.trim().length() != 1 || DataService.to2Address.trim().contains("-")==false)))
        {
            dollerT.setText("کرايه: در اختيار");
            return;
        }
        boolean calced = false;
        // Static pricing needs both trip ends, and a second destination if there is one, to lie
        // near table points; any miss falls through to the other methods.
        if (DataService.isStaticPoints) {
            int i = findNear(DataService.fromLat, DataService.fromLng);
            if (i > 0) {
                Location fromLoc = new Location("gps");
                fromLoc.setLatitude(DataService.fromLat);
                fromLoc.setLongitude(DataService.fromLng);
                Location toloc = new Location("gps");
                toloc.setLatitude(DataService.toLat);
                toloc.setLongitude(DataService.toLng);
                // If origin and destination are under 1 m apart, the origin's point is reused
                // instead of running a second lookup.
                int j = (fromLoc.distanceTo(toloc) < 1) ? i : findNear(DataService.toLat, DataService.toLng);
                if (j > 0) {
                    // k stays -1 when there is no second destination; 0 means the second
                    // destination is near no point, which abandons static pricing.
                    int k = -1;
                    if (DataService.to2Lat != 0) {
                        k = findNear(DataService.to2Lat, DataService.to2Lng);
                    }
                    if (k != 0) {
                        double p = getStaticPrice(i, j);
                        // A price of 0 means the pair is not in the table, so calced stays false
                        // and a computed price is used instead.
                        if (p > 0) {
                            // With a second destination, the price of the second leg (j to k) is
                            // added to the first.
                            if (k > 0) p += getStaticPrice(j, k);
                            showPriceInUI(p, -1);
                            calced = true;
                        }
                    }
                }
            }
        }
        if (!calced) {
            // Straight-line pricing takes distances in metres from Location.distanceTo, summed
            // over both legs when a second destination exists.
            if (DataService.directCalc) {
                Location fromLoc = new Location("gps");
                fromLoc.setLatitude(DataService.fromLat);
                fromLoc.setLongitude(DataService.fromLng);
                Location toloc = new Location("gps");
                toloc.setLatitude(DataService.toLat);
                toloc.setLongitude(DataService.toLng);
                double km = fromLoc.distanceTo(toloc);
                if (DataService.to2Lat != 0) {
                    Location to2loc = new Location("gps");
                    to2loc.setLatitude(DataService.to2Lat);
                    to2loc.setLongitude(DataService.to2Lng);
                    km += toloc.distanceTo(to2loc);
                }
                // Time is estimated in seconds at 0.8 minutes per km (75 km/h); for example, 5 km
                // gives 5 × 4/5 × 60 = 240 s.
                showPrice(km / 1000.0, km / 1000.0 * 4.0 / 5.0 * 60.0);
            } else {
                // The placeholder runs until PosTask finishes. On Honeycomb and later the task
                // uses the thread pool, so it does not wait behind other AsyncTasks on the default
                // serial executor.
                startTimer();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new PosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new PosTask().execute();
            }
        }
    }

    // A set point (lat not 0) outside zonelat1..zonelat2 or zonelng1..zonelng2.
    boolean outOfZone(double lat, double lng)
    {
        // The product is positive only when the value lies on the same side of both bounds, so the
        // order of the bounds does not matter. For example, with bounds 35.4 and 35.7, lat 35.8
        // gives 0.4 × 0.1 > 0 (outside) and lat 35.5 gives 0.1 × −0.2 < 0 (inside).
        return lat != 0 && ((lat - DataService.zonelat1) * (lat - DataService.zonelat2) > 0 || (lng - DataService.zonelng1) * (lng - DataService.zonelng2) > 0);
    }

    public void priceClick(final View view)
    {
        // While a route request is pending the timer is set, and the tap is ignored to avoid a
        // second request.
        if (timer==null)
            calcShowPrice();
    }

    protected void showSvr()
    {
        calcShowPrice();
        fromT.setText("مبداء: " + DataService.fromAddress);
        if (DataService.toAddress.isEmpty()) toT.setText("مقصد: در اختيار");
        else toT.setText("مقصد: " + DataService.toAddress);

        // Setting adrE fires its TextWatcher, which writes the same text back to fromAddress.
        adrE.setText(DataService.fromAddress);
        weightE.setText(DataService.weight);
        valueE.setText(DataService.value);

        if (DataService.to2Lat == 0) dest2B.setText("مقصد دوم : تعيين نشده");
        else dest2B.setText("مقصد دوم : انتخاب شده");

        if (DataService.willBack) willBackB.setText("رفت و برگشت");
        else willBackB.setText("بدون برگشت");

        // minInc indexes minNames, and -1 means no stop.
        if (DataService.minInc == -1) minB.setText("بدون توقف");
        else minB.setText(DataService.minNames[DataService.minInc] + " دقيقه توقف");

        if(DataService.svrBm!=null) mapI.setImageBitmap(DataService.svrBm);
        // Only the first summary after an origin or destination pick resets the panels; car types
        // 3 and 7 open the goods panel automatically.
        if (itIsFirstTime)
        {
            itIsFirstTime = false;
            if (DataService.carType == 3 || DataService.carType==7)
            {
                filtterMotorL.setVisibility(View.VISIBLE);
                filtterL.setVisibility(View.GONE);
            }
            else
            {
                filtterMotorL.setVisibility(View.GONE);
                filtterL.setVisibility(View.GONE);
            }
        }

        // Types 4 and 5 also get the details link, with a different label; every other type hides
        // both the link and the goods panel.
        if (DataService.carType == 3 || DataService.carType == 4 || DataService.carType == 5 || DataService.carType==7)
        {
            moreMotorT.setVisibility(View.VISIBLE);
            if (DataService.carType == 3 || DataService.carType==7) moreMotorT.setText("مشخصات کالا");
            else moreMotorT.setText("مشخصات بار");
        }
        else{
            filtterMotorL.setVisibility(View.GONE);
            moreMotorT.setVisibility(View.GONE);
        }
    }

    public void reserveClick(final View view)
    {
        // -1 is the out-of-zone mark set by calcShowPrice.
        if (DataService.finalPrice == -1.0)
        {
            DataService.showAlert(this, "خارج از محدوده", "متاسفانه در محدوده انتخاب شده امکان سرويس دهی وجود ندارد", "بله", "", null);
        }
        else {
            // The price is passed as String.valueOf of a double, for example "90000.0"; it is
            // "0.0" when no price was computed.
            DataService.myFinalPrice = String.valueOf(DataService.finalPrice);
            // Request 24 with RESULT_OK resets the whole trip in onActivityResult.
            startActivityForResult(new Intent(this, Reserve.class), 24);
        }
    }

    public void okClick(final View view)
    {
        if (DataService.finalPrice == -1.0)
        {
            DataService.showAlert(this, "خارج از محدوده", "متاسفانه در محدوده انتخاب شده امکان سرويس دهی وجود ندارد", "بله", "", null);
        }
        else {
            DataService.myFinalPrice = String.valueOf(DataService.finalPrice);
            DataService.showAlert(this, "ارسال به راننده", "نزديکترين راننده برای سرويس دهی شما اعزام می شود. انجام شود؟", "بله", "خير", new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(final int bNo) {
                    if (bNo == 1) {
                        try {
                            // Empty or blank text gives 0. parseInt runs on the untrimmed text, so
                            // " 12", non-numeric text or an int overflow throws and also gives 0.
                            if (offE.getText().toString().trim().length()<1 || offE.getText().toString().length()==0) DataService.offCode = 0;
                            else
                                DataService.offCode = Integer.parseInt(offE.getText().toString());
                        }
                        catch (Exception ex)
                        {
                            DataService.offCode = 0;
                        }
                        // Opens the driver search as request 2, the same request onResume uses
                        // when svrID is set.
                        startActivityForResult(new Intent(CabStart.this, SearchCar.class), 2);
                    }
                }
            });
        }
    }

    public void dest2Click(final View view)
    {
        if (DataService.to2Lat == 0) goSelectPos(3);
        else {
            DataService.showAlert(this, "حذف مقصد دوم", "مقصد دوم حذف شود؟", "بله", "خير", new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(final int bNo) {
                    if (bNo == 1) {
                        DataService.to2Lat = 0;
                        DataService.to2Lng = 0;
                        DataService.to2Address = "";
                        dest2B.setText("مقصد دوم : تعيين نشده");
                        // Repricing runs after the second destination is cleared, so the fare
                        // drops the second leg.
                        calcShowPrice();
                    }
                }
            });
        }
    }

    public void willBackClick(final View view)
    {
        DataService.willBack = !DataService.willBack;
        if (DataService.willBack) willBackB.setText("رفت و برگشت");
        else willBackB.setText("بدون برگشت");
        // Repricing applies or removes the round-trip increase in showPriceInUI.
        calcShowPrice();
    }

    public void minClick(final View view)
    {
        PopupMenu popup = new PopupMenu(this, minB);
        popup.getMenuInflater().inflate(R.menu.min_menu, popup.getMenu());
        // Item 0 keeps its menu title; item i takes minNames[i-1], and items beyond the array keep
        // their menu titles.
        for (int i = 1; i < popup.getMenu().size(); i++)
            if (DataService.minNames.length >= i)
                popup.getMenu().getItem(i).setTitle(DataService.minNames[i - 1] + " دقيقه");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // The index selects both the name in minNames and the surcharge in minPrices.
                DataService.minInc = getMinIndex(item.getItemId());
                if (item.getItemId() == R.id.noStop) minB.setText(item.getTitle());
                else minB.setText(item.getTitle() + " توقف");
                calcShowPrice();
                // Returning false leaves the click unconsumed by this listener.
                return false;
            }
        });
        popup.show();
    }

    public void moreClick(final View view)
    {
        // The two filter panels never show together; opening one hides the other.
        if (filtterL.getVisibility()==View.VISIBLE) filtterL.setVisibility(View.GONE);
        else {
            filtterMotorL.setVisibility(View.GONE);
            filtterL.setVisibility(View.VISIBLE);
            filtterL.bringToFront();
        }
    }
    public void moreMotorClick(final View view)
    {
        if (filtterMotorL.getVisibility()==View.VISIBLE) filtterMotorL.setVisibility(View.GONE);
        else {
            filtterL.setVisibility(View.GONE);
            filtterMotorL.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Maps the four stop items to 0..3 in minNames and minPrices order; any other id, including no
     * stop, gives -1.
     */
    public int getMinIndex(final int id)
    {
        int ret = -1;
        switch (id) {
            case R.id.Stop10:
                ret = 0;
                break;
            case R.id.Stop20:
                ret = 1;
                break;
            case R.id.Stop40:
                ret = 2;
                break;
            case R.id.Stop60:
                ret = 3;
                break;
            default:
                ret = -1;
                break;
        }
        return ret;
    }

    /**
     * Binds the views and applies the shared typeface. The watchers copy every edit of address,
     * weight and value straight into DataService, where other screens read them.
     */
    private void init()
    {
        fromT = (TextView) findViewById(R.id.fromT);
        toT = (TextView) findViewById(R.id.toT);
        dollerT = (TextView) findViewById(R.id.dollerT);
        titleT = (TextView) findViewById(R.id.titleT);
        moreMotorT = (TextView)findViewById(R.id.moreMotorT);
        dest2B = (Button) findViewById(R.id.dest2B);
        willBackB = (Button) findViewById(R.id.willBackB);
        minB = (Button) findViewById(R.id.minB);
        filtterL = (LinearLayout) findViewById(R.id.filtterL);
        filtterMotorL = (LinearLayout) findViewById(R.id.filtterMotorL);
        mapI = (ImageView) findViewById(R.id.mapI);
        adrE = (EditText)findViewById(R.id.adrE);
        weightE = (EditText)findViewById(R.id.weightE);
        valueE = (EditText)findViewById(R.id.valueE);
        offE = (EditText)findViewById(R.id.offE);


        fromT.setTypeface(DataService.Roya);
        toT.setTypeface(DataService.Roya);
        dollerT.setTypeface(DataService.Roya);
        titleT.setTypeface(DataService.Roya);
        minB.setTypeface(DataService.Roya);
        dest2B.setTypeface(DataService.Roya);
        willBackB.setTypeface(DataService.Roya);
        offE.setTypeface(DataService.Roya);
        TextView tt = (TextView)findViewById(R.id.moreT);
        tt.setTypeface(DataService.Roya);
        tt = (Button)findViewById(R.id.okB);
        tt.setTypeface(DataService.Roya);

        adrE.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                DataService.fromAddress = s.toString();
            }
        });

        weightE.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                DataService.weight = s.toString();
            }
        });

        valueE.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                DataService.value = s.toString();
            }
        });
    }


    public void startTimer()
    {
        // A placeholder still running from an earlier calculation is stopped first.
        stopTimer();
        timer = new Timer();
        cnt = 0;
        // ticks every 200 ms
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the view update is posted to
                // the UI-thread handler instead of run here.
                UpdateGUI();

            }
        }, 0, 200);

    }

    public void stopTimer()
    {
        if (timer!=null) {
            timer.cancel();
            timer = null;
        }
        // Also drops a tick already posted before the cancel, so it cannot overwrite a price shown
        // right after.
        myHandler.removeCallbacks(myRunnable);
    }

    private void UpdateGUI() {
            myHandler.post(myRunnable);
    }

    /**
     * km is in kilometres and tm in seconds. For example, start price 50000, minimum 2 km, 10000
     * per km, 1000 per minute, km 5 and tm 600 give 50000 + 3 × 10000 + 1000 × 10 = 90000.
     */
    public void showPrice(double km, double tm)
    {
        try {
            int index = 0;
            // If the car type is not in carTypIds, the first type's rates (index 0) are used.
            for (int i = 0; i < DataService.carTypIds.length; i++) {
                if (DataService.carType == DataService.carTypIds[i]) {
                    index = i;
                    break;
                }

            }
            double kmp = DataService.carTypKmPrice[index];
            // Once the distance reaches the extra-km threshold, the extra rate applies to the
            // whole chargeable distance, not only the part above the threshold.
            if (km >= DataService.carTypExtraKM[index]) kmp = DataService.carTypExtraKMPrice[index];
            double p = 0.0;
            if (km - DataService.carTypMinKM[index] > 0)
                p = DataService.carTypStartPrice[index] + (km - DataService.carTypMinKM[index]) * kmp + (DataService.carTypMinPrice[index] * tm / 60);
            else
                p = DataService.carTypStartPrice[index] + (DataService.carTypMinPrice[index] * tm / 60);
            showPriceInUI(p,index);
        }
        catch (Exception ex)
        {
            // An index beyond one of the rate arrays throws and lands here.
            dollerT.setText("کرايه: غيرقابل محاسبه");
        }
    }

    /**
     * index -1 comes from static pricing and triggers the same car-type lookup as showPrice.
     */
    public void showPriceInUI(double p, int index)
    {
                try {
                if (index == -1)
                {
                    index = 0;
                    for (int i = 0; i < DataService.carTypIds.length; i++) {
                        if (DataService.carType == DataService.carTypIds[i]) {
                            index = i;
                            break;
                        }
                    }
                }
                // For example, carTypBackInc 50 turns 90000 into 135000. The stop surcharge is
                // added afterwards, without the increase.
                if (DataService.willBack) p = p * (1.0 + DataService.carTypBackInc[index] / 100.0);
                if (DataService.minInc > -1) p += DataService.minPrices[DataService.minInc];
                // Rounding unit: 1000 for rial, 100 otherwise, and 1 for other currencies. For
                // example, 90400 with unit 1000 gives 90000.
                int rod = 1000;
                if (!DataService.isrial) rod = 100;
                if (DataService.isothercurency) rod = 1;
                DataService.finalPrice = Math.round(p / rod) * rod;
                if (DataService.carTypNightInc[index] > 0) {
                    Calendar c = Calendar.getInstance();
                    int ct = c.get(Calendar.HOUR_OF_DAY);
                    // The window wraps past midnight. With start 22 and end 6, the hours 22, 23
                    // and 0 to 5 qualify. The night price is recomputed from p and replaces the
                    // rounded base price.
                    if (ct >= DataService.carTypNightStart[index] || ct < DataService.carTypNightEnd[index])
                        DataService.finalPrice = Math.round(p * (1.0 + DataService.carTypNightInc[index] / 100.0) / rod) * rod;
                }
                if (DataService.roundto500)
                {
                    // With unit 1000, the remainder of 10000 decides the rounding: 92000 gives
                    // 90000, 93000 gives 95000 and 98000 gives 100000.
                    int mod = (int)Math.round(DataService.finalPrice%(rod*10));
                    if (mod<=(rod*2)) mod=0;
                    else if (mod>=(rod*8)) mod=rod*10;
                    else mod=rod*5;
                    DataService.finalPrice = (Math.round(Math.floor(DataService.finalPrice/(rod*10)))*(rod*10)+mod);
                }
                // With lyoff above 0, finalPrice is treated as the discounted price. The first
                // line shows it raised by lyoff percent (10 turns 90000 into 99000), and the
                // second line shows the discounted amount.
                if (DataService.lyoff<=0) {
                    dollerT.setText("کرايه: " + String.valueOf(Math.round(DataService.finalPrice)) + " " + DataService.moneyStr);
                }
                else {
                    dollerT.setText("کرايه: " + String.valueOf(Math.round(Math.round(DataService.finalPrice * (1.0 + DataService.lyoff / 100.0) / rod) * rod)) + " " + DataService.moneyStr+"\n"+String.valueOf(Math.round(DataService.lyoff)) + " درصد تخفيف: " + String.valueOf(Math.round(DataService.finalPrice)) + " " + DataService.moneyStr);
                }

            }
            catch (Exception ex)
                        {
                            dollerT.setText("کرايه: غيرقابل محاسبه");
                        }
    }

    public int findNear(double lat, double lng)
    {
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        // Only points closer than 8000 m count; each closer hit lowers the limit, so the nearest
        // point wins and ties keep the earlier one.
        double n = 8000.0;
        int index=0;
        // the point id is stored in the speed field of each location
        for (int i = 0; i < DataService.ourpointLocs.size(); i++) {
            if (loc.distanceTo(DataService.ourpointLocs.get(i)) < n) {
                index =  Math.round(DataService.ourpointLocs.get(i).getSpeed());
                n = loc.distanceTo(DataService.ourpointLocs.get(i));
            }

        }
        // 0 when no point lies within 8 km; callers treat 0 as no match.
        return index;
    }

    public double getStaticPrice(int sIndex,int eIndex)
    {
        double d=0.0;
        // The ends are swapped so the smaller id comes first, which lets one table entry serve
        // both directions.
        if (sIndex > eIndex)
        {
            int i = sIndex;
            sIndex = eIndex;
            eIndex =i;
        }
        // prices holds one string per car type, at index carType-1.
        if (DataService.carType <= DataService.prices.size())
        {
            String s = DataService.prices.get(DataService.carType-1);
            // Entries look like "[1-2]15000[1-3]20000". For (1,3) the match is at 10, the ']' is
            // at 14, no later '[' exists so j is 20, and the value read is "20000".
            int i = s.indexOf("["+String.valueOf(sIndex)+"-"+String.valueOf(eIndex)+"]");
            if (i!=-1)
            {
                i=s.indexOf(']',i+1);
                int j=s.indexOf('[',i+1);
                if (j ==-1) j = s.length();
                try {
                    d = Double.valueOf(s.substring(i + 1, j));
                }
                catch (Exception ex)
                {
                    // Text that does not parse gives 0, which the caller treats as not in the
                    // table.
                    d=0.0;
                }
            }
        }
        return d;
    }

    class PosTask extends AsyncTask<Void, String, Void> {
        ArrayList<String> params = new ArrayList<String>();
        String s = "", s2 = "";

        public PosTask() {
            s = "";
            s2 = "";
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Directions request from origin to destination; the answer text is kept in s for
            // onPostExecute.
            s = DataService.postOne(
                    "http://" + DataService.mapsHost + "/maps/api/directions/json?origin="
                            + String.valueOf(DataService.fromLat) + ","
                            + String.valueOf(DataService.fromLng)
                            + "&destination=" + String.valueOf(DataService.toLat)
                            + "," + String.valueOf(DataService.toLng)
                            + "&sensor=false", "", 0);
            if (DataService.to2Lat!=0) {
                s2 = DataService.postOne(
                        "http://" + DataService.mapsHost + "/maps/api/directions/json?origin="
                                + String.valueOf(DataService.toLat) + ","
                                + String.valueOf(DataService.toLng)
                                + "&destination=" + String.valueOf(DataService.to2Lat)
                                + "," + String.valueOf(DataService.to2Lng)
                                + "&sensor=false", "", 0);
                // A failed second-leg request empties s, so the whole price fails rather than
                // covering only the first leg.
                if (s2.length() == 0) s = "";
            }
            return null;
        }

        protected void onProgressUpdate(String... item) {
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the UI thread and ends the placeholder before the real price or an error is
            // shown.
            stopTimer();
            if (s.length() > 1 && s.contains("{") && s.contains("}")) {
                try {
                    // Only the text from the first '{' to the last '}' is parsed, so any text
                    // around the JSON is ignored.
                    JSONObject r = new JSONObject(s.substring(s.indexOf("{"),
                            s.lastIndexOf("}") + 1));
                    int index = 0;
                    // pick the shortest of the returned routes
                    if (r.getJSONArray("routes").length() > 1) {
                        double n = 999999999.0;
                        for (int i = 0; i < r.getJSONArray("routes")
                                .length(); i++) {
                            double ln = 0.0;
                            for (int k = 0; k < r.getJSONArray("routes")
                                    .getJSONObject(i).getJSONArray("legs")
                                    .length(); k++)
                                ln += r.getJSONArray("routes")
                                        .getJSONObject(i).getJSONArray("legs")
                                        .getJSONObject(k).getJSONObject("distance")
                                        .getDouble("value");

                            if (ln < n) {
                                n = ln;
                                index = i;
                            }

                        }

                    }
                    // Distance and duration come from the first leg of the chosen route.
                    JSONObject j = r.getJSONArray("routes")
                            .getJSONObject(index).getJSONArray("legs")
                            .getJSONObject(0);
                    double km = j.getJSONObject("distance").getInt(
                            "value");
                    double tm = j.getJSONObject("duration").getInt(
                            "value");
                    if (s2.length() > 0) {
                        // The second answer is parsed whole, and its first route's first leg is
                        // added.
                        JSONObject r2 = new JSONObject(s2);
                        JSONObject j2 = r2.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
                        km += j2.getJSONObject("distance").getInt("value");
                        tm += j2.getJSONObject("duration").getInt("value");
                    }
                    // Distance goes from metres to km; tm stays in seconds, matching showPrice's
                    // tm/60.
                    km = km / 1000.0;
                    showPrice(km, tm);
                } catch (Exception e) {
                    dollerT.setText("کرايه: غيرقابل محاسبه");
                }

            } else
                dollerT.setText("کرايه: غيرقابل محاسبه");
        }
    }
}
