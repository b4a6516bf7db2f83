/*
 * Checks the ride history screens against rides ordered directly through DataService.post.
 * ServiceReportActivity lists the rides, ServiceShowActivity shows one of them on a map, and from
 * there ServiceRActivity repeats it and supportsvrActivity sends a support text about it. The
 * second test covers an empty list and a server error. It also covers the status texts, a recycled
 * row view, and closing the report while its request is still waiting.
 */
package com.melrevio.map30eslamshahr;

import android.app.Dialog;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Collections;

import static com.melrevio.map30eslamshahr.BalanceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTestBase {
    static final String M = "9121110002";

    /** A ride ordered by the app's calls, then polled to its end or cancelled. */
    static JSONObject ride(boolean finish) throws Exception {
        // Every call carries the logged-in id: svr2 places the order and answers with drivers, and
        // svrchoose assigns the first driver.
        String me = "&id=" + DataService.idS;
        JSONObject r = new JSONObject(DataService.post("svr2", "fromlat=35.546139&fromlng=51.241673&fromAddress=Home"
                + "&tolat=35.5712&tolng=51.2633&toAddress=Work&t=1" + me, 0));
        JSONObject d = r.getJSONArray("drivers").getJSONObject(0);
        String q = "svr=" + r.getInt("id") + "&did=" + d.getInt("ID") + me;
        DataService.post("svrchoose", "svrid=" + r.getInt("id") + "&driver=" + d.getInt("ID") + me, 0);
        if (!finish) DataService.post("cancel", q, 0);
        JSONObject p = d;
        while (finish && (p = new JSONObject(DataService.post("pos", q, 0))).getInt("status") != 5) ;
        // Adds the order id and the driver's name from the first answers; a cancelled ride returns
        // the driver object itself.
        return p.put("id", r.getInt("id")).put("Name", d.getString("Name"));
    }

    @Test
    public void historyOneRideItsRepeatAndSupport() throws Exception {
        Choose choose = next(loggedInStart(M).get(), Choose.class).get();
        // A cancelled ride first and then a finished one; the list shows the finished ride in row
        // 0 and the cancelled one in row 1.
        ride(false);
        JSONObject done = ride(true);
        int id = done.getInt("id");
        // The list shows the price rounded to a whole number, so the expected text is built the
        // same way.
        String price = String.valueOf(Math.round(done.getDouble("price")));

        choose.findViewById(R.id.menu2T).performClick();
        ServiceReportActivity report = next(choose, ServiceReportActivity.class).get();
        View row = row(report.list, 0);
        assertEquals("راننده : " + done.getString("Name"), text(row, R.id.nameT));
        assertEquals("        از : Home\n        به : Work", text(row, R.id.addressT));
        assertTrue(text(row, R.id.kmT).contains(" کيلومتر در "));
        assertEquals(price, text(row, R.id.priceT));
        assertEquals("کنسل توسط مسافر", text(report.list.getChildAt(1), R.id.kmT));

        shadowOf(report.list).performItemClick(0);
        ServiceShowActivity show = next(report, ServiceShowActivity.class).get();
        // The camera target's latitude falls between the two ends of the ride, and the title ends
        // with the ride id.
        double lat = PlacesTest.map(show, R.id.map, 0).getCameraPosition().target.latitude;  // between the ride's ends
        assertTrue(lat > 35.546139 && lat < 35.5712 && show.titleT.getText().toString().endsWith(" " + id));

        show.findViewById(R.id.RB).performClick();
        ServiceRActivity repeat = next(show, ServiceRActivity.class).get();
        // The repeat screen's code is "MX-" followed by the ride id.
        assertEquals("MX-" + id, repeat.codeT.getText().toString());
        assertEquals(price, repeat.priceT.getText().toString());

        show.findViewById(R.id.endB).performClick();
        supportsvrActivity support = next(show, supportsvrActivity.class).get();
        SupportTest.send(support, "left my bag");
        waitFor("the support text sent", support::isFinishing);
        // The server records the text prefixed with "ride" and the ride id.
        assertEquals(Collections.singletonList("ride " + id + ": left my bag"), server.supportTexts(M));
    }

    @Test
    public void noRidesServerErrorAndStatusTexts() throws Exception {
        Choose choose = next(loggedInStart(M).get(), Choose.class).get();
        choose.findViewById(R.id.menu2T).performClick();
        next(choose, ServiceReportActivity.class);
        // With no rides yet, an alert reports that there is no service to show.
        waitFor("no rides", () -> alertMessage().equals("سرويس برای نمايش وجود ندارد"));
        // A wrong DataService.pp gets an error answer, which serverErr detects.
        DataService.pp = "wrong";
        choose.findViewById(R.id.menu2T).performClick();
        ServiceReportActivity report = next(choose, ServiceReportActivity.class).get();
        waitFor("the server error", BalanceTest::serverErr);

        // below 3: open, 3: by the driver, 6: by the centre, 7: no text
        report.showList(new JSONArray("[{Status:2},{Status:3},{Status:6},{Status:7}]"));
        String[] texts = {"تکميل نشده", "کنسل توسط راننده", "کنسل توسط مرکز"};
        for (int i = 0; i < 3; i++) assertEquals(texts[i], text(row(report.list, i), R.id.kmT));
        View hidden = row(report.list, 3);
        assertEquals(View.GONE, hidden.findViewById(R.id.kmT).getVisibility());
        report.showList(new JSONArray("[{Status:5,KM:'3',FromAddress:'Home'}]"));
        // Passing the hidden row as the convertView shows that a full row makes kmT and addressT
        // visible again.
        View reused = report.list.getAdapter().getView(0, hidden, report.list); // its view recycled for a full row
        assertEquals(View.VISIBLE, reused.findViewById(R.id.kmT).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.addressT).getVisibility());

        // The socket is bound but never answers, so the report's request stays pending with its
        // loading dialog shown.
        try (ServerSocket silent = new ServerSocket(0)) { // a server that has not answered yet
            DataService.IP1 = "127.0.0.1:" + silent.getLocalPort();
            choose.findViewById(R.id.menu2T).performClick();
            ActivityController<ServiceReportActivity> loading = next(choose, ServiceReportActivity.class);
            Dialog dialog = ShadowDialog.getLatestDialog();
            loading.pause().stop().destroy(); // back while the report loads: its dialog goes with it
            assertFalse(dialog.isShowing());
        }
    }
}
