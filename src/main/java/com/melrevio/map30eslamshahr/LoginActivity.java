/*
 * Runs the app's sign-in screen: on each resume it checks the installed Google Play services
 * version, asks for location permission and network, then either logs in automatically with stored
 * credentials or shows one of four forms (register, log in, reset password, enter SMS code). A
 * single pageState value decides which form is visible and which server action the submit button
 * sends. Background AsyncTasks post the form data through DataService and, on success, copy the
 * server's settings, tariffs, zone and any running trip into DataService static fields. startApp
 * then closes the screen. A persisted "status" integer carries the reset or verification step
 * across launches.
 */
package com.melrevio.map30eslamshahr;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared DataService statics (settings, loggedIn, closeApp, server IPs, tariff arrays) are both
 * read and written here, so other screens see whatever the last successful login stored.
 */
public class LoginActivity extends AppCompatActivity
{
    /**
     * These views are bound in init; every method that touches them needs init to have run after
     * setContentView.
     */
    TextView T1, T2, loginLink, forgotLink;
    /**
     * Form rows that ShowSignupDialog shows and hides. progressL is the waiting view; bkL and
     * signupL hold the forms.
     */
    LinearLayout progressL, nameL, passL, verifyL, bkL, signupL, mobileL;
    Button signupB;
    /**
     * Created during field initialisation on the main thread, so runnables posted by the animation
     * timer run on the UI thread and may change views.
     */
    final Handler handler = new Handler();
    /**
     * Only startAnim creates the timer and only stopAnim cancels it. A non-null value means the
     * loading images are still cycling.
     */
    public Timer timerAnim;
	public TimerTask timerAnimTask;
    /**
     * True only between onResume and onPause. Result handlers use it to pick a modal alert while
     * the screen is in front and a Toast otherwise.
     */
    public boolean isInside;
    /**
     * Target of the three-frame loading animation driven by startAnim.
     */
    public ImageView progressI;
    /**
     * Current form: 1 register, 2 log in, 3 password reset, 4 SMS code entry. 0 means no form has
     * been chosen yet. ShowSignupDialog updates it only for values above 0, and submit and link
     * clicks branch on it.
     */
    public int pageState = 0;

    /**
     * Any trip data left in DataService is cleared before the views are bound. The server reply in
     * loginTask can then fill it afresh from its "svr" object.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        DataService.clearService();

        // Binds views and fonts only; the permission, network and login checks start later, from
        // onResume.
        init();
    }

    /**
     * Final step of a successful login. It marks the session as logged in and offers an update
     * when the server reports a newer version. The screen closes whichever button is pressed.
     */
    protected void startApp(double newVersion)
    {
        // Resets the persisted step to 0 so the next launch neither reopens the reset page nor the
        // code page.
        SharedPreferences.Editor settingEdit = DataService.settings.edit();
        settingEdit.putInt("status", 0);
        settingEdit.apply();
        // Setting loggedIn and clearing closeApp also ends PosTask's polling loop, if one is still
        // waiting for network.
        DataService.loggedIn = true;
        DataService.closeApp = false;

        // newVersion defaults to DataService.version in loginTask, so the prompt appears only when
        // the reply carried a strictly larger "version". For example, 3.2 against 3.1 prompts and
        // 3.1 against 3.1 does not.
        if (DataService.version < newVersion) {
            DataService.showAlert(LoginActivity.this, "نسخه جديد", "نسخه جديد نرم افزار در دسترس است. می خواهيد دانلود و نصب شود؟", getResources().getString(R.string.yes),
                    getResources().getString(R.string.no), new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int bNo) {
                    // Button 1 is the positive answer; it opens the store page in a browser before
                    // the activity finishes.
                    if (bNo == 1) { // maket
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://myket.ir/app/com.melrevio.map30eslamshahr"));
                        startActivity(browserIntent);
                    }
                    // finish runs after either button, so declining the update still continues
                    // into the app.
                    finish();
                }
            });
        } else {
            finish();
        }

    }

    /**
     * Chooses the first page from the persisted "status". 1 means a reset SMS was sent, so the
     * login form is shown; 2 means the mobile number awaits its code. Otherwise stored credentials
     * decide between the registration form and a silent login.
     */
    protected void checkUser()
    {
        // Only 1 and 2 are special; any other value, including the default 0, falls through to the
        // credential check.
        int n = DataService.settings.getInt("status", 0);
        if (n == 1) { // reset pass , code is sent
            ShowSignupDialog(2);
        } else if (n == 2) // mobile is not verified
        {
            ShowSignupDialog(4);
        } else {
            // Stored credentials are copied into the fields so the user sees them if the automatic
            // login fails and the form comes back.
            String m = DataService.settings.getString("m", "");
            String p = DataService.settings.getString("p", "");
            String name = DataService.settings.getString("name", "");

            ((EditText) findViewById(R.id.phone)).setText(m);
            ((EditText) findViewById(R.id.pass)).setText(p);

            // Whitespace-only values count as missing, so " " for either field still leads to the
            // registration form.
            if (m.trim().length() == 0 || p.trim().length() == 0) {
                ShowSignupDialog(1);
            } else {
                // Shows the progress view. ShowSignupDialog(0) leaves pageState unchanged, hence
                // the explicit assignment below, so error dialogs return to the login form.
                ShowSignupDialog(0);

                // typ 2 makes loginTask post the "login" action; the stored name travels with it
                // unchanged.
                pageState = 2;
                loginTask t = new loginTask(LoginActivity.this);
                t.m = m;
                t.p = p;
                t.typ = 2;
                t.name = name;
                // From Honeycomb on, plain execute() runs AsyncTasks one at a time. The
                // thread-pool executor keeps this request from queuing behind a PosTask that may
                // still be polling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    t.execute();
                }
            }
        }

    }

    /**
     * Runs on every return to the screen, so the Play services check, permission request and
     * checkUser are repeated each time. Coming back from a browser or dialog can start another
     * automatic login.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Set before any alert is shown, so result handlers use dialogs from here on.
        isInside = true;
        String v = "";
        // The versionName of the installed Google Play services package; v stays "" when the
        // package is not installed.
        try {
            v = getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e1){
        }
        // When the package is missing, goStart runs directly. checkNetMsg then reports the missing
        // services through GoogleApiAvailability.
        if (v!="") {
            try {
                // A dot in the second character means a one-digit major version, e.g. "9.8.7"
                // prompts and "12.5.1" does not. A one-character version such as "9" makes
                // charAt(1) throw, and the catch below simply continues.
                if (v.charAt(1) == '.') {
                    DataService.showAlert(LoginActivity.this, "آپديت گوگل پلی", "گوگل پلی شما قديمي است. می خواهيد بطور خودکار نسخه جديد دانلود و نصب شود", "بله", "خير", new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int bNo) {
                            if (bNo == 1) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/download/com.google.android.gms.apk"));
                                startActivity(browserIntent);
                            }
                            // Continues after either answer, so the user is not blocked even when
                            // declining the update.
                            goStart();
                        }
                    });
                } else {
                    goStart();
                }
            } catch (Exception e1) {
                goStart();
            }
        }else{
            goStart();
        }
    }

    /**
     * checkPermission returns true in every branch, so checkNetMsg runs even while a permission
     * request is still on screen.
     */
    public void goStart()
    {
        if (checkPermission()) {
            checkNetMsg();
        }
    }

    /**
     * The secondary link's meaning follows the current form. On register or reset it goes to
     * login; on login it goes to register; on the code page it offers to resend the SMS.
     */
    public void loginLinkClick(View v)
    {
        if (pageState == 1 || pageState==3) {   // login
            ShowSignupDialog(2);
        }else if (pageState==2){                // signin
            ShowSignupDialog(1);
        }else if (pageState==4) {
            // Resending uses the mobile number saved in settings, not the hidden mobile field,
            // because the code page hides that row.
            DataService.showAlert(LoginActivity.this, "ارسال مجدد کد فعالسازی", "به دليل ترافيک مخابراتی ، کد فعالسازی ممکن است با تاخير برسد. کد فعالسازی مجددا ارسال شود؟", "بله", "خير", new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int bNo) {
                    if (bNo == 1) {
                        // An empty string is sent when no number was ever saved; sendVerifyTask
                        // then shows whatever the server answers.
                        String m = DataService.settings.getString("m", "");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            new sendVerifyTask(m).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            new sendVerifyTask(m).execute();
                    }
                }
            });
        }
    }

    /**
     * On the code page this link restarts registration; on every other page it opens the
     * password-reset form.
     */
    public void forgatClick(View v)
    {
        if (pageState==4)
            ShowSignupDialog(1);
        else
            ShowSignupDialog(3);
    }

    /**
     * Validates the visible form and starts the request that matches pageState: 3 sends a reset, 4
     * submits the SMS code, and any other value registers or logs in. Each call first hides all
     * four error labels, so only the newest problem is shown.
     */
    public void signupClick(View v)
    {
        findViewById(R.id.mobErr).setVisibility(View.GONE);
        findViewById(R.id.passEr).setVisibility(View.GONE);
        findViewById(R.id.nameEr).setVisibility(View.GONE);
        findViewById(R.id.verifyEr).setVisibility(View.GONE);

        EditText mE = ((EditText)findViewById(R.id.phone));
        EditText pE = ((EditText)findViewById(R.id.pass));
        EditText nameE = ((EditText)findViewById(R.id.name));
        EditText verifyE = ((EditText)findViewById(R.id.verify));

        // The mobile number is passed through DataService.roundMobile before checks. Every branch
        // below requires at least 10 characters and a leading '9'.
        String m = DataService.roundMobile(mE.getText().toString());
        if (pageState==3){
            // Same mobile rule as the login form: a 10-character value starting with 9 passes, and
            // one starting with 0 or shorter than 10 shows mobErr.
            if (m.length() >= 10 && m.charAt(0) == '9') {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new forgotTask(m).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new forgotTask(m).execute();
            }
            else {
                findViewById(R.id.mobErr).setVisibility(View.VISIBLE);
                mE.requestFocus();
            }
        }
        else if (pageState==4)
        {
            // The code field is read raw, but every check uses the trimmed value.
            String code = verifyE.getText().toString();
            // Accepts 6 to 9 digits after trimming: "123456" passes, while "12345" or "12a456"
            // shows verifyErr. The length checks also reject an empty string, which the regex
            // alone would allow.
            if (!code.trim().matches("^[0-9]*$") || code.trim().length()<6 || code.trim().length()>9  ) {
                findViewById(R.id.verifyEr).setVisibility(View.VISIBLE);
            }else{
                loginTask t = new loginTask(LoginActivity.this);
                t.m = DataService.settings.getString("m", "");
                t.p = DataService.settings.getString("p", "");
                t.typ = 4;
                // The code travels in the name parameter. Mobile and password come from settings
                // because the code page hides their rows; the -2 branch in loginTask saves them
                // before this page appears.
                t.name = code;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    t.execute();
                }
            }
        }
        else
        {
            // The password is taken untrimmed, so leading or trailing spaces count toward its
            // length and are sent.
            String p = pE.getText().toString();
            String name = nameE.getText().toString();
            boolean isEn = true;
            // Any character above code 127 (non-ASCII, e.g. a Persian digit) rejects the password
            // before the length checks run.
            for (int i = 0; i < p.length(); i++) {
                if (p.charAt(i) > 127) {
                    isEn = false;
                    break;
                }
            }
            if (!isEn) {
                DataService.showAlert(this, "پسورد نادرست", "پسورد را فقط با اعداد و حروف انگليسی وارد کنيد", "بله", "", null);
                return;
            }

            // Checks run in a fixed order (mobile, then password of at least 6, then name of at
            // least 2 on the register form only), and just the first failure is flagged and
            // focused.
            if (m.length() < 10 || m.charAt(0) != '9')
            {
                findViewById(R.id.mobErr).setVisibility(View.VISIBLE);
                mE.requestFocus();
            }
            else if (p.length() < 6)
            {
                findViewById(R.id.passEr).setVisibility(View.VISIBLE);
                pE.requestFocus();
            }
            else if (pageState == 1 && name.length() <2)
            {
                findViewById(R.id.nameEr).setVisibility(View.VISIBLE);
                nameE.requestFocus();
            }
            else
            {
                // Re-applies the current form and clears the labels; the task shows its own
                // ProgressDialog while it runs.
                ShowSignupDialog(pageState);

                loginTask t = new loginTask(LoginActivity.this);
                t.m = m;
                t.p = p;
                // pageState doubles as the request type: 1 posts "reg" and 2 posts "login".
                t.typ = pageState;
                t.name = name;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    t.execute();
                }
            }
        }
    }

    /**
     * Asks for fine location first and coarse location on a later call, both with request code 1.
     * Both rationale branches make the same request. Only when both are granted, and
     * DataService.locating is false, does it start a MyLocation lookup.
     */
    protected boolean checkPermission() {
       if( ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
           if( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.ACCESS_FINE_LOCATION) )
           {
               ActivityCompat.requestPermissions( this, new String[] {  android.Manifest.permission.ACCESS_FINE_LOCATION  },
                       1);
           } else {
               ActivityCompat.requestPermissions( this,
                       new String[] {  android.Manifest.permission.ACCESS_FINE_LOCATION  },
                       1);
           }
       }
       else if( ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
           if( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.ACCESS_COARSE_LOCATION) )
           {
               ActivityCompat.requestPermissions( this, new String[] {  android.Manifest.permission.ACCESS_COARSE_LOCATION  },
                       1);
           } else {
               ActivityCompat.requestPermissions( this,
                       new String[] {  android.Manifest.permission.ACCESS_COARSE_LOCATION  },
                       1);
           }
       }
       else  if (!DataService.locating)
       {
           // Runs only once both permissions are granted. The locating flag keeps repeated resumes
           // from starting a second lookup while one is active.
           MyLocation myLocation = new MyLocation();
           myLocation.getLocation(this);
       }
        // Reached in every branch, so callers cannot tell whether permission is granted yet.
        return true;
    }

    /**
     * Gates the login flow. Without Google Play services the user only gets a download prompt and
     * checkUser is never called. Without network a PosTask waits for connectivity, but checkUser
     * still runs at once, so a login may be tried offline and again when the network returns.
     */
    protected void checkNetMsg()
    {
        // Only a SUCCESS result from GoogleApiAvailability counts; any other status, such as an
        // update being required, shows the prompt.
        if (!isGooglePlayServicesAvailable()) {
            DataService.showAlert(this, "آپديت گوگل پلی", "سرويس گوگل پلی در گوشی شما نصب و يا آپديت نيست. برای استفاده از نرم افزار بايد آن را نصب کنيد", "بله", "", new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int bNo) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/download/com.google.android.gms.apk"));
                    startActivity(browserIntent);
                }
            });
        }else {
            // PosTask runs checkUser a second time once isNetworkOK turns true, unless the app is
            // closing.
            if (!DataService.isNetworkOK(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new PosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new PosTask().execute();
                Toast.makeText(LoginActivity.this, "به اينترنت متصل نيستيد", Toast.LENGTH_LONG).show();
            }
            // Runs immediately in both cases; the offline toast does not stop it.
            checkUser();
        }
    }

    /**
     * True only when Play services report ConnectionResult.SUCCESS for this context.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        return googleAPI.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Clearing isInside makes later results use Toasts, so no modal alert is built for a screen
     * that is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    /**
     * Cancels the loading timer so its task stops posting image changes to this activity after it
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAnim();
    }

    /**
     * Background wait for connectivity. It polls DataService.isNetworkOK twice a second and leaves
     * the loop early if the app is closing or a login has already succeeded.
     */
    class PosTask extends AsyncTask<Void, String, Void> {
        public PosTask() {
        }

        protected Void doInBackground(Void... unused)
        {
            // All three conditions are re-read each pass, so startApp (loggedIn) or closeTheApp
            // (closeApp) end the wait without network.
            while (!DataService.closeApp && !DataService.loggedIn && !DataService.isNetworkOK(LoginActivity.this))
            {
                SystemClock.sleep(500);
            }
            return null;
        }

        protected void onProgressUpdate(String... item) {

        }

        @Override
        protected void onPostExecute(Void param)
        {
            // closeApp is rechecked here because it may have become true while the loop slept.
            if (!DataService.closeApp) checkUser();
        }
    }

    // ---------------------------------------- sendVerifyTask -----------
    class sendVerifyTask extends AsyncTask<String, String, String> {

        /**
         * s holds the raw reply and stays "" when the post throws, which onPostExecute treats as a
         * server error. sMobile is sent unencoded as the m parameter.
         */
        ProgressDialog progDailog;
        String s="";
        String sMobile;

        public sendVerifyTask(String mobile) {
            sMobile = mobile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(LoginActivity.this);
            progDailog.setMessage("ثبت درخواست در سرور...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        }

        /**
         * Shows a cancelable spinner before the request; cancelling it only hides the dialog and
         * the reply is still handled.
         */
        @Override
        protected String doInBackground(String... aurl) {
            String p;
            try {
                p = "m=" + sMobile;
                // Exceptions are swallowed, leaving s at "", so a network failure shows up as the
                // short-reply error in onPostExecute.
                s= DataService.post("sendverify", p,0);
            }catch(Exception e){
            }
            // The return value is unused; results pass through the s field.
            return null;
        }

        /**
         * Maps the reply text: shorter than 3 characters or containing "false" is a server error,
         * "nothing" means the number is not registered, and anything else counts as success.
         * "false" is tested first, so a reply containing both words is treated as an error.
         */
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            if (progDailog != null) progDailog.dismiss();

            try {
                // A reply of "ok" (2 characters) is already too short and counts as an error.
                if (s.length() < 3 || s.contains("false")) {
                    if (isInside) {
                        DataService.showAlert(LoginActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                    }
                } else if (s.contains("nothing")) {
                    if (isInside) {
                        DataService.showAlert(LoginActivity.this, "شماره موجود نيست", "با اين شماره موبايل قبلا ثبت نام نشده است", getString(R.string.ok), "", null);
                    } else {
                        Toast.makeText(LoginActivity.this, "با اين شماره موبايل قبلا ثبت نام نشده است", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "کد فعالسازی مجددا برای شما پيامک شد", Toast.LENGTH_LONG).show();
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    // ---------------------------------------- forgotTask -----------
    class forgotTask extends AsyncTask<String, String, String> {

        ProgressDialog progDailog;
        String s="";
        String sMobile;

        public forgotTask(String mobile) {
            sMobile = mobile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(LoginActivity.this);
            progDailog.setMessage("ثبت درخواست در سرور...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        }

        @Override
        protected String doInBackground(String... aurl) {
            String p;
            try {
                p = "m=" + sMobile;
                // Posts the "forgot" action with the mobile as its only parameter, the same form
                // sendVerifyTask uses for "sendverify".
                s= DataService.post("forgot", p,0);
            }catch(Exception e){
            }
            return null;
        }

        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            if (progDailog != null) progDailog.dismiss();

            try {
                // Same mapping as sendVerifyTask plus "more", the server refusing after too many
                // attempts. Order matters: "false" wins over "nothing", and "nothing" over "more".
                if (s.length() < 3 || s.contains("false")) {
                    if (isInside) {
                        DataService.showAlert(LoginActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                    }
                } else if (s.contains("nothing")) {
                    if (isInside) {
                        DataService.showAlert(LoginActivity.this, "شماره موجود نيست", "با اين شماره موبايل قبلا ثبت نام نشده است", getString(R.string.ok), "", null);
                    } else {
                        Toast.makeText(LoginActivity.this, "با اين شماره موبايل قبلا ثبت نام نشده است", Toast.LENGTH_LONG).show();
                    }
                } else if (s.contains("more")) {
                    if (isInside) {
                        DataService.showAlert(LoginActivity.this, "عدم مجوز", "شما چندین بار از سيستم ثبت نام استفاده نموده ايد! سرور اجازه ارسال فراموشی پسورد را نمی دهد", getString(R.string.ok), "", null);
                    } else {
                        Toast.makeText(LoginActivity.this, "شما چندین بار از سيستم ثبت نام استفاده نموده ايد! سرور اجازه ارسال فراموشی پسورد را نمی دهد", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Only a reply that matches none of the error words reaches here.
                    Toast.makeText(LoginActivity.this, "پسورد جديد برای شما پيامک شد", Toast.LENGTH_LONG).show();

                    // Status 1 is persisted so that checkUser reopens the login form on the next
                    // launch, where the new password from the SMS can be typed.
                    SharedPreferences.Editor settingEdit = DataService.settings.edit();
                    settingEdit.putInt("status", 1);
                    settingEdit.apply();

                    // Switches straight to the login form; ShowSignupDialog also sets pageState to
                    // 2.
                    ShowSignupDialog(2);
                }
            }catch(Exception e)
            {
            }
        }
    }

    // ---------------------------------------- login -----------
    class loginTask extends AsyncTask<Void, String, Void> {
        /**
         * Not cancelable, so the user waits for the reply; it is dismissed first thing in
         * onPostExecute.
         */
        ProgressDialog progDailog;
        /**
         * Request type taken from pageState: 1 posts "reg", 3 "forgot", 4 "verify", and any other
         * value "login".
         */
        public int typ;
        /**
         * Raw server reply. It is reset to "" when the post throws and is later trimmed to its
         * outermost braces before JSON parsing.
         */
        public String res="";
        /**
         * Credentials and name to send. For typ 4 the name field carries the SMS code; after
         * success p may be replaced by the server's "pp".
         */
        public String m="", p="", name="";
        /**
         * Version offered by the reply. It is set only in the success branch and read by the
         * message-dialog callbacks that call startApp.
         */
        public double newVersion;

        /**
         * The context argument is not stored; the task reaches the activity through
         * LoginActivity.this.
         */
        public loginTask(Context context) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(LoginActivity.this);
            progDailog.setMessage("بررسی سرور...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Non-cancelable, unlike the spinners in sendVerifyTask and forgotTask.
            progDailog.setCancelable(false);
            progDailog.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // n counts configured servers: a non-empty IP1_ adds a second and a non-empty IP1__ a
            // third. A non-empty IP1__ gives 3 even when IP1_ is empty.
            int n = 1;
            if (DataService.IP1_ != "") n = 2;
            if (DataService.IP1__ != "") n = 3;

            // With two servers the current second of the minute picks one: an odd second (e.g. 37)
            // switches IP1/IP2 to the alternates, and an even second keeps the current pair.
            if (n == 2) {
                Calendar rightNow = Calendar.getInstance();
                if (rightNow.get(Calendar.SECOND) % 2 == 1) {
                    DataService.IP1 = DataService.IP1_;
                    DataService.IP2 = DataService.IP2_;
                }
            } else if (n == 3) {
                // With three servers, second % 3 chooses: 40 gives 1 and the first alternates, 41
                // gives 2 and the second alternates, 42 gives 0 and keeps the current pair. The
                // switch lasts for later requests too, since the DataService fields stay changed.
                Calendar rightNow = Calendar.getInstance();
                if (rightNow.get(Calendar.SECOND) % 3 == 1) {
                    DataService.IP1 = DataService.IP1_;
                    DataService.IP2 = DataService.IP2_;
                } else if (rightNow.get(Calendar.SECOND) % 3 == 2) {
                    DataService.IP1 = DataService.IP1__;
                    DataService.IP2 = DataService.IP2__;
                }
            }

            // Each attempt starts from status 0. The success and -2 branches set the step they
            // need again, so a failed request leaves nothing pending.
            SharedPreferences.Editor settingEdit = DataService.settings.edit();
            settingEdit.putInt("status", 0);
            settingEdit.apply();

            try {
                // Password and name are URL-encoded as UTF-8, while m is added as given.
                // signupClick has already limited it to a validated value.
                String param = "m=" + m   + "&k=API_KEY_PLACEHOLDER&p=" + URLEncoder.encode(p, "UTF-8")+"&name="+ URLEncoder.encode(name, "UTF-8");
                // The action name is picked from typ; the same parameter set goes to every action.
                String action = "login";
                if (typ==1) action = "reg";
                else if (typ == 3) action = "forgot";
                else if (typ == 4) action = "verify";
                // Any exception (encoding or network) leaves res as "", which onPostExecute
                // reports through goerror.
                res = DataService.post(action, param, 0);
            }catch(Exception e){
                res = "";
            }

            return null;
        }

        protected void onProgressUpdate(String... item) {

        }

        @Override
        protected void onPostExecute(Void param) {
        try {
            if (progDailog != null) progDailog.dismiss();

            // Needs at least 2 non-blank characters plus both braces; otherwise the generic
            // server-error path runs.
            if (res.trim().length() < 2 || !res.contains("{") || !res.contains("}")) {
                goerror();
                return;
            }

            // Cuts from the first '{' to the last '}', so "xx{\"res\":1}yy" becomes "{\"res\":1}"
            // before parsing.
            res = res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1);
            JSONObject r;
            // A short reply starting "{pp:" announces a new server instead of a login result. For
            // "{pp:abc}" the text from index 4 to the last brace, "abc", becomes the stored ip1
            // and ip2 is cleared.
            if (res.length()<25 && res.contains("{pp:")){
                // change server ip
                SharedPreferences.Editor settingEdit = DataService.settings.edit();
                // indexOf("{") is 0 after the trimming above, so +4 skips exactly "{pp:".
                settingEdit.putString("ip1", res.substring(res.indexOf("{")+4, res.lastIndexOf("}")));
                settingEdit.putString("ip2", "");
                settingEdit.apply();
                DataService.showAlert(LoginActivity.this, "تغيير سرور", "محل سرور تغيير کرده است. نرم افزار بطور خودکار به سرور جديد وصل خواهد شد. لطفا نرم افزار را مجددا اجرا نماييد", getResources().getString(R.string.yes),
                        "", new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int bNo) {
                        DataService.closeTheApp(LoginActivity.this);
                    }
                });
                // The app is closed from the alert callback so the next start uses the stored
                // server.
                return;
            }else{
                r = new JSONObject(res);
            }

            // res codes: 1 success, -1 rejected, -2 unverified or blocked registration, -3 lockout
            // or wrong code; any other number shows the generic server error with a call option. A
            // missing "res" key throws and ends in goerror.
            if (r.getInt("res") == 1) {
                // uu and pp are set before the reply's "pp" may replace p below, so DataService.pp
                // keeps the password as typed.
                DataService.uu = m;
                DataService.pp = p;
                // A reset reply (typ 3) saves nothing, so the stored credentials remain until the
                // user logs in with the new password.
                if (typ != 3) {
                    SharedPreferences.Editor settingEdit = DataService.settings.edit();
                    // For typ 4 the stored mobile and name are kept because name holds the SMS
                    // code here.
                    if (typ != 4) settingEdit.putString("m", m);
                    settingEdit.putInt("status", 0);
                    // A server-issued password replaces the typed one in settings, so later
                    // automatic logins use it.
                    if (r.has("pp"))
                        p = r.getString("pp");
                    settingEdit.putString("p", p);
                    if (typ != 4) settingEdit.putString("name", name);

                    settingEdit.apply();
                }
                // A registration the server accepted but reports as "reged": false still needs the
                // SMS code. Status 2 makes checkUser return to the code page on the next launch.
                if (typ == 1 && r.has("reged") && !r.getBoolean("reged")) {
                    SharedPreferences.Editor settingEdit = DataService.settings.edit();
                    settingEdit.putInt("status", 2);
                    settingEdit.apply();

                    ShowSignupDialog(4);
                } else if (typ == 3) {
                    // Status 1 makes checkUser show the login form next launch, matching
                    // forgotTask's success path.
                    SharedPreferences.Editor settingEdit = DataService.settings.edit();
                    settingEdit.putInt("status", 1);
                    settingEdit.apply();

                    ShowSignupDialog(2);

                    if (isInside) {
                        DataService.showAlert(LoginActivity.this, "فراموشی پسورد", "پسورد جديد به شماره موبايل ثبت نام شده پيامک شد. ممکن است به دليل ترافيک مخابراتی کمی با تاخير برسد", "بله", "", null);
                    } else {
                        Toast.makeText(LoginActivity.this, "پسورد جديد به شماره موبايل ثبت نام شده پيامک شد", Toast.LENGTH_LONG).show();
                    }
                } else {

                    // Normal login or successful verification: the rest of this branch fills
                    // DataService from the reply, then calls startApp.
                    SharedPreferences.Editor settingEdit = DataService.settings.edit();
                    settingEdit.putInt("status", 0);
                    settingEdit.apply();

                    // "id" is read with getInt and has no null check, so a reply without it throws
                    // and ends in goerror.
                    DataService.id = r.getInt("id");
                    DataService.idS = String.valueOf(DataService.id);
                    if (r.isNull("payurl"))
                        DataService.payURL = "";
                    else
                        DataService.payURL = r.getString("payurl");
                    // && binds tighter than ||, so the URL is replaced when it contains "self" or
                    // is 2 to 9 characters long; "" and one-character values are kept as they are.
                    // The replacement points at the pay start page on the current IP1.
                    if (DataService.payURL.contains("self") || DataService.payURL.length() < 10 && DataService.payURL.length() > 1)
                        DataService.payURL = "http://" + DataService.IP1 + "/mc/pay/start.php";
                    if (r.isNull("payDef"))
                        DataService.payDef = 200000;
                    else
                        DataService.payDef = r.getDouble("payDef");

                    // Null or missing "isrial" defaults to true and picks the first currency
                    // label; false picks the second.
                    if (r.isNull("isrial"))
                        DataService.isrial = true;
                    else
                        DataService.isrial = r.getBoolean("isrial");
                    if (DataService.isrial)
                        DataService.moneyStr = "ريال";
                    else
                        DataService.moneyStr = "تومان";
                    // A currency text longer than one character overrides the label and forces
                    // isrial true with isothercurency set.
                    if (!r.isNull("curency") && r.getString("curency").length() > 1) {
                        DataService.moneyStr = r.getString("curency");
                        DataService.isrial = true;
                        DataService.isothercurency = true;
                    } else {
                        DataService.isothercurency = false;
                    }

                    // Each optional flag below falls back to a fixed default when the key is null
                    // or missing: payinternal true; supportCall "", directCalc, directpay,
                    // serveronly, serverclient and roundto500 false.
                    if (r.isNull("payinternal"))
                        DataService.payinternal = true;
                    else
                        DataService.payinternal = r.getBoolean("payinternal");

                    if (r.isNull("support"))
                        DataService.supportCall = "";
                    else
                        DataService.supportCall = r.getString("support");

                    if (r.isNull("directcalc"))
                        DataService.directCalc = false;
                    else
                        DataService.directCalc = r.getBoolean("directcalc");

                    if (r.isNull("directpay"))
                        DataService.directpay = false;
                    else
                        DataService.directpay = r.getBoolean("directpay");

                    if (r.isNull("serveronly"))
                        DataService.serveronly = false;
                    else
                        DataService.serveronly = r.getBoolean("serveronly");

                    if (r.isNull("serverclient"))
                        DataService.serverclient = false;
                    else
                        DataService.serverclient = r.getBoolean("serverclient");

                    if (r.isNull("roundto500"))
                        DataService.roundto500 = false;
                    else
                        DataService.roundto500 = r.getBoolean("roundto500");

                    // A non-numeric "lyoff" makes getDouble throw; the local catch sets 0 so the
                    // rest of the reply is still processed.
                    try {
                        if (r.isNull("lyoff"))
                            DataService.lyoff = 0;
                        else
                            DataService.lyoff = r.getDouble("lyoff");
                    }catch(Exception e){
                        DataService.lyoff = 0;
                    }

                    // Static points are used only when both "points" and "pointprices" are present
                    // and not null.
                    if (!r.isNull("points") && !r.isNull("pointprices")) {
                        DataService.isStaticPoints = true;
                        // points come as speed-lat-lng triples
                        DataService.ourpoints = r.getString("points").split("-");
                        DataService.ourpointLocs.clear();
                        // The bound length - 2 keeps i + 2 inside the array. "5-35.1-51.2" has 3
                        // parts and gives one location; a trailing incomplete group is ignored.
                        for (int i = 0; i < DataService.ourpoints.length - 2; i += 3) {
                            // An empty speed slot skips its whole triple, and a triple that fails
                            // number parsing is dropped by the empty catch, so ourpointLocs can
                            // hold fewer entries than the triples count.
                            if (DataService.ourpoints[i].isEmpty()) continue;
                            Location loc = new Location("gps");
                            try {
                                loc.setLatitude (Double.valueOf(DataService.ourpoints[i + 1]) );
                                loc.setLongitude(Double.valueOf(DataService.ourpoints[i + 2]));
                                loc.setSpeed(Float.valueOf(DataService.ourpoints[i]));
                                DataService.ourpointLocs.add(loc);
                            }catch(Exception e){
                            }
                        }

                        // prices always receives exactly 9 entries, one per key 1 to 9, with "-"
                        // for any key not found.
                        DataService.prices.clear();
                        int k = 0;
                        String s = r.getString("pointprices");
                        // The search resumes at k, the end of the last value found, so keys must
                        // appear in ascending order. A key placed before an earlier one is missed
                        // and gets "-".
                        for (int i = 1; i <= 9; i++) {
                            // Trace for ":1:100\n:2:200": key 1 is at j = 0, the next ':' after
                            // index 4 is 7, giving "100\n", trimmed to "100". Key 2 is at 7, no
                            // later ':' so k = 13, giving "200". Keys 3 to 9 give "-".
                            int j = s.indexOf(":" + String.valueOf(i) + ":", k);
                            if (j == -1) {
                                DataService.prices.add("-");
                                continue;
                            }
                            // Searching from j + 4 skips the key's closing ':' and the value's
                            // first character. Without a later ':' the value runs to the end of
                            // the string.
                            k = s.indexOf(':', j + 4);
                            if (k == -1) k = s.length();
                            String s2 = s.substring(j + 3, k);
                            // Two passes remove a trailing "\r\n" pair, one character each.
                            if (s2.charAt(s2.length() - 1) == '\n' || s2.charAt(s2.length() - 1) == '\r')
                                s2 = s2.substring(0, s2.length() - 1);
                            if (s2.charAt(s2.length() - 1) == '\n' || s2.charAt(s2.length() - 1) == '\r')
                                s2 = s2.substring(0, s2.length() - 1);
                            DataService.prices.add(s2);
                        }
                    } else {
                        DataService.isStaticPoints = false;
                    }

                    // Defaults to the running version so startApp shows no update prompt when the
                    // reply has no "version".
                    newVersion = DataService.version;
                    if (!r.isNull("version"))
                        newVersion = r.getDouble("version");
                    // "ip2" is read whenever "ip1" is present, so both keys must come together or
                    // getString throws.
                    if (r.has("ip1")) {
                        String ip1, ip2;
                        // When the server in use matches the reply's ip2, the stored pair is
                        // swapped so the current server stays first. With IP1 "b" and reply ip1
                        // "a", ip2 "b", the store gets ip1 "b" and ip2 "a".
                        if (DataService.IP1.equals(r.getString("ip2"))) {
                            ip2 = r.getString("ip1");
                            ip1 = DataService.IP1;
                        } else {
                            ip1 = r.getString("ip1");
                            ip2 = r.getString("ip2");
                        }
                        SharedPreferences.Editor editor = DataService.settings.edit();
                        editor.putString("ip2", ip2);
                        editor.putString("ip1", ip1);
                        editor.apply();
                    }

                    // check last service
                    try
                    {
                    // Restores a trip still open on the server. Any missing required key in "svr"
                    // throws, and the catch below clears all trip data instead of failing the
                    // login.
                    if (r.has("svr") && !r.isNull("svr")) {
                        JSONObject svr = r.getJSONObject("svr");
                        if (svr.isNull("Fromlat"))
                            DataService.fromLat = 0;
                        else
                            DataService.fromLat = svr.getDouble("Fromlat");
                        if (svr.isNull("Fromlng"))
                            DataService.fromLng = 0;
                        else
                            DataService.fromLng = svr.getDouble("Fromlng");
                        if (svr.isNull("FromAddress")) DataService.fromAddress = "";
                        else DataService.fromAddress = svr.getString("FromAddress");

                        if (svr.isNull("Tolat"))
                            DataService.toLat = 0;
                        else
                            DataService.toLat = svr.getDouble("Tolat");
                        if (svr.isNull("Tolng"))
                            DataService.toLng = 0;
                        else
                            DataService.toLng = svr.getDouble("Tolng");
                        if (svr.isNull("ToAddress")) DataService.toAddress = "";
                        else DataService.toAddress = svr.getString("ToAddress");

                        if (svr.isNull("To2lat"))
                            DataService.to2Lat = 0;
                        else
                            DataService.to2Lat = svr.getDouble("To2lat");
                        if (svr.isNull("To2lng"))
                            DataService.to2Lng = 0;
                        else
                            DataService.to2Lng = svr.getDouble("To2lng");
                        if (svr.isNull("To2Address")) DataService.to2Address = "";
                        else
                            DataService.to2Address = svr.getString("To2Address");

                        // The stored price is the sum of "BPrice" and "SPrice"; both keys are
                        // required.
                        DataService.finalPrice = svr.getDouble("BPrice") + svr.getDouble("SPrice"); // final price
                        DataService.svrID = svr.getInt("ID");
                        // ServerSvrID starts as the local "ID" and is replaced only when the
                        // object also carries "serverID".
                        DataService.ServerSvrID = svr.getInt("ID");
                        if (svr.has("serverID")){
                            DataService.ServerSvrID = svr.getInt("serverID");
                        }
                        DataService.driverID = svr.getInt("DriverID");
                        // With serveronly set, the driver id from the trip is dropped to 0 even
                        // when one was sent.
                        if (DataService.serveronly) DataService.driverID = 0;
                        DataService.willBack = svr.getInt("Willback") == 1;

                        // The driver and agency fields are read only when "drivername" exists.
                        // Having them marks the service as started, and every driver key listed
                        // here must then be present.
                        if (svr.has("drivername")) {
                            DataService.driverCode = svr.getInt("drivercode");
                            DataService.AjancID = svr.getInt("driverajancid");
                            DataService.ClientIP = svr.getString("driverajancip").trim();
                            DataService.driverName = svr.getString("drivername");
                            DataService.ajancName  = svr.getString("AjancName");
                            DataService.ajancPhone = svr.getString("Phone");
                            DataService.driverMobile = svr.getString("drivermobile");
                            DataService.driverCar = svr.getString("drivercar");
                            DataService.driverColor = svr.getString("drivercolor");
                            DataService.driverPelak = svr.getString("driverpelak");
                            DataService.serviceStarted = true;
                        }
                    }
                    }catch(Exception e){
                        // Leaves no partly filled trip: clearService resets what the lines above
                        // may already have set.
                        DataService.clearService();
                    }

                    // "min", "carTyp" and "zone" have no null checks; if any is missing the outer
                    // catch sends the user to goerror and startApp never runs.
                    JSONArray stops = r.getJSONArray("min");
                    DataService.minNames = new String[stops.length()];
                    DataService.minPrices = new double[stops.length()];
                    for (int i = 0; i < stops.length(); i++) {
                        DataService.minNames[i] = stops.getJSONObject(i).getString("name");
                        DataService.minPrices[i] = stops.getJSONObject(i).getDouble("price");
                    }
                    // All twelve arrays are sized from the same length, so index i refers to the
                    // same car type in each.
                    JSONArray carTypes = r.getJSONArray("carTyp");
                    DataService.carTypName = new String[carTypes.length()];
                    DataService.carTypIds  = new int[carTypes.length()];
                    DataService.carTypBackInc = new double[carTypes.length()];
                    DataService.carTypStartPrice = new double[carTypes.length()];
                    DataService.carTypMinPrice = new double[carTypes.length()];
                    DataService.carTypKmPrice = new double[carTypes.length()];
                    DataService.carTypExtraKMPrice = new double[carTypes.length()];
                    DataService.carTypExtraKM = new double[carTypes.length()];
                    DataService.carTypMinKM = new double[carTypes.length()];
                    DataService.carTypNightInc = new double[carTypes.length()];
                    DataService.carTypNightStart = new int[carTypes.length()];
                    DataService.carTypNightEnd = new int[carTypes.length()];
                    for (int i = 0; i < carTypes.length(); i++) {
                        DataService.carTypName[i] = carTypes.getJSONObject(i).getString("name");
                        DataService.carTypIds[i] = carTypes.getJSONObject(i).getInt("id");
                        DataService.carTypBackInc[i] = carTypes.getJSONObject(i).getDouble("backinc");
                        DataService.carTypStartPrice[i] = carTypes.getJSONObject(i).getDouble("startPrice");
                        DataService.carTypMinPrice[i] = carTypes.getJSONObject(i).getDouble("minPrice");
                        DataService.carTypKmPrice[i] = carTypes.getJSONObject(i).getDouble("kmPrice");
                        DataService.carTypExtraKMPrice[i] = carTypes.getJSONObject(i).getDouble("extraKMPrice");
                        DataService.carTypExtraKM[i] = carTypes.getJSONObject(i).getDouble("extraKM");
                        DataService.carTypMinKM[i] = carTypes.getJSONObject(i).getDouble("minKM");
                        // Night fields are read only when "nightInc" exists; otherwise they stay
                        // at the 0 the new arrays start with.
                        if (carTypes.getJSONObject(i).has("nightInc")) {
                            DataService.carTypNightInc[i] = carTypes.getJSONObject(i).getDouble("nightInc");
                            DataService.carTypNightStart[i] = carTypes.getJSONObject(i).getInt("nightStart");
                            DataService.carTypNightEnd[i] = carTypes.getJSONObject(i).getInt("nightEnd");
                        }
                    }
                    // The zone's four bounds are required numbers; any missing one aborts the
                    // login through goerror.
                    JSONObject zn = r.getJSONObject("zone");
                    DataService.zonelat1 = zn.getDouble("lat1");
                    DataService.zonelat2 = zn.getDouble("lat2");
                    DataService.zonelng1 = zn.getDouble("lng1");
                    DataService.zonelng2 = zn.getDouble("lng2");

                    // "msgfrombase" takes priority over "msgstart"; with either present, startApp
                    // waits until the message dialog is dismissed.
                    if (r.has("msgfrombase")) {
                        DataService.showAlert(LoginActivity.this, "پيام مرکز", r.getString("msgfrombase"), getResources().getString(R.string.yes),
                                "", new DataService.DialogInterface() {
                            @Override
                            public void onDialogFinished(int bNo) {
                                startApp(newVersion);
                            }
                        });
                    }else if (r.has("msgstart")) {
                        DataService.showAlert(LoginActivity.this, "پيام مرکز", r.getString("msgstart"), getResources().getString(R.string.yes),
                                "", new DataService.DialogInterface() {
                            @Override
                            public void onDialogFinished(int bNo) {
                                startApp(newVersion);
                            }
                        });
                    } else {
                        startApp(newVersion);
                    }
                }
            } else if (r.getInt("res") == -1) {
                // typ 3 has no -1 message, so a rejected reset ends with no feedback and the
                // progress dialog already closed.
                if (isInside) {
                    if (typ == 2)
                        DataService.showAlert(LoginActivity.this, getResources().getString(R.string.loginfailTitle), getResources().getString(R.string.loginfail), getResources().getString(R.string.yes),
                                "", ErrorFinished());
                    else if (typ == 1)
                        DataService.showAlert(LoginActivity.this, getResources().getString(R.string.loginfailTitle), getResources().getString(R.string.loginregfail), getResources().getString(R.string.yes),
                                "", ErrorFinished());
                    else if (typ == 4)
                        DataService.showAlert(LoginActivity.this, "ناموفق", "ثبت نام شما موجود نيست شايد منقضی شده است لطفا مجددا ثبت نام نماييد", getResources().getString(R.string.yes),
                                "", ErrorFinished());
                } else {
                    if (typ == 2)
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.loginfail), Toast.LENGTH_LONG).show();
                    else if (typ == 1)
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.loginregfail), Toast.LENGTH_LONG).show();
                    else if (typ == 4)
                        Toast.makeText(LoginActivity.this, "ثبت نام شما موجود نيست شايد منقضی شده است لطفا مجددا ثبت نام نماييد", Toast.LENGTH_LONG).show();
                }
            } else if (r.getInt("res") == -2) {
                // For a login of an unverified number, mobile and password are saved so the code
                // page can send them, and the user is moved to that page. Any other type with -2
                // shows the too-many-registrations message.
                if (typ == 2) {
                    // the verification page (verify, sendverify) reads the mobile and password from the settings
                    DataService.settings.edit().putString("m", m).putString("p", p).apply();
                    if (isInside) {
                        DataService.showAlert(LoginActivity.this, "عدم فعالسازی", "شماره موبايل شما تاييد نشده است. لطفا کد فعالسازی که پيامک شده است را وارد نماييد. ممکن است به دليل ترافيک مخابراتی پيامک با مقداری تاخير برسد", getString(R.string.ok), "", null);
                    } else {
                        Toast.makeText(LoginActivity.this, "شماره موبايل شما تاييد نشده است. لطفا کد فعالسازی که پيامک شده است را وارد نماييد", Toast.LENGTH_LONG).show();
                    }
                    ShowSignupDialog(4);
                } else {
                    if (isInside) {
                        DataService.showAlert(LoginActivity.this, "عدم مجوز", "شما چندین بار از سيستم ثبت نام استفاده نموده ايد! سرور پاسخگو نيست", getString(R.string.ok), "", null);
                    } else {
                        Toast.makeText(LoginActivity.this, "شما چندین بار از سيستم ثبت نام استفاده نموده ايد! سرور پاسخگو نيست", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (r.getInt("res") == -3) {
                // For a login, -3 means too many failed attempts. For the other types it is shown
                // as an invalid SMS code.
                if (typ == 2) {
                    if (isInside) {
                        DataService.showAlert(LoginActivity.this, "ورود ناموفق زياد", "تعداد ورود ناموفق شما زياد بوده است. سرور تا 2 ساعت اجازه ورود نمی دهد. لطفا از قسمت فراموشی پسورد اقدام نماييد", getString(R.string.ok), "", null);
                    } else {
                        Toast.makeText(LoginActivity.this, "تعداد ورود ناموفق شما زياد بوده است. سرور تا 2 ساعت اجازه ورود نمی دهد. لطفا از قسمت فراموشی پسورد اقدام نماييد", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (isInside) {
                        DataService.showAlert(LoginActivity.this, "کد نامعتبر", "کد فعالسازی نامعتبر است", getString(R.string.ok), "", null);
                    } else {
                        Toast.makeText(LoginActivity.this, "کد فعالسازی نامعتبر است", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Unknown res values use the same dialog as goerror; button 2 dials
                // DataService.supportCall, which a failed login may have left unset.
                if (isInside)
                    DataService.showAlert(LoginActivity.this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFullCall),
                            getResources().getString(R.string.yes), getResources().getString(R.string.callPhone), new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int bNo) {
                            // Button 2 is the call option; either button then re-shows the form
                            // for pageState.
                            if (bNo == 2) {
                                Intent callIntent = new Intent(Intent.ACTION_VIEW);
                                callIntent.setData(Uri.parse("tel:" + DataService.supportCall));
                                startActivity(callIntent);
                            }
                            ShowSignupDialog(pageState);
                        }
                    });
                else
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
            }
            } catch(Exception e){
                // Catches JSON type errors and missing required keys from the whole success
                // branch. Values already written to DataService before the failure stay as they
                // are.
                goerror();
            }
        }

        /**
         * Shared reply for empty, malformed or unparsable responses. In front it shows an alert
         * with a call option, otherwise a Toast. Only the alert's callback restores the form, so
         * from the background the progress view started by checkUser can stay on screen.
         */
        private void goerror() {
            if (isInside)
                DataService.showAlert(LoginActivity.this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFullCall),
                        getResources().getString(R.string.yes), getResources().getString(R.string.callPhone), new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int bNo) {
                        if (bNo == 2) {
                            Intent callIntent = new Intent(Intent.ACTION_VIEW);
                            callIntent.setData(Uri.parse("tel:" + DataService.supportCall));
                            startActivity(callIntent);
                        }
                        ShowSignupDialog(pageState);
                    }
                });
            else
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
        }

        /**
         * Re-shows the current form at once, when the alert arguments are being built, and hands
         * showAlert a null callback.
         */
        private DataService.DialogInterface ErrorFinished() {
            ShowSignupDialog(pageState);
            return null;
        }

    }

    /**
     * Shows a three-frame loading loop. Images change once a second after a one-second delay, and
     * each tick is posted to the UI thread through handler.
     */
    public void startAnim()
    {
        // Cancelling first means repeated calls never leave two timers swapping images.
        stopAnim();
        timerAnim = new Timer();
        timerAnimTask = new TimerTask() {
            public void run() {
                // TimerTask.run executes on the Timer's own thread, so the view update is posted
                // to the main-thread handler.
                handler.post(new Runnable() {
                    public void run() {
                        AnimC++;
                        // Counts 0, 1, 2 and wraps to 0; starting from 0, the first tick shows
                        // load2, then load3, then load1.
                        if (AnimC==3) AnimC = 0;
                        if (AnimC == 0) {
                            progressI.setImageResource(R.mipmap.load1);
                        } else if (AnimC == 1) {
                            progressI.setImageResource(R.mipmap.load2);
                        } else {
                            progressI.setImageResource(R.mipmap.load3);
                        }
                    }});
                }};

        // Reset after the task is built so each start begins from the same frame sequence.
        AnimC = 0;
        timerAnim.schedule(timerAnimTask, 1000, 1000);
    }

    /**
     * Timer.cancel stops future ticks; runnables already posted to handler can still run once.
     */
    private void stopAnim()
    {
        if (timerAnim != null) {
            timerAnim.cancel();
            timerAnim = null;
        }
    }

    /**
     * Frame counter used only by the animation runnable, on the UI thread.
     */
    public int AnimC;

    /**
     * Back ends the app through DataService.closeTheApp instead of just leaving this screen, and
     * returning true stops the default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DataService.closeTheApp(this);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Switches the screen between the progress view (0) and the four forms, and hides every error
     * label on the way. Values above 0 also become pageState and stop the animation. forgotLink is
     * hidden first and turned on again only for the login and code forms.
     */
    private void ShowSignupDialog(int typ)
    {
        findViewById(R.id.mobErr).setVisibility(View.GONE);
        findViewById(R.id.passEr).setVisibility(View.GONE);
        findViewById(R.id.nameEr).setVisibility(View.GONE);
        findViewById(R.id.verifyEr).setVisibility(View.GONE);

        // typ 0 keeps pageState, so a following submit or error dialog still refers to the last
        // form shown.
        if (typ > 0) {
            pageState = typ;
            stopAnim();
            progressL.setVisibility(View.GONE);
            forgotLink.setVisibility(View.GONE);
            bkL.setVisibility(View.VISIBLE);
            signupL.setVisibility(View.VISIBLE);
            // Login form: mobile and password rows, with the links to registration and password
            // reset.
            if (typ == 2) {
                nameL.setVisibility(View.GONE);
                passL.setVisibility(View.VISIBLE);
                mobileL.setVisibility(View.VISIBLE);
                verifyL.setVisibility(View.GONE);
                loginLink.setVisibility(View.VISIBLE);
                forgotLink.setVisibility(View.VISIBLE);
                signupB.setText("ورود");
                T1.setText("ورود به نرم افزار");
                T2.setText("نام کاربری و پسورد خود را وارد کنيد");
                loginLink.setText("ثبت نام نکرده ايد. اينجا ثبت نام کنيد");
            } else if (typ == 1) {
                nameL.setVisibility(View.VISIBLE);
                passL.setVisibility(View.VISIBLE);
                mobileL.setVisibility(View.VISIBLE);
                verifyL.setVisibility(View.GONE);
                loginLink.setVisibility(View.VISIBLE);
                T2.setText("برای ثبت نام موارد زير را پر کنيد");
                signupB.setText("ثبت نام");
                T1.setText(getString(R.string.signin));
                loginLink.setText(getString(R.string.loginLink));
            } else if (typ==4) {
                nameL.setVisibility(View.GONE);
                passL.setVisibility(View.GONE);
                mobileL.setVisibility(View.GONE);
                verifyL.setVisibility(View.VISIBLE);
                forgotLink.setVisibility(View.VISIBLE);
                T2.setText("کد دريافتی از طريق پيامک را وارد کنيد");
                signupB.setText("ارسال");
                T1.setText("تاييد شماره موبايل");
                loginLink.setText(getString(R.string.resend));
                forgotLink.setText(getString(R.string.resignup));
            } else { // 3
                // Reset form (any typ other than 1, 2 and 4). Only the name and password rows are
                // hidden; the mobile, code-row and loginLink visibility stay as the previous form
                // set them.
                nameL.setVisibility(View.GONE);
                passL.setVisibility(View.GONE);
                loginLink.setText("برگشت");
                signupB.setText("ريست پسورد");
                T1.setText("فراموشی پسورد");
                T2.setText("پسورد جديد مربوط به شماره موبايل زیر به همين شماره پيامک خواهد شد");
            }
        } else {
            // The forms are hidden while the progress view and its animation run, until a result
            // calls this method again with a form number.
            progressL.setVisibility(View.VISIBLE);
            bkL.setVisibility(View.GONE);
            signupL.setVisibility(View.GONE);
            startAnim();
        }
    }

    /**
     * Must run after setContentView and before anything calls ShowSignupDialog, which uses the
     * fields bound here. Fonts come from DataService.Titr and DataService.Roya.
     */
    private void init()
    {
        progressL = (LinearLayout) findViewById(R.id.progL);
        nameL = (LinearLayout) findViewById(R.id.nameL);
        passL = (LinearLayout) findViewById(R.id.passL);
        verifyL = (LinearLayout) findViewById(R.id.verifyL);
        bkL = (LinearLayout) findViewById(R.id.bkL);
        signupL = (LinearLayout) findViewById(R.id.signupL);
        mobileL = (LinearLayout) findViewById(R.id.mobileL);

        progressI = (ImageView) findViewById(R.id.progressI);
        T1 = (TextView) findViewById(R.id.T1);
        T2 = (TextView) findViewById(R.id.T2);
        loginLink = (TextView) findViewById(R.id.loginLink);
        forgotLink = (TextView) findViewById(R.id.forgotLink);

        T1.setTypeface(DataService.Titr);
        T2.setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.T3)).setTypeface(DataService.Titr);
        loginLink.setTypeface(DataService.Roya);
        forgotLink.setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.T4)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.T5)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.T6)).setTypeface(DataService.Roya);

        ((EditText)findViewById(R.id.name)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.phone)).setTypeface(DataService.Roya);

        signupB = (Button)findViewById(R.id.signupB);
        signupB.setTypeface(DataService.Roya);
    }

}
