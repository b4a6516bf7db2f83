/*
 * Lets the user edit an address, prefilled from the optional "address" extra, and returns it
 * through the static DataService.resAddress rather than an activity result. onResume clears that
 * field each time the screen comes forward, so only a send press leaves a value behind. The end
 * and back buttons just close the screen and leave the field empty.
 */
package com.melrevio.map30eslamshahr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import static com.melrevio.map30eslamshahr.DataService.Roya;

public class placeEditActivity extends AppCompatActivity {
    EditText desE;
    boolean isInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeedit);
        init();
        if (getIntent().hasExtra("address")) {
            desE.setText(getIntent().getStringExtra("address"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DataService.resAddress = "";
        isInside =true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside =false;
    }

    ///////////////////////
    ///// تابع کلیک دکمه  ارسال
    public void sendClick(View v) {
        // Stores the trimmed text, which is empty if the user cleared the field.
        DataService.resAddress = desE.getText().toString().trim();
        finish();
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


    private void init() {
        // set font to label
        TextView temp = (TextView) findViewById(R.id.titleT);
        temp.setTypeface(Roya);
        temp = (TextView) findViewById(R.id.endB);
        temp.setTypeface(Roya);
        temp = (TextView) findViewById(R.id.endCuB);
        temp.setTypeface(Roya);
        temp = (TextView) findViewById(R.id.msgT);
        temp.setTypeface(Roya);

        desE = (EditText) findViewById(R.id.desE);
    }
}
