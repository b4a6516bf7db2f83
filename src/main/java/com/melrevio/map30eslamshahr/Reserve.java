/*
 * Books a service for a later time. The user picks an hour, a minute and one of three day options,
 * confirms in a dialog, and the booking is then posted in the background together with the trip
 * data already held in DataService. Each spinner copies its selection into a TextView, and
 * sendClick reads those TextViews. clear() and the t1/t2/t3 handlers make the three radio buttons
 * act as one group. isInside tracks whether the screen is in the foreground, so ReserveTask can
 * report with a dialog or fall back to a toast. The request is sent only while DataService.svrID
 * is 0, and svrID is set back to 0 afterwards.
 */
package com.melrevio.map30eslamshahr;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Reserve extends AppCompatActivity {

    /**
     * Set to 0, 1 or 2 by sendClick from the checked radio button and sent as dt.
     */
    float dayOffset = 0;
    int svr = 0;
    /**
     * time and dt are filled in the confirm callback just before ReserveTask starts, and
     * doInBackground reads them.
     */
    String time;
    String dt;
    String des;
    EditText desE;
    TextView hour, min;
    Spinner hourSp, minSp;
    String[] hourItems, minItems;
    /**
     * True between onResume and onPause. onPostExecute uses it to choose between an alert and a
     * toast.
     */
    boolean isInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve);

        init();
        // The hours 1 to 24, so index n holds the hour n+1.
        hourItems = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, hourItems);
        hourSp.setAdapter(adapter);

        // Index 0 is "00", but the other minutes are not zero-padded.
        minItems = new String[]{"00", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, minItems);
        minSp.setAdapter(adapter2);
        hourSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Copies the choice into the hour TextView, which is what sendClick reads.
                hour.setText(hourItems[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                hour.setText("12");
            }

        });
        minSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                min.setText(minItems[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                min.setText("00");
            }

        });

        // Index 11 is "12" and index 6 is "30", so the default is 12:30 once the listeners copy
        // the choices across.
        hourSp.setSelection(11);
        minSp.setSelection(6);
        // All buttons are unchecked first, and then supr1, the day offset 0, is the default.
        clear();
        ((RadioButton) findViewById(R.id.supr1)).setChecked(true);

    }

    @Override
    public void onResume() {// After a pause OR at startup
        super.onResume();
        isInside = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    /**
     * Unchecks all three, so that each t*Click handler leaves exactly one button checked.
     */
    public void clear() {
        ((RadioButton) findViewById(R.id.supr1)).setChecked(false);
        ((RadioButton) findViewById(R.id.supr2)).setChecked(false);
        ((RadioButton) findViewById(R.id.supr3)).setChecked(false);
    }

    public void sendClick(View view) {
        des = desE.getText().toString().trim();

        // dayOffset is a float, so dt becomes "0.0", "1.0" or "2.0". If no button is checked,
        // dayOffset falls back to 0.
        if (((RadioButton) findViewById(R.id.supr1)).isChecked())
            dayOffset = 0;
        else if (((RadioButton) findViewById(R.id.supr2)).isChecked())
            dayOffset = 1;
        else if (((RadioButton) findViewById(R.id.supr3)).isChecked())
            dayOffset = 2;
        else
            dayOffset = 0;

        // The confirm button reports 1. Any other value leaves nothing sent.
        DataService.showAlert(Reserve.this, "\u0631\u0632\u0631\u0648 \u0633\u0631\u0648\u064a\u0633", "\u0633\u0631\u0648\u064a\u0633 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u0631\u0632\u0631\u0648 \u0648 \u062f\u0631 \u0633\u0627\u0639\u062a \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0627\u0631\u0633\u0627\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f. \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int no) {
                if (no == 1) {//ok
                    // Hour "12" with minute "30" gives "12:30". Minute "5" gives "12:5", because
                    // minItems stores it without padding.
                    time = hour.getText().toString() + ":" + min.getText().toString();
                    dt = String.valueOf(dayOffset);

                    // From HONEYCOMB on, the task runs on the thread pool, not on the serial
                    // default executor, so other queued AsyncTasks do not hold it up.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new ReserveTask().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        new ReserveTask().execute();
                }
            }
        });
    }

    /**
     * t1Click, t2Click and t3Click each check one day option: 0, 1 or 2 days ahead.
     */
    public void t1Click(View view) {
        clear();
        ((RadioButton) findViewById(R.id.supr1)).setChecked(true);
    }

    public void t2Click(View view) {
        clear();
        ((RadioButton) findViewById(R.id.supr2)).setChecked(true);
    }

    public void t3Click(View view) {
        clear();
        ((RadioButton) findViewById(R.id.supr3)).setChecked(true);
    }

    public void backClick(View view) {
        finish();
    }

    /**
     * Tapping the hour or minute text opens that spinner's dropdown.
     */
    public void hourClick(View view) {
        hourSp.performClick();
    }

    public void minClick(View view) {
        minSp.performClick();
    }

    /**
     * Ignores its parameters and return value. The reply passes from doInBackground to
     * onPostExecute through the response field.
     */
    class ReserveTask extends AsyncTask<String, String, String> {
        String response = "";
        int resCode = 0;

        ProgressDialog progDailog;

        public ReserveTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(Reserve.this);
            progDailog.setMessage("\u062b\u0628\u062a \u0633\u0631\u0648\u064a\u0633 \u0631\u0632\u0631\u0648 \u062f\u0631 \u0633\u0631\u0648\u0631...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progDailog.setCancelable(false);
            // An exception from show is swallowed, so the request goes ahead even if the dialog
            // cannot be shown.
            try {
                progDailog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected String doInBackground(String... aurl) {
            // The body is built only when DataService.svrID is 0. Otherwise response stays empty
            // and onPostExecute reports a server error.
            try {
                resCode = 0;
                String param = null;
                if (DataService.svrID == 0) {
                    // Free-text fields go through setInputPostParam and are URL-encoded as UTF-8,
                    // and the three addresses also go through SetPrNumbers. Coordinates, weight,
                    // car type, price and offCode are appended without encoding. reserve=true and
                    // the user id from DataService.idS are added at the end.
                    param = "fromlat=" + String.valueOf(DataService.fromLat) + "&fromlng=" + String.valueOf(DataService.fromLng)
                            + "&weight=" + DataService.weight
                            + "&value=" + URLEncoder.encode(DataService.setInputPostParam(DataService.value), "UTF-8")
                            + "&fromAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.fromAddress)), "UTF-8")
                            + "&tolat=" + String.valueOf(DataService.toLat) + "&tolng=" + String.valueOf(DataService.toLng)
                            + "&toAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.toAddress)), "UTF-8")
                            + "&to2lat=" + String.valueOf(DataService.to2Lat) + "&to2lng=" + String.valueOf(DataService.to2Lng)
                            + "&to2Address=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.to2Address)), "UTF-8")
                            + "&t=" + String.valueOf(DataService.carType)
                            + "&price=" + DataService.myFinalPrice
                            + "&offcode=" + String.valueOf(DataService.offCode)
                            + "&dt=" + dt + "&time=" + time
                            + "&des=" + URLEncoder.encode(DataService.setInputPostParam(des), "UTF-8")
                            + "&reserve=true&id=" + DataService.idS;
                    // The willBack flag is sent as 1 or 0.
                    if (DataService.willBack)
                        param += "&willback=1";
                    else
                        param += "&willback=0";

                    // A minInc of -1 sends "n". Otherwise it sends the name at minNames[minInc],
                    // and falls back to "n" if encoding fails.
                    if (DataService.minInc == -1)
                        param += "&min=n";
                    else {
                        try {
                            param += "&min=" + URLEncoder.encode(DataService.minNames[DataService.minInc], "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            param += "&min=n";
                        }
                    }
                    // DataService.post sends the body under the name "svr2", and its reply is kept
                    // for onPostExecute.
                    response = DataService.post("svr2", param, 0);
                    resCode = 0;
                    if (response.length() != 0 && response.contains("{") && !response.contains("}")) {

                    }
                }
            } catch (UnsupportedEncodingException e) {
            }
            // The result passes only through response, so this return value is never read.
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            // svrID is reset on every completion, whether the request succeeded or failed.
            DataService.svrID = 0;
            try {
                if (progDailog != null) {
                    progDailog.dismiss();
                }
                if (response.length() != 0 && response.contains("{") && response.contains("}")) {
                    // Only the text from the first "{" to the last "}" is parsed. For example,
                    // xx{"res":1}yy gives {"res":1}. Only res 1 counts as success. A JSON error
                    // lands in the catch, which shows the server error as a toast.
                    JSONObject jObj = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
                    resCode = jObj.getInt("res");
                    if (resCode == 1) {
                        String booked = "\u0633\u0631\u0648\u064a\u0633 \u0631\u0632\u0631\u0648 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u062b\u0628\u062a \u0634\u062f \u0648  \u062f\u0631 \u0645\u0648\u0639\u062f \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0627\u0631\u0633\u0627\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f";
                        // In the foreground, closing the alert sets RESULT_OK and finishes the
                        // screen.
                        if (isInside) {
                            DataService.showAlert(Reserve.this, "\u062b\u0628\u062a \u0634\u062f", booked, getString(R.string.ok), "", new DataService.DialogInterface() {
                                @Override
                                public void onDialogFinished(int no) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        } else {
                            // Away from the screen: the same message as a toast, and the screen closes as its alert would.
                            Toast.makeText(Reserve.this, booked, Toast.LENGTH_LONG).show();
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else {
                        // Any res other than 1 is reported as a server error.
                        if (isInside)
                            DataService.showAlert(Reserve.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                        else
                            Toast.makeText(Reserve.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // An empty reply, or one without both braces, is also reported as a server
                    // error.
                    if (isInside)
                        DataService.showAlert(Reserve.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    else
                        Toast.makeText(Reserve.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                // A reply that is not the expected JSON counts as a server error too.
                Toast.makeText(Reserve.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Binds hour, min, hourSp, minSp and desE and sets their typefaces. onCreate needs these views
     * before it attaches the adapters and listeners.
     */
    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.supt1)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.supt2)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.supt3)).setTypeface(DataService.Roya);
        ((Button) findViewById(R.id.endB)).setTypeface(DataService.Roya);
        desE = (EditText) findViewById(R.id.desE);
        desE.setTypeface(DataService.Roya);
        ((Button) findViewById(R.id.callB)).setTypeface(DataService.Roya);
        hour = (TextView) findViewById(R.id.hourE);
        min = (TextView) findViewById(R.id.minE);
        hour.setTypeface(DataService.Roya);
        min.setTypeface(DataService.Roya);
        hourSp = (Spinner) findViewById(R.id.hourSpinner);
        minSp = (Spinner) findViewById(R.id.minSpinner);
    }
}
