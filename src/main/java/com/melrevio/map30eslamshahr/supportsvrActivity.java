package com.melrevio.map30eslamshahr;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import static com.melrevio.map30eslamshahr.DataService.Roya;

/**
 * Support screen. Choose.menu6Click opens it with DataService.starSvrID = 0 (general support) and
 * ServiceShowActivity.sendClick with the id of one service. It sends the typed text to "support".
 */
public class supportsvrActivity extends AppCompatActivity {
    TextView msgT;
    String des ;   //using for des text.
    EditText desE;     // get from input text - des
    /**
     * True only between onResume and onPause. After the upload it decides between an alert, which
     * needs the screen in front, and a toast.
     */
    boolean isInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supportsvr);
        init();
        if (DataService.starSvrID == 0)
            msgT.setText("پيام، پيشنهاد يا شکايت خود را برای پشتيبانی بنويسيد");
        else
            msgT.setText("پيام خود درباره سرويس کد " + String.valueOf(DataService.starSvrID)
                    + " را برای پشتيبانی بنويسيد");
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
        des = desE.getText().toString().trim();
        DataService.showAlert(this, "پشتيبانی", "پيام شما برای پشتيبانی ارسال شود؟", "بله", "خير",
                new DataService.DialogInterface() {
                    //Yes function
                    public void onDialogFinished(int status) {
                        if (status==1) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new upSupport().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // run on the thread pool
                            } else {
                                new upSupport().execute();
                            }
                        }
                    }
                });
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

        ////////////
        // connect controls to vars
        msgT = (TextView) findViewById(R.id.msgT);
        desE = (EditText) findViewById(R.id.desE);
        desE.setTypeface(Roya);
        msgT.setTypeface(Roya);
    }

    //*****************
    /////  send the message to the server in background
    class upSupport extends AsyncTask<String, String, String> {
        ProgressDialog progDailog;
        String s = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(supportsvrActivity.this);
            progDailog.setMessage("ارسال پيام به پشتيبانی...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                // svr is 0 for general support. Only the text is cleaned and URL-encoded as UTF-8.
                String p = "id=" + DataService.idS + "&svr=" + String.valueOf(DataService.starSvrID) +
                        "&des=" + URLEncoder.encode(DataService.setInputPostParam(des),"UTF-8");
                s = DataService.post("support", p,0);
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
                // A reply shorter than 3 characters or containing "false" counts as failure. The
                // screen then stays open for another try; only success closes it.
                if (s == null || s.length() < 3 || s.contains("false")) {
                    if (isInside)
                        DataService.showAlert(supportsvrActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                                getString(R.string.ok),"", null);
                    else
                        Toast.makeText(supportsvrActivity.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(supportsvrActivity.this, "با تشکر، پيام شما به پشتيبانی ارسال شد و بررسی خواهد شد", Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
