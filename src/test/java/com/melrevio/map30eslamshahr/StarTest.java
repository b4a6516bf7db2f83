package com.melrevio.map30eslamshahr;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StarTest extends RideTestBase {
    ActivityController<starActivity> rating;

    /** A ride of one poll per leg: on board, then finished with its price (status 5). */
    starActivity rideEnds() throws Exception {
        ServiceActivity a = rideStarted("0", "1");
        waitFor("the end of the ride", () -> shadowOf(a).peekNextStartedActivity() != null);
        rating = next(a, starActivity.class);
        return rating.get();
    }

    @Test
    public void ratesTheFinishedRide() throws Exception {
        starActivity s = rideEnds();
        assertTrue(s.msgT.getText().toString().contains("اتمام سرويس با مبلغ : 139000 ريال"));
        s.ratingBar.setRating(4);
        s.desE.setText("راننده خوب");
        s.findViewById(R.id.endB).performClick();
        assertEquals("امتياز 4.0 از 5 برای اين راننده ثبت شود؟", alertMessage());
        yes();
        waitFor("the answer", s::isFinishing);
        assertEquals("امتياز و نظر شما در سرور ثبت شد و توسط مديران بررسی خواهد شد", ShadowToast.getTextOfLatestToast());
        assertEquals("راننده خوب", new JSONObject(call("report", "")).getJSONArray("r").getJSONObject(0).getString("Des"));
    }

    @Test
    public void aServerErrorKeepsTheRatingOpen() throws Exception {
        starActivity s = rideEnds();
        server.stop();
        s.findViewById(R.id.endB).performClick();
        yes();
        waitFor("the answer", () -> alertMessage().equals(s.getString(R.string.serverErrFull)));
        assertFalse(s.isFinishing());
    }
}
