package com.melrevio.map30eslamshahr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import static com.melrevio.map30eslamshahr.DataService.Roya;

/**
 * Shows the payment page inside the app. BalanceActivity and ServiceActivity start it, when
 * DataService.payinternal is set, with the page's address in the "url" extra.
 */
public class PayActivity extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        init();
        webView.loadUrl(getIntent().getStringExtra("url"));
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
        TextView temp = (TextView) findViewById(R.id.titleT);
        temp.setTypeface(Roya);

        webView = (WebView) findViewById(R.id.webView);
        // The gateway's redirects stay in this view instead of opening the browser.
        webView.setWebViewClient(new WebViewClient());
    }
}
