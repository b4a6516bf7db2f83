/*
 * Exercises the CabStart order form: route fares, round trip, a waiting stop, a second
 * destination, the goods panel, at-disposal orders and out-of-area orders. fare() and tap() wait
 * until the placeholder timer field is null before reading dollerT, so every check sees the final
 * text and not a placeholder tick. Changing DataService fields and then calling
 * cab.pause().resume() plays the user coming back from a picker screen, and the form recomputes
 * its fare on resume. back() sends a key-down and key-up pair, as the device does.
 */
package com.melrevio.map30eslamshahr;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class OrderFormTest extends AppTestBase {

    /** The fare once it has come (the placeholder timer stopped). */
    static String fare(CabStart c) {
        // A null timer field marks that the placeholder has stopped and the real fare, or an error
        // text, has been written.
        waitFor("the fare", () -> c.timer == null);
        return c.dollerT.getText().toString();
    }

    static String tap(CabStart c, View v) {
        v.performClick();
        return fare(c);
    }

    /** The device's back key, pressed and released. */
    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void routeFareWithRoundTripStopAndSecondDestination() throws Exception {
        ActivityController<CabStart> cab = orderForm("9120000601", 35.59, 51.2417);
        CabStart c = cab.get();
        assertNotNull("placeholder running", c.timer);
        // Two clicks leave round trip off, so the first fare must still be the one-way price even
        // though round trip changed while the route was pending.
        c.willBackB.performClick(); // round trip on and off again while the route is looked up
        c.willBackB.performClick();
        // The sleep lets placeholder ticks queue on the main looper behind the route's answer, and
        // fare() must still return the route fare.
        Thread.sleep(700); // placeholder ticks queue up behind the route's answer
        assertEquals("کرايه: 256000 ريال", fare(c)); // 6340 m, 761 s
        Thread.sleep(500); // no earlier placeholder left to write over it
        // Idling the looper again runs any leftover tick; the text must stay unchanged, so no tick
        // writes after the real fare.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("کرايه: 256000 ريال", c.dollerT.getText().toString());
        // Turning round trip on raises the fare from 256000 to 358000.
        assertEquals("کرايه: 358000 ريال", tap(c, c.willBackB));
        c.minB.performClick();
        ListView stops = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Position 2 of the stop popup is the 20-minute stop, which adds 40000: 358000 becomes
        // 398000.
        stops.performItemClick(null, 2, 0);
        assertEquals("کرايه: 398000 ريال", fare(c));
        assertEquals("20 دقيقه توقف", c.minB.getText().toString());

        c.dest2B.performClick();
        // Intent extra type 3 opens the picker for the second destination.
        assertEquals(3, shadowOf(c).getNextStartedActivity().getIntExtra("type", 0));
        DataService.to2Lat = 35.59;
        DataService.to2Lng = 51.29;
        DataService.to2Address = "second";
        // Resuming with the second destination set adds its leg: 398000 becomes 668000.
        cab.pause().resume();
        assertEquals("کرايه: 668000 ريال", fare(c));
        c.dest2B.performClick();
        // A second tap on dest2B asks to remove it, and confirming brings the fare back to 398000.
        answer(BUTTON_POSITIVE);
        assertEquals("کرايه: 398000 ريال", fare(c));

        // With mapsHost pointing at a path that gives no route, a tap on the fare text retries and
        // shows the not-computable text; with the host restored, the next tap gives 398000 again.
        DataService.mapsHost = server.address() + "/none";
        assertEquals("کرايه: غيرقابل محاسبه", tap(c, c.dollerT));
        DataService.mapsHost = server.address();
        assertEquals("کرايه: 398000 ريال", tap(c, c.dollerT));
    }

    @Test
    public void goodsPanelChangeDestinationAtDisposalAndOutOfArea() throws Exception {
        server.setSetting("directcalc", "true");
        // With directcalc on and car type 4, moreMotorT is labelled for cargo details.
        DataService.carType = 4;
        ActivityController<CabStart> cab = orderForm("9120000602", 35.59, 51.2417);
        CabStart c = cab.get();
        assertEquals("مشخصات بار", c.moreMotorT.getText().toString());
        c.moreMotorT.performClick();
        c.weightE.setText("120");
        c.valueE.setText("5000000");
        // Typing into weightE and valueE writes DataService.weight and DataService.value right
        // away, with no save step.
        assertEquals("120 5000000", DataService.weight + " " + DataService.value);
        c.findViewById(R.id.moreT).performClick();
        assertEquals(View.GONE, c.filtterMotorL.getVisibility());
        // The first back only closes the open filter panel; the second asks to change the
        // destination, and confirming starts the type 2 picker with toLat reset to 0.
        back(c); // closes the open panel first
        assertEquals(View.GONE, c.filtterL.getVisibility());
        back(c);
        answer(BUTTON_POSITIVE);
        assertEquals(2, shadowOf(c).getNextStartedActivity().getIntExtra("type", 0));
        assertEquals(0, DataService.toLat, 0);
        // A toAddress of "-" marks an at-disposal order; the fare shows at-disposal text, and the
        // goods panel returns labelled for a parcel, keeping the weight of 120.
        DataService.toAddress = "-"; // Choose.freeClick; a parcel (type 3)
        DataService.carType = 3;
        cab.pause().resume();
        assertEquals("کرايه: در اختيار", fare(c));
        assertEquals(View.VISIBLE, c.filtterMotorL.getVisibility());
        assertEquals("مشخصات کالا", c.moreMotorT.getText().toString());
        assertEquals("120", c.weightE.getText().toString());

        back(c);
        answer(BUTTON_POSITIVE);
        // With toLat at 35.95 the fare reads out of area and the goods link is hidden.
        DataService.toLat = 35.95; // north of the zone the login answered
        DataService.carType = 1;
        cab.pause().resume();
        assertEquals("کرايه: خارج از محدوده", fare(c));
        assertEquals(View.GONE, c.moreMotorT.getVisibility());
        String out = "متاسفانه در محدوده انتخاب شده امکان سرويس دهی وجود ندارد";
        // Ride now (okB) and reserve (the first child of okB's parent) both refuse with the same
        // out-of-area alert.
        c.findViewById(R.id.okB).performClick();
        assertEquals(out, alertMessage());
        answer(BUTTON_POSITIVE);
        ((ViewGroup) c.findViewById(R.id.okB).getParent()).getChildAt(0).performClick(); // reserve
        assertEquals(out, alertMessage());
        shadowOf(c).getNextStartedActivity(); // Choose
        // Apart from the Choose screen started earlier, no activity is started, so neither order
        // screen opened.
        assertEquals(null, shadowOf(c).getNextStartedActivity());
    }
}
