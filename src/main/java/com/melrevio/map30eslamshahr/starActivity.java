/*
 * Collects a star rating and an optional comment for a finished service and posts them to the
 * server. Sending asks for confirmation first. On a yes, upStar shows a spinner, posts the user
 * id, rating, DataService.ServerSvrID and the encoded comment under "star", then either reports a
 * failure or closes the screen. isInside, kept by onResume and onPause, decides whether a failure
 * appears as a dialog or a toast.
 */
package com.melrevio.map30eslamshahr;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import static com.melrevio.map30eslamshahr.DataService.Roya;

public class starActivity extends AppCompatActivity {
    RatingBar ratingBar;
    TextView msgT;
    /**
     * Holds the latest rating from the bar. It stays 0 if the user never touches the bar, and that
     * 0 is what gets sent.
     */
    float star = 0;
    String des ;   //using for des text.
    EditText desE;     // get from input text - des
    boolean isInside = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star);
        init();
        // The price from DataService.starSvrPrice is rounded, e.g. 18750.4 shows as 18750,
        // followed by DataService.moneyStr.
        msgT.setText("اميدواريم سفر خوبی را با ما تجربه کرده باشيد\n"        //message
                + "اتمام سرويس با مبلغ : " + String.valueOf(Math.round(DataService.starSvrPrice)) + " " +DataService.moneyStr
                + "\nبا ثبت امتيار ما را در بهبود خدمات ياری نماييد");
    }
    @Override
    public void onResume() {
        super.onResume();
        isInside =true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside =false;
    }

    public void sendClick(View v) {
        // The comment is read here, before confirmation, and upStar later reads this des field.
        des = desE.getText().toString().trim();
        DataService.showAlert(this, "ثبت نظر", "امتياز " + String.valueOf(star) + " از 5 برای اين راننده ثبت شود؟", "بله", "خير",
                new DataService.DialogInterface() {
                    //Yes function
                    public void onDialogFinished(int status) {
                        // Only status 1 starts the upload; any other status sends nothing.
                        if (status==1) {
                            // From Honeycomb on, execute runs tasks one at a time on a single
                            // thread, so the thread pool is requested explicitly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new upStar().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // run on the thread pool
                            } else {
                                new upStar().execute();
                            }
                        }
                    }
                });
    }
    //////////////////////////////////////////////
    ///////ّتابع کلیک دکمه بازگشت
    public void endClick(View v) {
        finish();
    }

    //////////////////////////////////////////////
    ///////ّتابع کلیک دکمه بازگشت
    public void backClick(View v) {
        finish();
    }
    ////////////////
    // add font to controls labels among ...
    ///////////////
    private void init() {
        // set font to label
        TextView temp = (TextView) findViewById(R.id.titleT);
        temp.setTypeface(Roya);
        temp = (TextView) findViewById(R.id.endB);
        temp.setTypeface(Roya);
        temp = (TextView) findViewById(R.id.endCuB);
        temp.setTypeface(Roya);

        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(
                new RatingBar.OnRatingBarChangeListener() {
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        star = ratingBar.getRating();
                    }
                }
        );

        ////////////
        // connect controls to vars
        msgT = (TextView) findViewById(R.id.msgT);
        desE = (EditText) findViewById(R.id.desE);
        desE.setTypeface(Roya);
        msgT.setTypeface(Roya);
    }

    //*****************
    /////  send the rating and comment to the server in background
    class upStar extends AsyncTask<String, String, String> {
        ProgressDialog progDailog;
        String s = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(starActivity.this);
            progDailog.setMessage("ثبت امتياز در سرور...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                // star goes out as a float string such as 4.5. des passes through
                // DataService.setInputPostParam and then UTF-8 URL encoding, so spaces and
                // non-ASCII text fit in the form body.
                String p = "id=" + DataService.idS + "&star=" + String.valueOf(star) + "&svr=" + String.valueOf(DataService.ServerSvrID) +
                        "&des=" + URLEncoder.encode(DataService.setInputPostParam(des),"UTF-8");
                // Any exception leaves s as the empty string, which onPostExecute treats as a
                // failure.
                s = DataService.post("star", p,0);
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            if (progDailog != null) progDailog.dismiss();
            try {
                // A reply shorter than 3 characters or one containing false counts as a failure,
                // e.g. an empty reply; anything else counts as success.
                if (s.length() < 3 || s.contains("false")) {
                    // The dialog is used only while this screen is in the foreground; otherwise a
                    // toast is shown, since the task can finish after the user has left.
                    if (isInside)
                        DataService.showAlert(starActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                                getString(R.string.ok),"", null);
                    else
                        Toast.makeText(starActivity.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(starActivity.this, "امتياز و نظر شما در سرور ثبت شد و توسط مديران بررسی خواهد شد", Toast.LENGTH_LONG).show();
                    // The screen closes only on success, so after a failure the user can send
                    // again.
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
