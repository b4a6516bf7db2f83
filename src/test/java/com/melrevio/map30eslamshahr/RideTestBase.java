package com.melrevio.map30eslamshahr;


import org.json.JSONObject;
import org.junit.After;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/** A ride with a driver on the stand-in server, followed in the app as after a restart. */
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowSleepingClock.class})
public abstract class RideTestBase extends AppTestBase {
    static final String MOBILE = "9121110000";
    String auth;
    int rideId;
    ActivityController<ServiceActivity> ride;
    /** The app's AsyncTasks of this test (THREAD_POOL_EXECUTOR's stand-in), to see the pos loop end. */
    final ThreadPoolExecutor tasks = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    /** The server calls the order screens make (svr2 from the default point, svrchoose of the first
     * driver offered), then the app's start: the login answer carries the ride, so CabStart opens
     * ServiceActivity. stepsPerLeg: pos polls per leg of the ride. */
    ServiceActivity rideStarted(String offcode, String stepsPerLeg) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        server.setSetting("ride.stepsPerLeg", stepsPerLeg);
        registeredUser(MOBILE, "secret1", "Ali");
        auth = "&id=" + new JSONObject(call("login", "m=" + MOBILE + "&p=secret1&k=x&name=Ali")).getInt("id")
                + "&uu=" + MOBILE + "&pp=secret1";
        JSONObject order = new JSONObject(call("svr2", "t=1&fromlat=35.546139&fromlng=51.241673&tolat=35.566&tolng=51.266&offcode=" + offcode));
        rideId = order.getInt("id");
        call("svrchoose", "svrid=" + rideId + "&driver=" + order.getJSONArray("drivers").getJSONObject(0).getInt("ID"));
        ride = next(loggedInStart(MOBILE).get(), ServiceActivity.class); // registers again: harmless
        return ride.get();
    }

    /** A server call for this user (as the app or another device of theirs makes it). */
    String call(String file, String query) {
        return DataService.postOne(DataService.getUrl(server.address(), file), query + (auth == null ? "" : auth), 0);
    }

    /** Ends the ride on the server if it is still open, so the ride screen's pos loop stops here. */
    @After
    public void endRide() {
        if (rideId > 0) call("cancel", "svr=" + rideId);
        waitFor("the pos loop to stop", () -> tasks.getActiveCount() == 0);
        tasks.shutdown();
        if (ride != null && !ride.get().isDestroyed()) ride.pause().stop().destroy();
    }
}
