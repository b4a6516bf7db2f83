/*
 * Loads the user's service history from the server and lists one row per service. Tapping a row
 * opens ServiceShowActivity with that service's JSON. onCreate binds the views, shows the
 * placeholder message and image, and starts LoadReport. LoadReport posts the user's idS with a
 * progress dialog showing, then reads the reply. A reply with res 1 goes to showList, which fills
 * nList, the adapter's backing list, and keeps svrList for row details and clicks. IconicAdapter
 * takes its row count from nList and each row's fields from svrList at the same position.
 * onDestroy cancels the task and closes its dialog.
 */
package com.melrevio.map30eslamshahr;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceReportActivity extends AppCompatActivity
{

    TextView msgT;


    /**
     * Hidden until showList gets at least one service. The placeholder msgT and im show instead.
     */
    public ListView list;

    public ImageView im;

    /**
     * Indexed by the same positions as nList, so the adapter and the click listener can look up a
     * row's full JSON.
     */
    JSONArray svrList;


    /**
     * Backing list for IconicAdapter, one entry per element of svrList.
     */
    ArrayList<String> nList=new ArrayList<String>();






    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicereport);

        init();

        // The task is stored in a field so onDestroy can cancel it and dismiss its dialog.
        loadReport = new LoadReport();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                loadReport.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                loadReport.execute();
    }

    /** The report loading; cancelled with its dialog when the screen goes. */
    LoadReport loadReport;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After cancel, AsyncTask does not call onPostExecute, so no alert or list update reaches
        // a destroyed activity.
        loadReport.cancel(true);
        loadReport.progDailog.dismiss();
    }




    public void backClick(View view)
    {
        finish();
    }

    private void init(){

        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Roya);
        msgT = (TextView) findViewById(R.id.msgT);
        im = (ImageView) findViewById(R.id.imI);
        list = (ListView) findViewById(R.id.list);
        msgT .setTypeface(DataService.Roya);


        // The placeholder state stays until a non-empty report arrives.
        msgT.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        im.setVisibility(View.VISIBLE);

    }

public void showList(JSONArray data) {
    svrList=data;

    // Cleared before refilling so a second call does not add the earlier names again.
    nList.clear();

    for (int i = 0; i < svrList.length(); i++) {
        try {
            // An element without dname still gets a "-" entry, keeping nList the same length as
            // svrList.
            nList.add(svrList.getJSONObject(i).getString("dname"));
        } catch (JSONException e) {
            nList.add("-");
        }
    }
    // An empty "r" array leaves the placeholder message and image showing.
    if (nList.size() > 0) {
        msgT.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        im.setVisibility(View.GONE);
        list.setAdapter(new IconicAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Bundle b = new Bundle();
                    // The full JSON of the tapped service goes to ServiceShowActivity as the "svr"
                    // string extra. If the element can't be read as an object, nothing opens.
                    b.putString("svr", svrList.getJSONObject(position).toString());
                    Intent in = new Intent(ServiceReportActivity.this, ServiceShowActivity.class);
                    in.putExtras(b);
                    startActivity(in);
                } catch (JSONException e) {

                }

            }
        });


    } else {
        this.msgT.setVisibility(View.VISIBLE);
        this.list.setVisibility(View.GONE);
        this.im.setVisibility(View.VISIBLE);
    }

}



    /**
     * Shows each service as a row with the driver, the addresses, a status or distance label, the
     * price and the date.
     */
    class IconicAdapter extends ArrayAdapter<String>
    {
        IconicAdapter()

        {
            super(ServiceReportActivity.this,R.layout.row_svr,  R.id.nameT,nList);
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The base adapter inflates or recycles row_svr and writes the nList entry into nameT.
            // The code below then replaces that text with the driver label.
            View row=super.getView(position, convertView, parent);


            TextView nameT = (TextView) row.findViewById(R.id.nameT);
            try {
                // If this element is not an object, the catch returns the row with only the name
                // the base adapter set.
                JSONObject js = svrList.getJSONObject(position);

                if (js.isNull("Name"))
                    nameT.setText("راننده : "+"ارسال نشده");
                else
                    nameT.setText( "راننده : "+js.getString("Name"));
                nameT .setTypeface(DataService.Titr);



                TextView addressT = (TextView) row.findViewById(R.id.addressT);
                addressT .setTypeface(DataService.Roya);
                // A recycled row may come with the label hidden by a row without an address.
                addressT.setVisibility(View.VISIBLE);

                // Without an origin the whole address label is hidden, and the destination is not
                // shown either.
                if (js.isNull("FromAddress")) {
                    addressT .setVisibility(View.GONE);
                } else if(js.isNull("ToAddress"))
                {
                    addressT.setText( "        از : "+js.getString("FromAddress"));
                }
                else {
                    addressT.setText( "        از : "+js.getString("FromAddress") +"\n"+"        به : "+js.getString("ToAddress"));
                }


                TextView kmT = (TextView) row.findViewById(R.id.kmT);
                kmT .setTypeface(DataService.Roya);
                // Reset to visible because a recycled row may have had it hidden by an unknown
                // status.
                kmT.setVisibility(View.VISIBLE);

                // getInt throws if Status is missing, leaving price and date unset for this row.
                // Below 3 gives one label, and 3, 4 and 6 each get a fixed label. 5 shows distance
                // and time, and any other value hides kmT.
                if(js.getInt("Status") < 3)
                    kmT.setText("تکميل نشده");

                else if(js.getInt("Status") == 3)
                    kmT.setText("کنسل توسط راننده");


                else if(js.getInt("Status") == 4)
                    kmT.setText("کنسل توسط مسافر");

                else if(js.getInt("Status") == 6)
                    kmT.setText("کنسل توسط مرکز");
                else if(js.getInt("Status") == 5)
                {
                    // A missing KM shows as 0, so Status 5 with no KM and MinReal 12 reads as 0
                    // kilometres in 12 minutes.
                    String km="0";
                    if(!js.isNull("KM"))
                        km=js.getString("KM");
                    if(js.isNull("MinReal"))
                        kmT.setText(km+" کيلومتر ");
                    else
                        kmT.setText(km+" کيلومتر در "+js.getString("MinReal")+" دقيقه");

                }
                else
                    kmT.setVisibility(View.GONE);


                TextView priceT = (TextView) row.findViewById(R.id.priceT);

                // Prices are rounded to whole numbers, so 9999.5 shows as 10000.
                if(js.isNull("FinalPrice"))
                    priceT .setText("0");
                else
                    priceT .setText(String.valueOf(Math.round(js.getDouble("FinalPrice"))));
                priceT .setTypeface(DataService.Yekan);


                TextView dateT = (TextView) row.findViewById(R.id.dateT);
                // getString throws when Date or Time is missing. The catch then returns the row
                // with the date field left as it was.
                dateT .setText(js.getString("Date")+"  "+js.getString("Time"));
                dateT .setTypeface(DataService.Yekan);



            }
            catch (JSONException ex)
            {}

            return(row);
        }
    }

    /**
     * Runs the report request off the main thread and keeps the raw reply in s, because
     * doInBackground returns null.
     */
    class LoadReport extends AsyncTask<String, String, String> {
        ProgressDialog progDailog;
        String s = "";
        public  LoadReport() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog belongs to this task instance, and onDestroy reads it through loadReport.
            this.progDailog = new ProgressDialog(ServiceReportActivity.this);
            this.progDailog.setMessage("بارگذاری گزارش از سرور...");
            this.progDailog.setIndeterminate(false);
            this.progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Dismissing the dialog does not cancel the task (onDestroy does). The reply is still
            // handled.
            this.progDailog.setCancelable(true);
            this.progDailog.show();
        }

        protected String doInBackground(String... args) {
            String p = "id=" + DataService.idS;
            // The reply is stored in s and read in onPostExecute on the main thread.
            this.s = DataService.post("report", p, 0);
            return null;
        }

        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            if (this.progDailog != null) {
                this.progDailog.dismiss();
            }
            // Replies shorter than five characters, or with no opening or closing brace, count as
            // server errors before any parsing.
            if (this.s.length() < 5 || !this.s.contains("{") || !this.s.contains("}")) {
                DataService.showAlert(ServiceReportActivity.this, ServiceReportActivity.this.getString(R.string.serverErr), ServiceReportActivity.this.getString(R.string.serverErrFull), ServiceReportActivity.this.getString(R.string.ok), "", null);
                return;
            }
            try {
                // Only the text from the first "{" to the last "}" is parsed, so "ok{\"res\":1}\n"
                // gives {"res":1}.
                JSONObject r = new JSONObject(this.s.substring(this.s.indexOf("{"), this.s.lastIndexOf("}") + 1));
                // res -1 means no services, 0 means a server error and 1 means a list. Any other
                // value shows nothing.
                if (r.getInt("res") == -1) {
                    DataService.showAlert(ServiceReportActivity.this, "بدون سرويس", "سرويس برای نمايش وجود ندارد", ServiceReportActivity.this.getString(R.string.ok), "", null);
                } else if (r.getInt("res") == 0) {
                    DataService.showAlert(ServiceReportActivity.this, ServiceReportActivity.this.getString(R.string.serverErr), ServiceReportActivity.this.getString(R.string.serverErrFull), ServiceReportActivity.this.getString(R.string.ok), "", null);
                }
                if (r.getInt("res") == 1) {
                    ServiceReportActivity.this.showList(r.getJSONArray("r"));
                }
            } catch (Exception e) {
                // A reply without res, or with res 1 but no "r" array, ends here with the
                // server-error alert.
                DataService.showAlert(ServiceReportActivity.this, ServiceReportActivity.this.getString(R.string.serverErr), ServiceReportActivity.this.getString(R.string.serverErrFull), ServiceReportActivity.this.getString(R.string.ok), "", null);
            }
        }
    }

}
