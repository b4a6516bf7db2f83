/*
 * Follows a started ride on ServiceActivity: driver details, the driver marker moving to the
 * pickup and boarding, calling the driver and the agency, sharing a tracking link, back,
 * cancelling, and rides ended or cancelled from another device. The stepsPerLeg argument of
 * rideStarted sets how many pos polls each leg takes: 1000 keeps the driver on the way for the
 * whole test, while 2 or 3 lets the ride reach its next stage within it. nextPoll uses the
 * marker's movement as evidence that one more poll answer has been applied.
 */
package com.melrevio.map30eslamshahr;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RideTest extends RideTestBase {

    /** The button of the bottom row at index i (cancel, pay, driver position, call the driver). */
    static View rowButton(ServiceActivity a, int i) {
        // Index 0 is the cancel button itself, so the row is cancelB's parent.
        return ((ViewGroup) a.cancelB.getParent()).getChildAt(i);
    }

    /** Waits for the app's next pos poll (the driver marker moves). */
    static void nextPoll(ServiceActivity a) {
        waitFor("the driver on the map", () -> a.driverM != null);
        // LatLng compares by value, so any change of position counts as a move.
        LatLng was = a.driverM.getPosition();
        waitFor("the driver to move", () -> !a.driverM.getPosition().equals(was));
    }

    @Test
    public void followsTheDriverToBoarding() throws Exception {
        ServiceActivity a = rideStarted("0", "2");
        assertEquals("راننده: محمد احمدی    کد: 102", a.nameT.getText().toString());
        assertEquals("خودرو: سمند  خاکستری", a.carT.getText().toString());
        assertEquals("16ب334-12", a.pelakT.getText().toString());
        assertEquals(View.GONE, a.ajancL.getVisibility());
        // Without the serverclient setting, the agency line and share icon stay hidden.
        assertEquals(View.GONE, a.shareI.getVisibility());
        waitFor("the driver's picture", () -> a.driverPic.getDrawable() instanceof BitmapDrawable);
        waitFor("the driver on the map", () -> a.driverM != null);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor("the map", () -> map[0] != null);
        rowButton(a, 2).performClick();
        // The driver-position button centres the camera exactly on the marker.
        assertEquals(a.driverM.getPosition(), map[0].getCameraPosition().target);
        assertEquals(View.VISIBLE, a.cancelB.getVisibility());
        // Cancel disappears once boarding is reported, with the marker at the pickup point.
        waitFor("boarding", () -> a.cancelB.getVisibility() == View.GONE);
        assertEquals(new LatLng(35.546139, 51.241673), a.driverM.getPosition()); // at the pickup
        assertEquals("سوار شدن مسافر توسط راننده اعلام شد", alertMessage());
        assertEquals("سفر خوبی داشته باشيد", a.titleT.getText().toString());
        Dialog boarding = ShadowDialog.getLatestDialog();
        nextPoll(a);
        // A later poll leaves the same dialog on top, so boarding is announced once.
        assertSame(boarding, ShadowDialog.getLatestDialog());
    }

    @Test
    public void callsTheDriverAndTheAgencyAndSharesTheLink() throws Exception {
        // serverclient true shows the agency line and the share icon.
        server.setSetting("serverclient", "true");
        DataService.senSvrLink = "http://track.example/svr"; // a value built into the app: no answer sets it
        ServiceActivity a = rideStarted("0", "1000");
        assertEquals(View.VISIBLE, a.ajancL.getVisibility());
        assertEquals("آژانس مپسی اسلامشهر 02156123456", a.ajancT.getText().toString());
        rowButton(a, 3).performClick();
        assertEquals("tel:09121024690", shadowOf(a).getNextStartedActivity().getDataString());
        a.callAjancB.performClick();
        assertEquals("tel:02156123456", shadowOf(a).getNextStartedActivity().getDataString());
        a.shareI.performClick();
        yes();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is senSvrLink with the ride id appended, followed by 11.
        assertEquals("رديابی سرويس من: http://track.example/svr?id=" + rideId + "11", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backStaysAndCancelEndsTheRide() throws Exception {
        ServiceActivity a = rideStarted("0", "1000");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back shows an in-service alert instead of leaving the ride screen.
        assertTrue(alertMessage().startsWith("شما در حال سرويس هستيد"));
        a.cancelB.performClick();
        yes();
        waitFor("the cancel", a::isFinishing);
        assertEquals("سرويس کنسل شد", ShadowToast.getTextOfLatestToast());
        assertFalse(DataService.serviceStarted);
        // After the cancel the server reports the ride with status 4.
        assertTrue(call("pos", "svr=" + rideId).contains("\"status\":4"));
    }

    @Test
    public void cancelOfARideEndedElsewhereIsAnsweredNosvr() throws Exception {
        ServiceActivity a = rideStarted("0", "1000");
        a.cancelB.performClick();
        // Waiting for a poll first leaves the ride still open on the app's side when the server
        // cancels it, so the confirmed cancel gets the nosvr answer and the ride-ended toast.
        nextPoll(a); // right after a poll, the ride ends on the server before the user confirms
        call("cancel", "svr=" + rideId);
        yes();
        waitFor("the answer", a::isFinishing);
        assertEquals("سرويس اتمام يافته است", ShadowToast.getTextOfLatestToast());
        assertFalse(DataService.serviceStarted);
    }

    @Test
    public void aRideFinishedElsewhereIsReportedAndClosed() throws Exception {
        ServiceActivity a = rideStarted("0", "3");
        nextPoll(a);
        // The loop has an empty body; each condition check polls pos as another device, up to nine
        // times, until an answer carries a price and the ride has ended on the server.
        for (int i = 0; i < 9 && !call("pos", "svr=" + rideId).contains("price"); i++) ; // another device follows it to its end
        waitFor("the app's next poll", () -> alertMessage().equals("اتمام سرويس ثبت شده است!"));
        // The ending alert does not close the screen by itself; only answering it finishes the
        // activity.
        assertFalse(a.isFinishing());
        yes();
        assertTrue(a.isFinishing());
        assertFalse(DataService.serviceStarted);
    }

    @Test
    public void aRideCancelledElsewhereIsReportedAndClosed() throws Exception {
        ServiceActivity a = rideStarted("0", "1000");
        // A cancel made from another device reaches the app through its next poll.
        call("cancel", "svr=" + rideId);
        waitFor("the app's next poll", () -> alertMessage().equals("سرويس کنسل شد"));
        assertFalse(a.isFinishing());
        yes();
        assertTrue(a.isFinishing());
    }
}
