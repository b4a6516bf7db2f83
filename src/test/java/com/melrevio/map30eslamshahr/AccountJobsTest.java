/*
 * Drives the sign-in screens the way a user does, on Robolectric, against the fresh per-test
 * server that AppTestBase sets up. Each test starts the app with launch(), types into fields and
 * taps views by id. It then waits on the main looper until the server's answer shows up as a
 * visible page, an alert title, a toast or a finishing activity. SMS codes and new passwords are
 * read back from the last message the server recorded for MOBILE. The preferences under
 * DataService.ADDRESS carry state from one launch() to the next, which stands for closing and
 * restarting the app.
 */
package com.melrevio.map30eslamshahr;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs as a user does them, from CabStart: sign up, log in, forgot password, resend the code, server moved. */
public class AccountJobsTest extends AppTestBase {
    /**
     * The bare ten-digit form; tests also type it with a "0" or "98" prefix and expect the saved
     * "m" preference and the SMS lookup to use this form.
     */
    static final String MOBILE = "9121234567";
    /**
     * Replaced by every launch(); loggedIn resumes this controller, so it must come from the same
     * launch as the LoginActivity passed in.
     */
    ActivityController<CabStart> cab;

    /** The app started as the launcher does; CabStart opens the login screen. */
    LoginActivity launch() {
        // setup() runs CabStart through create, start and resume; the LoginActivity it starts is
        // only recorded, so next() builds and resumes it.
        cab = Robolectric.buildActivity(CabStart.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return next(cab.get(), LoginActivity.class).get();
    }

    static void type(LoginActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void tap(LoginActivity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Looks at the view's own visibility flag only, not at whether its parents are shown.
     */
    static boolean shown(LoginActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The title of the alert on screen, or "". */
    static String alert() {
        // The latest dialog may already be dismissed or be a progress dialog (not the support
        // AlertDialog); both give "".
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? ((TextView) d.findViewById(R.id.alertTitle)).getText().toString() : "";
    }

    /**
     * Unlike alert(), this does not check that the dialog is showing, so call it only after
     * waitFor has seen the alert.
     */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Unlike AppTestBase.answer, this does not idle the main looper after the click.
     */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(DataService.ADDRESS, Context.MODE_PRIVATE);
    }

    String sms(String what) {
        // The last SMS to MOBILE must contain the given label, ": " and six digits; the test fails
        // if the latest message is of another kind.
        Matcher m = Pattern.compile(what + ": (\\d{6})").matcher(server.lastSms(MOBILE));
        assertTrue(m.find());
        return m.group(1);
    }

    /** The login screen closes with a good login; CabStart resumes and opens the origin map. */
    void loggedIn(LoginActivity login) {
        // Polled because the login request runs off the main thread and finishes the activity only
        // when its answer arrives.
        waitFor("the login to finish", login::isFinishing);
        assertTrue(DataService.loggedIn);
        // Delivers LoginActivity's result to CabStart and resumes it; only then does CabStart
        // start Choose.
        returnTo(cab, login);
        Intent in = shadowOf(cab.get()).getNextStartedActivity();
        assertEquals(Choose.class.getName(), in.getComponent().getClassName());
        // The default 0 makes a missing "type" extra fail the check.
        assertEquals(1, in.getIntExtra("type", 0));
    }

    @Test
    public void signUpWithTheSmsCode() {
        final LoginActivity login = launch();
        // With no saved preferences the first page is the sign-up form, which has the name row.
        assertTrue(shown(login, R.id.nameL));
        type(login, R.id.phone, "0" + MOBILE);
        type(login, R.id.pass, "secret1");
        type(login, R.id.name, "Ali");
        tap(login, R.id.signupB);
        waitFor("the verification page", () -> shown(login, R.id.verifyL));
        // The first tap sent the sign-up and the server texted a code; the same button now sends
        // the code from the verification page.
        type(login, R.id.verify, sms("Verification code"));
        tap(login, R.id.signupB);
        loggedIn(login);
        // The checked values are the ones the test server's login answer fills in; id 1 because
        // this is the only user.
        assertEquals(1, DataService.id);
        assertEquals(7, DataService.carTypName.length);
        assertEquals(4, DataService.carTypIds[3]);
        assertEquals(40000, DataService.minPrices[1], 0);
        assertEquals(35.27381, DataService.zonelat1, 1e-9);
        assertEquals(51.837871, DataService.zonelng2, 1e-9);
        assertEquals(MOBILE + " secret1 Ali 0", prefs().getString("m", "") + " " + prefs().getString("p", "")
                + " " + prefs().getString("name", "") + " " + prefs().getInt("status", -1));
    }

    @Test
    public void savedLoginLogsInByItself() throws Exception {
        // on a Wi-Fi-only tablet: no mobile network at all
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // Without mobile network info the saved credentials must still log in by themselves.
        cab = loggedInStart(MOBILE);
        Intent in = shadowOf(cab.get()).getNextStartedActivity();
        assertEquals(Choose.class.getName(), in.getComponent().getClassName());
        assertEquals(1, in.getIntExtra("type", 0));
        assertEquals(1, DataService.id);
    }

    @Test
    public void logInByHand() throws Exception {
        // The account exists on the server but nothing is saved on the phone, so the sign-up form
        // opens first and loginLink switches to login.
        registeredUser(MOBILE, "secret1", "Ali");
        LoginActivity login = launch();
        tap(login, R.id.loginLink);
        assertTrue(shown(login, R.id.passL) && !shown(login, R.id.nameL));
        type(login, R.id.phone, "98" + MOBILE);
        type(login, R.id.pass, "secret1");
        tap(login, R.id.signupB);
        loggedIn(login);
        assertEquals(MOBILE, prefs().getString("m", ""));
        assertEquals("secret1", prefs().getString("p", ""));
    }

    @Test
    public void unverifiedLoginOpensTheCodePage() {
        // signed up on another phone, the code never entered
        DataService.postOne(DataService.getUrl(server.address(), "reg"), "m=" + MOBILE + "&p=secret1&name=Ali&uu=&pp=", 0);
        // The server has the account but it was never verified, so login is refused with an alert.
        final LoginActivity login = launch();
        tap(login, R.id.loginLink);
        type(login, R.id.phone, MOBILE);
        type(login, R.id.pass, "secret1");
        tap(login, R.id.signupB);
        waitFor("the not-verified alert", () -> alert().equals("عدم فعالسازی"));
        // Confirming the alert switches the screen to the verification page, where the code just
        // texted completes the login.
        ok();
        assertTrue(shown(login, R.id.verifyL));
        type(login, R.id.verify, sms("Verification code"));
        tap(login, R.id.signupB);
        loggedIn(login);
    }

    @Test
    public void forgotPasswordThenLogInAfterARestart() throws Exception {
        registeredUser(MOBILE, "secret1", "Ali");
        final LoginActivity login = launch();
        tap(login, R.id.loginLink);
        tap(login, R.id.forgotLink);
        assertTrue(!shown(login, R.id.passL) && shown(login, R.id.mobileL));
        // A number the server does not know brings an alert and leaves the forgot page open for
        // another try.
        type(login, R.id.phone, "9351234567");
        tap(login, R.id.signupB);
        waitFor("the unknown-mobile alert", () -> alert().equals("شماره موجود نيست"));
        ok();
        type(login, R.id.phone, MOBILE);
        tap(login, R.id.signupB);
        // pageState 2 is the login page, shown once the server has texted a new password.
        waitFor("the login page", () -> login.pageState == 2);
        assertEquals("پسورد جديد برای شما پيامک شد", ShadowToast.getTextOfLatestToast());
        // Status 1 is saved so that the next start opens the login page instead of the sign-up
        // form.
        assertEquals(1, prefs().getInt("status", 0));
        // closed before the SMS came: the next start opens the login page, not the sign-up form
        LoginActivity again = launch();
        assertTrue(shown(again, R.id.passL) && !shown(again, R.id.nameL));
        type(again, R.id.phone, MOBILE);
        // The password to type is the one the server just texted.
        type(again, R.id.pass, sms("New password"));
        tap(again, R.id.signupB);
        loggedIn(again);
    }

    @Test
    public void resendTheCodeAfterARestart() {
        LoginActivity first = launch();
        type(first, R.id.phone, MOBILE);
        type(first, R.id.pass, "secret1");
        type(first, R.id.name, "Ali");
        tap(first, R.id.signupB);
        // Status 2 is saved once the sign-up is sent and the code is awaited.
        waitFor("the sign-up", () -> prefs().getInt("status", 0) == 2);
        String old = sms("Verification code");
        // the code is late; the next start opens the verification page by itself
        final LoginActivity login = launch();
        // Status 2 makes the new start open the verification page.
        assertTrue(shown(login, R.id.verifyL) && !shown(login, R.id.mobileL));
        // On the verification page this link asks to resend the code; the alert's positive button
        // confirms it.
        tap(login, R.id.loginLink);
        ok();
        waitFor("the resent code", () -> "کد فعالسازی مجددا برای شما پيامک شد".equals(ShadowToast.getTextOfLatestToast()));
        // The resent code must differ from the first one.
        assertTrue(!old.equals(sms("Verification code")));
        type(login, R.id.verify, sms("Verification code"));
        tap(login, R.id.signupB);
        loggedIn(login);
    }

    @Test
    public void serverMovedIsSavedAndUsedAfterARestart() throws Exception {
        // Port 0 lets the system pick a free port; the handler answers every path with a body
        // naming the real server in "pp".
        HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] answer = ("{pp:" + server.address() + "}").getBytes();
        moved.createContext("/", x -> {
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        moved.start();
        registeredUser(MOBILE, "secret1", "Ali");
        savedLogin(MOBILE, "secret1", "Ali");
        // The saved address now points at the second server, so the automatic login reaches it
        // first.
        prefs().edit().putString("ip1", "127.0.0.1:" + moved.getAddress().getPort()).commit();
        launch();
        waitFor("the server-moved alert", () -> alert().equals("تغيير سرور"));
        moved.stop(0);
        // On that answer the app saves the named address in place of the old one.
        assertEquals(server.address(), prefs().getString("ip1", ""));
        // its OK button closes the app (System.exit); the user starts it again
        LoginActivity login = launch();
        loggedIn(login);
        // IP1 is loaded from the saved "ip1" at the next start.
        assertEquals(server.address(), DataService.IP1);
    }

    @Test
    public void formChecksAndTheCodePage() {
        // roundMobile strips a leading "0", "98" or "098" and leaves the bare number alone.
        assertEquals(MOBILE, DataService.roundMobile("0" + MOBILE));
        assertEquals(MOBILE, DataService.roundMobile("98" + MOBILE));
        assertEquals(MOBILE, DataService.roundMobile("098" + MOBILE));
        assertEquals(MOBILE, DataService.roundMobile(MOBILE));
        final LoginActivity login = launch();
        type(login, R.id.pass, "secret1");
        type(login, R.id.name, "Ali");
        // The first number starts with 8; the second has only nine digits after its 0; both are
        // refused before any request.
        for (String bad : new String[] {"8121234567", "0912123456"}) {
            type(login, R.id.phone, bad);
            tap(login, R.id.signupB);
            assertTrue(bad, shown(login, R.id.mobErr));
        }
        type(login, R.id.phone, "98" + MOBILE);
        type(login, R.id.pass, "12345");
        tap(login, R.id.signupB);
        // A five-character password is refused, while the "98" form of the mobile is accepted.
        assertTrue(shown(login, R.id.passEr) && !shown(login, R.id.mobErr));
        type(login, R.id.pass, "secret1");
        type(login, R.id.name, "A");
        tap(login, R.id.signupB);
        // A one-letter name is refused once the password is valid.
        assertTrue(shown(login, R.id.nameEr) && !shown(login, R.id.passEr));
        type(login, R.id.name, "Ali");
        type(login, R.id.pass, "رمزعبور۱");
        tap(login, R.id.signupB);
        assertEquals("پسورد نادرست", alert());
        ok();
        assertEquals(null, server.lastSms(MOBILE));
        type(login, R.id.pass, "secret1");
        tap(login, R.id.signupB);
        waitFor("the verification page", () -> shown(login, R.id.verifyL));
        // Codes of five digits, with a letter, or of ten digits are each refused on the phone.
        for (String bad : new String[] {"12345", "12a456", "1234567890"}) {
            type(login, R.id.verify, bad);
            tap(login, R.id.signupB);
            assertTrue(bad, shown(login, R.id.verifyEr));
        }
        String code = sms("Verification code");
        // Picks a six-digit code that cannot equal the real one.
        type(login, R.id.verify, code.equals("123456") ? "654321" : "123456");
        tap(login, R.id.signupB);
        waitFor("the wrong-code alert", () -> alert().equals("کد نامعتبر"));
        ok();
        // A wrong code keeps the verification page open for another try.
        assertTrue(shown(login, R.id.verifyL) && !login.isFinishing());
    }

    @Test
    public void errorAnswersShowTheirAlerts() throws Exception {
        registeredUser(MOBILE, "secret1", "Ali");
        // The server allows two failed logins; the third attempt gets the too-many-failures
        // answer.
        server.setSetting("login.maxFailures", "2");
        final LoginActivity login = launch();
        type(login, R.id.phone, MOBILE);
        type(login, R.id.pass, "secret1");
        type(login, R.id.name, "Ali");
        // Signing up a mobile that is already registered shows the login-failed title with the
        // already-registered message.
        tap(login, R.id.signupB);
        waitFor("already registered", () -> alert().equals(login.getString(R.string.loginfailTitle)));
        assertEquals(login.getString(R.string.loginregfail), message());
        ok();
        // With no sign-ups allowed, a new number is refused as well.
        server.setSetting("reg.maxSignups", "0");
        type(login, R.id.phone, "9351234567");
        tap(login, R.id.signupB);
        waitFor("too many sign-ups", () -> alert().equals("عدم مجوز"));
        ok();
        tap(login, R.id.loginLink);
        type(login, R.id.phone, MOBILE);
        type(login, R.id.pass, "wrong11");
        tap(login, R.id.signupB);
        waitFor("wrong password", () -> alert().equals(login.getString(R.string.loginfailTitle)));
        assertEquals(login.getString(R.string.loginfail), message());
        ok();
        // The same wrong password again reaches the failure limit set above.
        tap(login, R.id.signupB);
        waitFor("too many failures", () -> alert().equals("ورود ناموفق زياد"));
        ok();
        server.stop();
        tap(login, R.id.signupB);
        waitFor("no answer", () -> alert().equals(login.getString(R.string.serverErr)));
        // With the server gone, the login page stays and the user is not logged in.
        assertTrue(login.pageState == 2 && !DataService.loggedIn);
    }
}
