/*
 * Shares a service-tracking link as plain text through Android's send intent, after the user
 * confirms in a dialog from DataService.showAlert. The layout's buttons call sendClick, sendOClick
 * and backClick. init runs in onCreate after setContentView and binds the views that the click
 * handlers read. sendClick first checks the typed mobile number and then opens a chooser.
 * sendOClick skips that check and sends the intent without a chooser. In both, the link text is
 * built from DataService.senSvrLink, svrID and idS.
 */
package com.melrevio.map30eslamshahr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SendSvrActivity extends AppCompatActivity
{


    /**
     * True only between onResume and onPause, while the activity is in the foreground.
     */
    boolean isInside=false;

    TextView msgT;


    EditText desE;

    /**
     * Overwritten with the trimmed EditText contents on each click of either send button.
     */
    String mobile;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendsvr);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        isInside=true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside=false;
    }


    public void sendClick(View view)
    {

        mobile=desE.getText().toString().trim();

        // The text is already trimmed, so "  123456 " becomes six characters and is rejected,
        // while a seven-character number passes to the confirmation dialog.
        if(mobile.trim().length()<7) {

            // A single-button alert: the second label is empty and no callback is given, so
            // nothing further happens after it closes.
            DataService.showAlert(SendSvrActivity.this,
                    "شماره موبايل نادرست",
                    "لطفا شماره موبايلی که می خواهید سرويس شما را رديابی کند به درستی وارد کنيد",
                    "بله",
                    "",
                    null);

        }

        else
        {



            DataService.showAlert(SendSvrActivity.this,
                    "ارسال",
                    "صاحب اين شماره موبايل قادر خواهد بود مسير حرکت سرويس را مشاهده کند. مطمئن به ارسال هستيد؟",
                    "بله",
                    "خير",
                    new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int bNo) {
                            // Only button number 1 reported by the dialog leads to sharing; any
                            // other value leaves the screen unchanged.
                            if (bNo == 1) {

                                try {
                                    // The id parameter joins svrID, idS and the length of idS, so
                                    // svrID 42 with idS "abc" gives "?id=42abc3".
                                    String shareBody = "رديابی سرويس من: "+DataService.senSvrLink+"?id="+String.valueOf(DataService.svrID)+DataService.idS+String.valueOf(DataService.idS.length());
                                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject Here");
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                    // createChooser always makes the system show the app picker,
                                    // even if the user has set a default app for ACTION_SEND.
                                    startActivity(Intent.createChooser(sharingIntent, "اشتراک گذاری سرويس"));
                                }
                                catch (Exception ex)
                                {
                                    // Any exception while building or starting the intent is shown
                                    // as a long toast, so a missing share target does not crash
                                    // the activity.
                                    Toast.makeText(getApplicationContext(),ex.getMessage().toString(), Toast.LENGTH_LONG).show();
                                    ex.printStackTrace();
                                }

                            }
                        }
                    });

        }
    }

    /**
     * Unlike sendClick, this handler does not check the number's length before asking for
     * confirmation.
     */
    public void sendOClick(View view)
    {

        mobile=desE.getText().toString().trim();


        DataService.showAlert(SendSvrActivity.this,
                    "ارسال",
                    "صاحب اين شماره موبايل قادر خواهد بود مسير حرکت سرويس را مشاهده کند. مطمئن به ارسال هستيد؟",
                    "بله",
                    "خير",
                    new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int bNo) {
                            if (bNo == 1) {

                                getPackageName();
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, "رديابی سرويس من: "+DataService.senSvrLink+"?id="+String.valueOf(DataService.svrID)+DataService.idS+String.valueOf(DataService.idS.length()));
                                sendIntent.setType("text/plain");
                                // This intent is started without a chooser, so the system may send
                                // it straight to a default app.
                                startActivity(sendIntent);

                            }
                        }
                    });


    }

    public void backClick(View view)
    {
        finish();
    }

    /**
     * findViewById only works after setContentView, so this must stay after it in onCreate.
     */
    private void init(){

        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.endB)).setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.endOtherB)).setTypeface(DataService.Titr);
        msgT = (TextView) findViewById(R.id.msgT);
        desE = (EditText) findViewById(R.id.desE);
        msgT .setTypeface(DataService.Titr);

    }


}
