/*
 * Tests BalanceActivity, opened from Choose's first menu item after an automatic login. It checks
 * the payment rows built from the server's report and the refusal of a top-up below the minimum.
 * It also checks where an accepted amount goes: PayActivity's WebView when payinternal is on, the
 * browser otherwise. Amounts are in rials unless isrial is off, when they are shown divided by 10
 * and sent multiplied by 10.
 */
package com.melrevio.map30eslamshahr;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BalanceTest extends AppTestBase {
    static final String M = "9121110001";

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the report has made the list visible; populateItems lays out its rows so
     * getChildAt finds row i.
     */
    static View row(ListView l, int i) {
        waitFor("the list", () -> l.getVisibility() == View.VISIBLE);
        shadowOf(l).populateItems();
        return l.getChildAt(i);
    }

    static boolean serverErr() {
        return alertMessage().equals(RuntimeEnvironment.getApplication().getString(R.string.serverErrFull));
    }

    /**
     * The balance is added on the server before the screen opens, so the first report already has
     * it; 0 adds nothing.
     */
    ActivityController<BalanceActivity> balance(double topUp) throws Exception {
        Choose choose = next(loggedInStart(M).get(), Choose.class).get();
        if (topUp > 0) server.addBalance(M, topUp);
        choose.findViewById(R.id.menu1Lay).performClick();
        return next(choose, BalanceActivity.class);
    }

    /** Amount a is refused (the alert names min), then ok is sent. */
    static void topUp(BalanceActivity b, String a, String min, String ok) {
        b.priceE.setText(a);
        b.findViewById(R.id.bottonB2).performClick();
        assertNull(shadowOf(b).getNextStartedActivity());
        assertTrue(alertMessage().contains(" " + min + " "));
        b.priceE.setText(ok);
        b.findViewById(R.id.bottonB2).performClick();
    }

    @Test
    public void balanceListAndTopUpThroughTheGateway() throws Exception {
        ActivityController<BalanceActivity> bc = balance(50000);
        BalanceActivity b = bc.get();
        View row = row(b.list, 0);
        assertEquals("50000 ريال", text(row, R.id.priceT));
        assertEquals("top-up", text(row, R.id.refT));
        assertEquals("وضعيت : پرداخت شده", text(row, R.id.statusT));
        assertTrue(text(row, R.id.dateT).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));

        b.findViewById(R.id.payb).performClick();
        topUp(b, "9999", "10000", "20000");
        PayActivity pay = next(b, PayActivity.class).get();
        // The amount reaches the gateway as a double (20000.0), with the user id and t=2.
        assertEquals("http://" + server.address() + "/mc/pay/start.php?p=20000.0&id=" + DataService.idS + "&t=2",
                shadowOf((WebView) pay.findViewById(R.id.webView)).getLastLoadedUrl());
        pay.backClick(null);
        // Pausing and resuming reloads the report; its progress dialog closing marks the reload
        // done.
        bc.pause().resume();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the report again", () -> !progress.isShowing());
        assertTrue(b.balanceT.getText().toString().endsWith(" 50000"));
    }

    /** Report answers; tomans: shown /10, minimum 1000, sent x10; other currency: minimum 10. */
    @Test
    public void reportAnswersAndMinimumTopUpPerCurrency() throws Exception {
        server.setSetting("isrial", "false");
        server.setSetting("payinternal", "false");
        ActivityController<BalanceActivity> bc = balance(0);
        BalanceActivity b = bc.get();
        waitFor("nothing to show", () -> alertMessage().equals("موردی برای نمايش وجود ندارد"));
        assertTrue(b.balanceT.getText().toString().endsWith(" 0"));
        server.addBalance(M, 50000);
        bc.pause().resume();
        // In tomans 50000 rials shows as 5000.
        assertEquals("5000 تومان", text(row(b.list, 0), R.id.priceT));
        b.showList(new JSONArray("[{Value:12345,Status:0,Date:'d',Time:'t',ref:null}]"));  // a failed payment
        View row = row(b.list, 0);
        // 12345 / 10 = 1234.5, shown rounded to 1235.
        assertEquals("1235 تومان", text(row, R.id.priceT));
        assertEquals("وضعيت : ناموفق", text(row, R.id.statusT));
        assertEquals("ناموفق", text(row, R.id.refT));

        String gateway = DataService.payURL + "?p=", me = "&id=" + DataService.idS + "&t=2";
        b.findViewById(R.id.payb).performClick();
        topUp(b, "999", "1000", "1000");
        Intent browser = shadowOf(b).getNextStartedActivity();  // ACTION_VIEW: the browser
        assertEquals(Intent.ACTION_VIEW + gateway + "10000.0" + me, browser.getAction() + browser.getDataString());
        DataService.isrial = DataService.isothercurency = true;  // as login sets them for a curency
        // For another currency the minimum is 10 and the amount is sent as typed, 10.0.
        topUp(b, "9", "10", "10");
        assertEquals(gateway + "10.0" + me, shadowOf(b).getNextStartedActivity().getDataString());

        // A wrong pp makes the reloaded report fail with the full server-error message.
        DataService.pp = "wrong";
        bc.pause().resume();
        waitFor("the server error", BalanceTest::serverErr);

        // Port 0 picks a free port; nothing ever accepts and answers there, so the report stays
        // loading.
        try (ServerSocket silent = new ServerSocket(0)) { // a server that has not answered yet
            DataService.IP1 = "127.0.0.1:" + silent.getLocalPort();
            bc.pause().resume();
            Dialog loading = ShadowDialog.getLatestDialog();
            bc.pause(); // the screen left while the report loads: its dialog goes with the load
            assertFalse(loading.isShowing());
        }
    }
}
