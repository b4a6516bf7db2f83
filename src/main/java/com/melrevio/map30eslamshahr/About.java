/*
 * Shows an about screen whose text views and button use the shared DataService.Roya typeface, and
 * whose button opens DataService.LowLink in an outside app. init runs once from onCreate and hides
 * that button when the link is blank.
 */
package com.melrevio.map30eslamshahr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class About extends AppCompatActivity  {

    TextView msgT;
    public ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        init();
    }


    public void backClick(View v){
        finish();
    }

    /**
     * Hands the link to whichever app handles ACTION_VIEW for that URI, usually a browser.
     */
    public void lowClick(View v){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.LowLink));
        startActivity(browserIntent);
    }

    private void init() {

        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Roya);

        msgT = (TextView) findViewById(R.id.msgT);
        msgT.setTypeface(DataService.Roya);
        ((Button) findViewById(R.id.signupB)).setTypeface(DataService.Roya);

        // A link that is empty or only whitespace hides the button, so it can only be pressed when
        // there is a link to open.
        if(DataService.LowLink.trim().length()==0){
            findViewById(R.id.signupB).setVisibility(View.GONE);

        }else {
            findViewById(R.id.signupB).setVisibility(View.VISIBLE);

        }

    }

}
