/*
 * Tests SearchCar: ride now from the order form, drivers asked in turn, nobody accepting,
 * cancelling while searching, and the svr2 answers 0, -1, -2, -3 and -4 that end a search. rideNow
 * clicks okB, confirms, and takes the SearchCar started next; searchEnds waits for the alert that
 * ends the search, checks its text, answers with the given button and returns to CabStart. rides()
 * fetches this user's ride report, and id() takes an id out of a JSON answer. Other server calls
 * made here as a second user or as the same user's other phone build the server state that makes
 * svr2 answer each code.
 */
package com.melrevio.map30eslamshahr;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchCarTest extends AppTestBase {

    static SearchCar rideNow(CabStart c) {
        c.findViewById(R.id.okB).performClick();
        answer(BUTTON_POSITIVE);
        return next(c, SearchCar.class).get();
    }

    /** Ride now; SearchCar ends with an alert holding text, answered. */
    static SearchCar searchEnds(ActivityController<CabStart> cab, String text, int button) {
        SearchCar s = rideNow(cab.get());
        String msg = awaitAlert();
        assertTrue(msg, msg.contains(text));
        answer(button);
        assertTrue(s.isFinishing());
        returnTo(cab, s);
        return s;
    }

    static String text(SearchCar s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    static String id(String answer) {
        // (?s) lets the dot match newlines, and the lazy .*? stops at the first "id": field, so
        // that id is kept; a string with no id comes back unchanged.
        return answer.replaceAll("(?s).*?\"id\":(\\d+).*", "$1");
    }

    static String rides() {
        return DataService.post("report", "id=" + DataService.idS, 0);
    }

    static void serviceOpens(CabStart c) {
        assertEquals(ServiceActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rideNowAsksDriversInTurnAndStartsTheRide() throws Exception {
        server.setSetting("directcalc", "true");
        // The nearest driver declines, so the first listed shows no response and the second is
        // asked and accepts.
        server.setDriverDeclines(2, true); // the nearest
        ActivityController<CabStart> cab = orderForm("9120000621", 35.59, 51.2417);
        CabStart c = cab.get();
        c.findViewById(R.id.moreT).performClick();
        // Offcode 1010 is later stored with the ride as offvalue 10.
        c.offE.setText("1010");
        SearchCar s = rideNow(c);
        waitFor("a driver to accept", s::isFinishing);
        assertEquals("محمد احمدی 102", text(s, R.id.driver1NameT));
        assertEquals("وضعيت: عدم پاسخ", text(s, R.id.driver1StatusT));
        assertEquals("رضا موسوی 104", text(s, R.id.driver2NameT));
        assertEquals(s.getString(R.string.needOK), text(s, R.id.driver2StatusT));
        // Each of the four driver picture views must end up holding a decoded bitmap.
        for (int id : new int[] {R.id.driver1I, R.id.driver2I, R.id.driver3I, R.id.driver4I}) {
            ImageView i = s.findViewById(id);
            waitFor("a picture", () -> i.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) i.getDrawable()).getBitmap() != null);
        }
        returnTo(cab, s);
        serviceOpens(c);
        // The report lists the accepting second driver on the ride.
        assertEquals("رضا موسوی", new JSONObject(rides()).getJSONArray("r").getJSONObject(0).getString("dname"));
        assertTrue(DataService.post("mudebt", "id=" + DataService.idS + "&svr=" + DataService.svrID, 0).contains("\"offvalue\":10"));
    }

    @Test
    public void nobodyAcceptsAndCancelWhileSearching() throws Exception {
        server.setSetting("directcalc", "true");
        // All four drivers decline, so the search ends with the nobody-answering alert.
        for (int d = 1; d <= 4; d++) server.setDriverDeclines(d, true);
        ActivityController<CabStart> cab = orderForm("9120000622", 35.59, 51.2417);
        SearchCar s = searchEnds(cab, "دهی پاسخگو", BUTTON_POSITIVE);
        assertEquals("وضعيت: عدم پاسخ", text(s, R.id.driver3StatusT));
        // The failed search is cancelled on the server, status 4, and no ride screen opens.
        waitFor("the search cancelled", () -> rides().contains("\"Status\":4"));
        assertEquals(null, shadowOf(cab.get()).getNextStartedActivity());

        SearchCar s2 = rideNow(cab.get());
        waitFor("the drivers listed", () -> s2.findViewById(R.id.driver1L).getVisibility() == View.VISIBLE);
        // Back alone does not finish the search, and answering no keeps it running.
        OrderFormTest.back(s2);
        assertFalse("back key", s2.isFinishing());
        answer(BUTTON_NEGATIVE);
        assertFalse("no", s2.isFinishing());
        ((ViewGroup) s2.findViewById(R.id.titleT).getParent()).getChildAt(0).performClick(); // cancel
        answer(BUTTON_POSITIVE);
        assertTrue(s2.isFinishing());
        // Splitting on status 4 gives 3 parts when two cancelled rides are in the report.
        waitFor("both searches cancelled", () -> rides().split("\"Status\":4").length == 3);
    }

    @Test
    public void svr2AnswersEndTheSearch() throws Exception {
        server.setSetting("directcalc", "true");
        // With blockAfterCancels at 1, a single cancel is enough to block later orders.
        server.setSetting("blockAfterCancels", "1");
        ActivityController<CabStart> cab = orderForm("9120000623", 35.59, 51.2417);
        CabStart c = cab.get();
        // Car type 8 makes svr2 answer 0, shown as the full server error.
        DataService.carType = 8; // a car type the server does not have: res 0
        searchEnds(cab, c.getString(R.string.serverErrFull), BUTTON_POSITIVE);
        DataService.carType = 1;

        DataService.fromLat = 35.35; // no driver near: -1; the passenger calls
        DataService.fromLng = 51.0;
        // From this origin no driver is near, svr2 answers -1, and the negative button dials the
        // agency.
        SearchCar s = searchEnds(cab, "دهی وجود", BUTTON_NEGATIVE);
        assertEquals("tel:02156123456", shadowOf(s).getNextStartedActivity().getDataString());

        // another passenger has the only driver near 35.6997,51.338: -2
        registeredUser("9120000698", "secret1", "Bob");
        // The URL is built with %s in place of the file name and filled in for each call; the
        // login answer's id is appended to the user's credentials.
        String url = DataService.getUrl(server.address(), "%s"), bob = "&uu=9120000698&pp=secret1&id=";
        bob += id(DataService.postOne(String.format(url, "login"), "m=9120000698&p=secret1", 0));
        String ride = id(DataService.postOne(String.format(url, "svr2"), "fromlat=35.6997&fromlng=51.338&t=1" + bob, 0));
        // A second user's ride takes driver 23 near this point, so the search ends with -2.
        DataService.postOne(String.format(url, "svrchoose"), "svrid=" + ride + "&driver=23" + bob, 0);
        DataService.fromLat = 35.6997;
        DataService.fromLng = 51.338;
        searchEnds(cab, "خودرويي پاسخگو", BUTTON_POSITIVE);

        // the passenger's other phone has a driver already: -4, the ride opens
        String mine = "&t=1&id=" + DataService.idS;
        ride = id(DataService.post("svr2", "fromlat=35.546&fromlng=51.241" + mine, 0));
        // The same user's other phone books driver 2 first, so svr2 answers -4 and the app opens
        // that ride.
        DataService.post("svrchoose", "svrid=" + ride + "&driver=2" + mine, 0);
        trip(cab, 35.59, 51.2417);
        s = rideNow(c);
        waitFor("SearchCar to close", s::isFinishing);
        returnTo(cab, s);
        serviceOpens(c);
        // DataService now holds that driver's name and the ride id booked on the other phone.
        assertEquals("محمد احمدی " + ride, DataService.driverName + " " + DataService.svrID);

        // that ride cancelled, cleared as ServiceActivity does: blocked after a cancel, -3
        DataService.post("cancel", "svr=" + ride + mine, 0);
        // Clearing the ride as ServiceActivity does; the next search then gets -3 because the user
        // is blocked after one cancel.
        DataService.clearService();
        trip(cab, 35.59, 51.2417);
        searchEnds(cab, "بلاک", BUTTON_POSITIVE);
    }
}
