package com.melrevio.map30eslamshahr;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for the job tests: a fresh stand-in agency server per test, the app's settings
 * pointed at it (as a moved server would be), the location permission granted, Play services
 * present, and DataService's static state as at a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public abstract class AppTestBase {
    private static final Map<Field, Object> START_STATE = new HashMap<>();

    protected StandInServer server;
    protected Application app;

    @Before
    public void startDevice() throws Exception {
        resetDataService();
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.getSharedPreferences(DataService.ADDRESS, Context.MODE_PRIVATE).edit()
                .putString("ip1", server.address()).putString("maps", server.address()).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        resetDataService(); // also for the test classes that follow in this JVM without this base (CabStartTest)
    }

    /** DataService's statics back to their values at class load (the app process restarting). */
    private static void resetDataService() throws Exception {
        for (Field f : DataService.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
            f.setAccessible(true);
            if (!START_STATE.containsKey(f)) START_STATE.put(f, f.get(null));
            Object v = START_STATE.get(f);
            if (v instanceof Collection) ((Collection<?>) v).clear();
            f.set(null, v);
        }
    }

    /** Runs the main looper (and its clock) along with real time until cond holds, 20 s at most. */
    protected static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The message of the alert on screen, or "" when none is showing. */
    protected static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing()
                ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : "";
    }

    /** Waits for an alert with a message; returns the message. */
    protected static String awaitAlert() {
        waitFor("an alert", () -> !alertMessage().isEmpty());
        return alertMessage();
    }

    /** Taps a button (DialogInterface.BUTTON_...) of the alert shown last. */
    protected static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Signs a user up on the server as the app does (reg, the SMS code, verify). */
    protected void registeredUser(String mobile, String password, String name) throws Exception {
        String q = "m=" + mobile + "&p=" + password + "&name=" + name + "&uu=&pp=";
        DataService.postOne(DataService.getUrl(server.address(), "reg"), q, 0);
        Matcher code = Pattern.compile("\\d{6}").matcher(server.lastSms(mobile));
        assertEquals(true, code.find());
        DataService.postOne(DataService.getUrl(server.address(), "verify"),
                "m=" + mobile + "&p=" + password + "&name=" + code.group() + "&uu=&pp=", 0);
    }

    /** Credentials as LoginActivity saves them after a good login. */
    protected void savedLogin(String mobile, String password, String name) {
        app.getSharedPreferences(DataService.ADDRESS, Context.MODE_PRIVATE).edit()
                .putString("m", mobile).putString("p", password).putString("name", name).commit();
    }

    /** The activity the given one started last, asserted to be of class c, created and resumed. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) {
        Intent in = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), in);
        assertEquals(c.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(c, in).setup();
    }

    /** Hands a finished child's result to its parent, then resumes the parent, as the device does. */
    protected static void returnTo(ActivityController<? extends Activity> parent, Activity child) {
        ShadowActivity.IntentForResult request = shadowOf(parent.get()).getNextStartedActivityForResult();
        if (request != null)
            shadowOf(parent.get()).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        parent.pause().resume();
    }

    /** Registers a user, saves the login and starts the app as the launcher does: CabStart, the
     * automatic login, then the origin map (Choose type 1). */
    protected ActivityController<CabStart> loggedInStart(String mobile) throws Exception {
        registeredUser(mobile, "secret1", "Ali");
        savedLogin(mobile, "secret1", "Ali");
        ActivityController<CabStart> cab = Robolectric.buildActivity(CabStart.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        final LoginActivity login = next(cab.get(), LoginActivity.class).get();
        waitFor("the automatic login", () -> login.isFinishing());
        returnTo(cab, login);
        return cab;
    }
    /** loggedInStart, then trip: the order form. */
    protected ActivityController<CabStart> orderForm(String mobile, double toLat, double toLng) throws Exception {
        ActivityController<CabStart> cab = loggedInStart(mobile);
        shadowOf(cab.get()).getNextStartedActivity();
        trip(cab, toLat, toLng);
        return cab;
    }

    /** The default origin and a destination set as Choose's okClick does; CabStart resumed. */
    protected static void trip(ActivityController<CabStart> cab, double toLat, double toLng) {
        DataService.fromLat = DataService.defLat;
        DataService.fromLng = DataService.defLng;
        DataService.fromAddress = "origin";
        DataService.toLat = toLat;
        DataService.toLng = toLng;
        DataService.toAddress = "destination";
        cab.pause().resume();
    }
}
