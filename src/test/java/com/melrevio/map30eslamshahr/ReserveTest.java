/*
 * Tests the reserve-for-later screen opened from CabStart: a booking refused by the server, a
 * stored booking checked through the server's printed log, the return to the order form, and a
 * booking answered while the screen is paused. pick opens a spinner's dialog through its text view
 * and chooses an item; send clicks endB, confirms, and returns the next alert's text.
 */
package com.melrevio.map30eslamshahr;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReserveTest extends AppTestBase {

    /** Taps the text that opens a spinner; picks item i in its dialog. */
    static void pick(Reserve r, int textId, int i) {
        r.findViewById(textId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
    }

    static String send(Reserve r) {
        r.findViewById(R.id.endB).performClick();
        answer(BUTTON_POSITIVE);
        return awaitAlert();
    }

    @Test
    public void reserveForLaterBooksAndStartsAgainFromTheOrigin() throws Exception {
        server.setSetting("directcalc", "true");
        ActivityController<CabStart> cab = orderForm("9120000631", 35.59, 51.2417);
        CabStart c = cab.get();
        ((ViewGroup) c.findViewById(R.id.okB).getParent()).getChildAt(0).performClick();
        Reserve r = next(c, Reserve.class).get();
        pick(r, R.id.hourE, 7);
        // Hour item 7 and minute item 9 appear in the server log as 8:45.
        pick(r, R.id.minE, 9);
        r.findViewById(R.id.supt2).performClick();
        ((EditText) r.findViewById(R.id.desE)).setText("زنگ بزنيد & منتظر بمانيد");

        // Car type 8 is refused: the full server error is shown and the screen stays open.
        DataService.carType = 8; // refused by the server: the screen stays with the error
        assertEquals(r.getString(R.string.serverErrFull), send(r));
        answer(BUTTON_POSITIVE);
        assertFalse(r.isFinishing());

        DataService.carType = 1;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is captured in UTF-8 to read what the server prints for the booking, and
        // restored in finally even if the assertion fails.
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            assertTrue(send(r).startsWith("سرويس رزرو برای شما ثبت شد"));
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString("UTF-8").contains("booking 1001 stored for 8:45 (option 1.0)"));
        assertTrue(log.toString("UTF-8").contains("note \"زنگ بزنيد   منتظر بمانيد\""));
        answer(BUTTON_POSITIVE);
        assertTrue(r.isFinishing());

        // On return the trip is cleared, the origin picker (type 1) starts exactly once, and no
        // press-back-again toast appears.
        returnTo(cab, r); // the trip cleared, the origin asked again, once, with no exit warning
        assertEquals(0, DataService.fromLat + DataService.toLat, 0);
        assertEquals(1, shadowOf(c).getNextStartedActivity().getIntExtra("type", 0));
        assertNull(shadowOf(c).getNextStartedActivity());
        assertFalse(ShadowToast.showedToast("برای خروج دوباره برگشت را بزنيد"));

        trip(cab, 35.59, 51.2417); // a second booking, answered while the screen is in the background
        ((ViewGroup) c.findViewById(R.id.okB).getParent()).getChildAt(0).performClick();
        ActivityController<Reserve> away = next(c, Reserve.class);
        away.get().findViewById(R.id.endB).performClick();
        // Pausing before the answer arrives: the booking still finishes the screen with RESULT_OK
        // and reports success in a toast.
        away.pause(); // before the answer can come
        answer(BUTTON_POSITIVE);
        waitFor("the booking", away.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(away.get()).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("سرويس رزرو برای شما ثبت شد"));
    }
}
