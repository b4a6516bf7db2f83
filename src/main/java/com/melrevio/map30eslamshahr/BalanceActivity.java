/*
 * Loads the user's balance and payment history from the server each time the screen resumes, and
 * starts a top-up payment. onResume starts LoadReport, whose background post fills its string s;
 * onPostExecute then parses s, sets balanceT and passes the "r" array to showList. showList builds
 * nList for IconicAdapter and keeps svrList for the per-row details. payClick opens the amount
 * panel, and payStartClick checks the amount and opens the payment URL inside PayActivity or in an
 * outside app.
 */
package com.melrevio.map30eslamshahr;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the balance and payment history from the "payreport" request and lets the user enter a
 * top-up amount. The amount panel (payStartL) and the normal view (payl plus msgT or list)
 * are never visible together.
 */
public class BalanceActivity extends AppCompatActivity {

    TextView msgT;
    TextView balanceT;
    public ListView list;
    LinearLayout payStartL;
    LinearLayout payl;

    TextView paylabel;

    EditText priceE;

    /**
     * Raw rows of the last report. IconicAdapter reads row i here for position i of nList, so
     * showList replaces both together.
     */
    JSONArray svrList;

    /**
     * Display strings backing the adapter, one per report row, cleared and refilled in place for
     * each report.
     */
    ArrayList<String> nList = new ArrayList<String>();

    /**
     * Records whether msgT or list was showing before the amount panel opened, so closing the
     * panel restores the same one.
     */
    boolean msgWasVisible=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);

        init();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Returning from PayActivity or the browser with the panel still open closes it and
        // restores the earlier view before the report reloads.
        if(payStartL.getVisibility()==View.VISIBLE){
            payStartL.setVisibility(View.GONE);
            if(msgWasVisible)
                msgT.setVisibility(View.VISIBLE);
            else
                list.setVisibility(View.VISIBLE);
            payl.setVisibility(View.VISIBLE);
        }
        // A new task is made on every resume because an AsyncTask instance can only be executed
        // once.
        loadReport = new LoadReport();
        // From Honeycomb on, plain execute() runs tasks one at a time; the thread pool lets this
        // one run beside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadReport.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadReport.execute();
        }
    }

    /** The report loading now; cancelled with its dialog when the screen is left, reloaded on resume. */
    LoadReport loadReport;

    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled task skips onPostExecute, so the views of a screen that is no longer shown
        // are not touched; cancel(true) also interrupts the running post.
        loadReport.cancel(true);
        loadReport.progDailog.dismiss();
    }

    public void payClick(View v){
        // Must be read before msgT is hidden on the next line.
        msgWasVisible=msgT.getVisibility()==View.VISIBLE;
        msgT.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        payl.setVisibility(View.GONE);
        payStartL.setVisibility(View.VISIBLE);

        // Prefills the default amount rounded to a whole number, e.g. payDef 20000.4 shows 20000,
        // and selects it so typing replaces it.
        priceE.setText(String.valueOf(Math.round(DataService.payDef)));
        priceE.setSelectAllOnFocus(true);
        priceE.selectAll();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Back first closes an open amount panel and restores the earlier view, as onResume does;
        // only when the panel is closed does it leave the screen.
        switch(keycode) {
            case KeyEvent.KEYCODE_BACK:
                if(payStartL.getVisibility()==View.VISIBLE){
                    payStartL.setVisibility(View.GONE);
                    if(msgWasVisible)
                        msgT.setVisibility(View.VISIBLE);
                    else
                        list.setVisibility(View.VISIBLE);
                    payl.setVisibility(View.VISIBLE);
                    return true;
                }
        }
        return super.onKeyDown(keycode, e);
    }

    public void payStartClick(View v){
        // Minimum amount: 1000 by default, 10000 when isrial, 10 when isothercurency.
        // isothercurency is checked last, so it wins if both flags are set.
        int m=1000;

        if(DataService.isrial)
            m=10000;

        if(DataService.isothercurency)
            m=10;

        // Text that does not parse as a number leaves p at 0, which the check below rejects.
        double p=0;
        try {
            p = Double.parseDouble(priceE.getText().toString());
        }catch (Exception ex){}

        // An amount under the minimum, e.g. 500 when m is 1000, shows an alert that names m and
        // moneyStr, and nothing is opened.
        if(p==0||(p<m)){
            DataService.showAlert(BalanceActivity.this, "\u0645\u0628\u0644\u063a \u0646\u0627\u062f\u0631\u0633\u062a", " \u062d\u062f\u0627\u0642\u0644 \u0645\u0628\u0644\u063a \u0634\u0627\u0631\u0698 "+String.valueOf(m) + " " + DataService.moneyStr+" \u0627\u0633\u062a", getString(R.string.ok), "", null);
            return;
        }

        // In the default currency the entered amount is sent ten times larger, e.g. 5000 becomes
        // "50000.0" in the URL. This matches showList dividing report values by 10 in the same
        // case.
        if(!DataService.isothercurency&&!DataService.isrial)
            p=p*10;

        // Both branches build the same URL from p, the user id and t=2; payinternal only decides
        // whether PayActivity gets it as the "url" extra or an outside app opens it.
        if(DataService.payinternal){
            Bundle b = new Bundle();
            b.putString("url", DataService.payURL+"?p="+String.valueOf(p)+ "&id="+DataService.idS+"&t="+2);
            Intent in = new Intent(BalanceActivity.this, PayActivity.class);
            in.putExtras(b);
            startActivity(in);
        }else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.payURL+"?p="+String.valueOf(p)+ "&id="+DataService.idS+"&t="+2));
            startActivity(browserIntent);
        }

    }

    public void backClick(View v){
        finish();
    }

    private void init() {

        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Roya);

        msgT = (TextView) findViewById(R.id.msgT);

        balanceT = (TextView) findViewById(R.id.balanceT);

        list = (ListView) findViewById(R.id.list);
        payl = (LinearLayout) findViewById(R.id.payl);
        payStartL = (LinearLayout) findViewById(R.id.payStartL);

        priceE = (EditText) findViewById(R.id.priceE);

        paylabel = (TextView) findViewById(R.id.paylabel);
        paylabel.setText("\u0645\u0628\u0644\u063a \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0631\u0627 \u0628\u0647 " + DataService.moneyStr + " \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f");

        // The amount panel starts hidden. payl is shown only when a pay URL is set and directpay
        // is off.
        payStartL.setVisibility(View.GONE);

        if(DataService.payURL.trim().length()==0||DataService.directpay)
            payl.setVisibility(View.GONE);
        else
            payl.setVisibility(View.VISIBLE);

        balanceT.setTypeface(DataService.Roya);
        paylabel.setTypeface(DataService.Roya);

        msgT.setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.payb)).setTypeface(DataService.Roya);

        ((Button) findViewById(R.id.bottonB2)).setTypeface(DataService.Roya);

        ((EditText) findViewById(R.id.priceE)).setTypeface(DataService.Roya);

        // The list stays hidden until showList receives at least one row.
        list.setVisibility(View.GONE);
    }


    /**
     * Each row's Value is rounded and suffixed with moneyStr, and in the default currency it is
     * first divided by 10, e.g. 123456 gives round(12345.6) = 12346. A row without a numeric Value
     * shows "-", so positions stay aligned with svrList. An empty array shows msgT instead of the
     * list.
     */
    public void showList(JSONArray data) {
        svrList=data;
        nList.clear();
        for(int i=0;i<svrList.length();i++){
            try {

                if(DataService.isrial||DataService.isothercurency)
                    nList.add(String.valueOf(Math.round(svrList.getJSONObject(i).getDouble("Value")))+" "+DataService.moneyStr);
                else
                    nList.add(String.valueOf(Math.round(svrList.getJSONObject(i).getDouble("Value") / 10))+" "+DataService.moneyStr);
            } catch (JSONException e) {
                nList.add("-");
            }
        }
        if (nList.size() > 0) {
            msgT.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(new IconicAdapter());
        } else {
            msgT.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    /**
     * ArrayAdapter puts the nList string into priceT. getView then fills the status, date and
     * reference views from the svrList row at the same position.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            super(BalanceActivity.this, R.layout.row_pay, R.id.priceT, nList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            // A missing field stops the filling at that point, and the remaining views keep their
            // recycled or layout text.
            try {
                JSONObject js = svrList.getJSONObject(position);
                TextView statusT = (TextView) row.findViewById(R.id.statusT);
                // Status 1 gets one fixed label and any other value gets another.
                if(js.getInt("Status")==1)
                    statusT.setText("\u0648\u0636\u0639\u064a\u062a : \u067e\u0631\u062f\u0627\u062e\u062a \u0634\u062f\u0647");
                else
                    statusT.setText("\u0648\u0636\u0639\u064a\u062a : \u0646\u0627\u0645\u0648\u0641\u0642");
                statusT.setTypeface(DataService.Roya);

                TextView dateT = (TextView) row.findViewById(R.id.dateT);
                dateT.setText(js.getString("Date")+" "+js.getString("Time"));
                dateT.setTypeface(DataService.Roya);

                TextView refT = (TextView) row.findViewById(R.id.refT);
                // With no ref, the label again depends on whether Status is 1; otherwise the ref
                // string itself is shown.
                if(js.isNull("ref")){
                    if(js.getInt("Status")==1)
                        refT.setText("\u067e\u0631\u062f\u0627\u062e\u062a \u0646\u0642\u062f\u06cc");
                    else
                        refT.setText("\u0646\u0627\u0645\u0648\u0641\u0642");
                }else
                    refT.setText(js.getString("ref"));
                refT.setTypeface(DataService.Roya);

                TextView priceT = (TextView) row.findViewById(R.id.priceT);
                priceT.setTypeface(DataService.Roya);

            } catch (JSONException e) {
            }
            return (row);
        }
    }


    /**
     * s is written in doInBackground and read in onPostExecute, and it is the only hand-off
     * between the two threads.
     */
    class LoadReport extends AsyncTask<String, String, String> {
        String s = "";
        ProgressDialog progDailog;

        public LoadReport() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(BalanceActivity.this);
            progDailog.setMessage("\u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc \u0627\u0632 \u0633\u0631\u0648\u0631...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back can dismiss the dialog without cancelling the request; onPause cancels both.
            progDailog.setCancelable(true);
            progDailog.show();

        }

        @Override
        protected String doInBackground(String... aurl) {
            String p="id="+ DataService.idS;
            s= DataService.post("payreport", p, 0);

            return null;

        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);

            if (progDailog != null)
                progDailog.dismiss();

            // A reply shorter than 5 characters, or one missing either brace, is treated as a
            // server error and nothing is parsed.
            if(s.length()<5||!s.contains("{")||!s.contains("}")){
                DataService.showAlert(BalanceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                return;
            }
            try {
                // Only the text from the first { to the last } is parsed, so anything before or
                // after the JSON object is ignored.
                JSONObject r=new JSONObject(s.substring(s.indexOf("{"),s.lastIndexOf("}")+1));
                balanceT.setText("\u0645\u0648\u062c\u0648\u062f\u06cc \u0634\u0645\u0627 : "+r.getString("b"));

                // res -1 and res 0 show different alerts, and only res 1 refills the list; any
                // other value leaves the earlier list and message as they were.
                if(r.getInt("res")==-1)
                    DataService.showAlert(BalanceActivity.this, "\u0628\u062f\u0648\u0646 \u067e\u0631\u062f\u0627\u062e\u062a\u06cc", "\u0645\u0648\u0631\u062f\u06cc \u0628\u0631\u0627\u06cc \u0646\u0645\u0627\u064a\u0634 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", getString(R.string.ok), "", null);
                else if(r.getInt("res")==0)
                    DataService.showAlert(BalanceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                if(r.getInt("res")==1){
                    showList(r.getJSONArray("r"));
                }


            } catch (Exception e) {
                // Malformed JSON or a missing b, res or r field ends up here with the generic
                // server-error alert, though balanceT may already have been updated.
                DataService.showAlert(BalanceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
            }

        }
    }

}
