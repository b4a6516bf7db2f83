/*
 * Holds the app's process-wide state in static fields and offers static helpers around it:
 * settings load, HTTP form posts, string splitting, formatting, location and connectivity checks,
 * and dialogs. CheckSettings must run before post or addShortcut, because both write to the
 * SharedPreferences it opens, and it also installs the cookie store that postOne's connections
 * share. post adds the uu and pp fields, sends through postOne to IP1, and on an empty reply swaps
 * to IP2 and saves the new order. MyLocation feeds fixes into updatePos, which fills myLat, myLng
 * and mySpeed.
 */
package com.melrevio.map30eslamshahr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class DataService {
    public final static int Version = 1;
    public static final String ADDRESS = "com.melrevio.map30eslamshahr.settings";

    /**
     * Null until CheckSettings runs; post and addShortcut dereference it.
     */
    public static SharedPreferences settings;
    public static int AjancID;
    public static String ajancName;
    public static String ajancPhone;
    public static double zonelat1;
    public static double zonelng1;
    public static double zonelat2;
    public static double zonelng2;
    public static Bitmap svrBm;
    public static LinearLayout placeHolder;
    public static String selectedAddress = "";
    public static int driverCode;
    public static int offCode;
    public static int driverID;
    public static String driverCar;
    public static String driverColor;
    public static double[] carTypMinKM;
    public static double[] carTypMinPrice;
    public static double[] carTypExtraKM;
    public static double[] carTypExtraKMPrice;
    public static double[] carTypBackInc;
    public static double[] carTypKmPrice;
    public static double[] carTypNightInc;
    public static double[] carTypStartPrice;
    public static int[] carTypNightStart;
    public static int[] carTypNightEnd;
    public static int[] carTypIds;
    public static String[] carTypName;
    public static String[] minNames;
    public static double[] minPrices;
    public static String driverName;
    public static String driverPelak;
    public static String driverMobile;
    public static int carType = 1;

    public static ArrayList<Places.Place> places = new ArrayList<>();

    public static double selectedLat = 0;
    public static double selectedLng = 0;
    public static double lyoff = 0;

    public static String moneyStr = "";
    public static String resAddress = "";

    public static double fromLat = 0;
    public static double fromLng = 0;
    public static double toLat = 0;
    public static double toLng = 0;

    public static double to2Lat = 0;
    public static double to2Lng = 0;

    public static double myLat = 0;
    public static double myLng = 0;
    public static double mySpeed = 0;


    /**
     * getLocation zeroes these three, while the fixes themselves go to myLat, myLng and mySpeed
     * through updatePos.
     */
    public static double lat = 0;
    public static double lng = 0;
    public static double speed = 0;

    public static boolean willBack = false;
    public static int minInc = -1;
    public static int svrID = 0;
    public static int ServerSvrID = 0;

    /**
     * Set by the GPS listener in MyLocation on its first fix; nothing in this class resets it.
     */
    public static boolean isAcurate = false;
    public static boolean closeApp = false;

    public static final double defLat = 35.546139;
    public static final double defLng = 51.241673;
    public static final double upperLat = 35.860211;
    public static final double upperLng = 51.837871;
    public static final double lowerLat = 35.273810;
    public static final double lowerLng = 50.626475;

    public static boolean loggedIn = false;
    public static boolean serviceStarted = false;

    public static String supportCall = "";
    public static double version = 1.0;
    /**
     * Host and port of the current server used by post; replaced by the saved "ip1" preference in
     * CheckSettings and swapped with IP2 when a post gets an empty reply.
     */
    public static String IP1 = "s1.taxi-server.example:12363";
    /**
     * Fallback server; post only fails over when this is at least three characters long, so the
     * empty default means no failover.
     */
    public static String IP2 = "";
    public static String mapsHost = "maps.googleapis.com";
    public static String LowLink = "";
    public static String senSvrLink = "";
    public static String IP1_ = "";
    public static String IP2_ = "";
    public static String IP1__ = "";
    public static String IP2__ = "";
    /**
     * Set true by MyLocation.getLocation once it has registered at least one listener.
     */
    public static boolean locating = false;
    public static String fromAddress = "";
    public static String toAddress = "";
    public static String to2Address = "";
    public static Typeface Titr;
    public static Typeface Yekan;
    public static Typeface Roya;
    public static String weight = "";
    public static String value = "";
    public static boolean directCalc = false;
    public static String name;
    public static int id = 0;
    public static String idS;
    /**
     * Appended as uu to every post body without encoding, unlike pp, which is URL-encoded.
     */
    public static String uu = "";
    public static String pp = "";
    public static String ClientIP = "";
    public static boolean directpay = false;
    public static double finalPrice = 0;
    public static String myFinalPrice;
    public static int starSvrID = 0;
    public static double starSvrPrice = 0;
    public static double payDef = 0;
    public static String payURL = "";
    public static boolean payinternal = false;
    public static boolean isrial;
    public static boolean isothercurency = false;
    public static boolean roundto500 = false;
    public static boolean serverclient = false;
    public static boolean serveronly = false;
    /**
     * Resets the per-trip state: all three points, the service and driver ids, destination texts,
     * weight and value, the started and return flags, and minInc back to its -1 default.
     */
    public static void clearService() {
        fromLat = 0;
        fromLng = 0;
        toLat = 0;
        toLng = 0;
        to2Lat = 0;
        to2Lng = 0;
        svrID = 0;
        toAddress = "";
        to2Address = "";
        serviceStarted = false;
        driverID = 0;
        minInc = -1;
        willBack = false;
        weight = "";
        value = "";

    }

    public static ArrayList<String> prices = new ArrayList<>();

    /**
     * True when either the GPS or the network provider is enabled; any exception, such as a
     * missing location service, yields false rather than propagating.
     */
    public static boolean isGPSEnabled(Context cn) {
        boolean enabled;
        try {
            LocationManager locationManager = (LocationManager) cn.getSystemService(Context.LOCATION_SERVICE);
            enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            enabled = enabled || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            enabled = false;
        }
        return enabled;
    }

    // Splits on '|'; text after the last separator is dropped
    public static boolean explodeOr(String sPart, ArrayList<String> Parts) {
        // Parts is cleared first, so a caller's list is reused; e.g. "a|b|c" gives ["a", "b"], and
        // input with no '|' gives an empty list. The result is always true.
        String st = "";
        Parts.clear();
        for (int i = 0; i < sPart.length(); i++) {
            if (sPart.charAt(i) == '|') {
                Parts.add(st);
                st = "";
            } else {
                st = st + sPart.charAt(i);
            }
        }
        return true;
    }

    // Splits the text after the first '[' on '/'; false if there is no '['
    public static boolean explodeEslash(String sPart, ArrayList<String> Parts) {
        // Example: "x[10/20/" gives ["10", "20"]; everything before the '[' is ignored and, as in
        // explodeOr, text after the last '/' is dropped.
        Boolean r = false;
        String st = "";
        Parts.clear();
        int i = sPart.indexOf('[');
        if (i == -1) {
            r = false;
        } else {
            r = true;
            for (i = i + 1; i < sPart.length(); i++) {
                if (sPart.charAt(i) == '/') {
                    Parts.add(st);
                    st = "";
                } else {
                    st = st + sPart.charAt(i);
                }
            }
        }
        return r;
    }

    public static ArrayList<Location> ourpointLocs = new ArrayList<Location>();
    public static String[] ourpoints;
    public static boolean isStaticPoints = false;

    /**
     * Installing a default CookieManager makes every HttpURLConnection opened later in postOne
     * store and resend cookies, so server sessions persist across posts. It then loads the three
     * fonts from assets, opens the preferences, and overrides IP1, IP2 and mapsHost with saved
     * values, using the current ones as defaults. It always returns true; a missing font asset
     * throws instead.
     */
    public static boolean CheckSettings(FragmentActivity cn) {

        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        Titr = Typeface.createFromAsset(cn.getAssets(), "font/btitr.ttf");
        Yekan = Typeface.createFromAsset(cn.getAssets(), "font/byekan.ttf");
        Roya = Typeface.createFromAsset(cn.getAssets(), "font/broya.ttf");
        settings = cn.getSharedPreferences(DataService.ADDRESS, Context.MODE_PRIVATE);
        IP1 = settings.getString("ip1", IP1);
        IP2 = settings.getString("ip2", IP2);
        mapsHost = settings.getString("maps", mapsHost);

        // The user id is reset to zero on every call, while the name is read back from
        // preferences.
        idS = "0";id=0;
        name = settings.getString("Name", "");
        return true;
    }

    // Strips leading zeros and the 98 country code from a mobile number
    public static String roundMobile(String m) {
        // Example: "09121234567" loses its leading zero and "989121234567" loses the 98; both give
        // "9121234567". Up to three further zeros after the country code are removed.
        if (m.startsWith("0")) m = m.substring(1);
        if (m.startsWith("98")) m = m.substring(2);
        if (m.startsWith("0")) m = m.substring(1);
        if (m.startsWith("0")) m = m.substring(1);
        if (m.startsWith("0")) m = m.substring(1);
        return m;
    }

    public static boolean isNetworkOK(Context cn) {
        ConnectivityManager connec = (ConnectivityManager) cn.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without a mobile radio (or Wi-Fi) has no NetworkInfo for it: that one counts as disconnected.
        NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Any state other than DISCONNECTED, including CONNECTING, counts as usable.
        return !((mobile == null || mobile.getState() == NetworkInfo.State.DISCONNECTED) && (wifi == null || wifi.getState() == NetworkInfo.State.DISCONNECTED));

    }

    /**
     * Broadcasts the launcher install-shortcut intent pointing at CabStart with ACTION_MAIN;
     * "duplicate" set to false asks the launcher not to add a second copy. The shAdded flag is
     * then saved, so settings must already be loaded by CheckSettings.
     */
    public static void addShortcut(Context cn) {
        //Adding shortcut on Home screen
        Intent shortcutIntent = new Intent(cn, CabStart.class);

        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, cn.getResources().getString(R.string.app_namefa));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(cn,
                        R.mipmap.ic_launcher));

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);
        cn.sendBroadcast(addIntent);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("shAdded", true);
        // Commit the edits!
        editor.apply();
    }

    /**
     * Receives 1 for the positive button and 2 for the negative button of showAlert.
     */
    interface DialogInterface {
        void onDialogFinished(int i);
    }

    /**
     * Shared by all dialogs: the click listeners read it when clicked, not when built, so a newer
     * showAlert call replaces the target of a dialog that is still open.
     */
    public static DialogInterface myCallBack;

    /**
     * Replaces = & ' and " with spaces so a user value cannot end its form field or start another;
     * e.g. "a=b&c" becomes "a b c".
     */
    public static String setInputPostParam(String input) {
        return input.replace('=', ' ').replace('&', ' ').replace("'", " ").replace('"', ' ');
    }

    public static String getUrl(String ip, String file) {
        return "http://" + ip + "/mc/cu/" + file + ".php";
    }

    // Posts to IP1; on an empty answer swaps IP1 and IP2 and retries once
    public static String post(String file, String urlParameters, int timeout) {
        try {
            // The uu and pp fields are added to every request, joined with & only when other
            // parameters exist; UTF-8 is always supported, so the catch never leaves the
            // parameters unextended.
            if (urlParameters.length() == 0)
                urlParameters = "uu=" + DataService.uu + "&pp=" +
                        URLEncoder.encode(DataService.pp, "UTF-8");
            else
                urlParameters = urlParameters + "&uu=" + DataService.uu + "&pp=" +
                        URLEncoder.encode(DataService.pp, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        String res = postOne(getUrl(IP1, file), urlParameters, timeout);
        // An empty reply covers both a failed connection and an empty body. The swap is saved to
        // preferences so later calls and later launches start with the server that answered; a
        // non-empty error reply is returned as is, without trying IP2.
        if (res.length() <= 0 && IP2.length() >= 3) {
            String tmp = IP1;

            IP1 = IP2;
            IP2 = tmp;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("ip2", IP2);
            editor.putString("ip1", IP1);
            // Commit the editor!
            editor.apply();
            res = postOne(getUrl(IP1, file), urlParameters, timeout);
        }
        return res;
    }

    /**
     * Sends urlParameters as a form-encoded POST and returns the whole reply, or "" on any
     * exception, including timeouts and HTTP error codes that make getInputStream throw.
     */
    public static String postOne(String urladr, String urlParameters, int timeout) {
        String res = "";
        HttpURLConnection connection = null;
        try {

            //Create connection
            URL url = new URL(urladr);
            connection = (HttpURLConnection)
                    url.openConnection();

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            // The connect timeout is fixed at 14 s; a timeout of zero or less also gives a 14 s
            // read timeout.
            connection.setConnectTimeout(14000);
            if (timeout > 0)
                connection.setReadTimeout(timeout);
            else
                connection.setReadTimeout(14000);

            connection.setRequestProperty("Content-Language", "fa-IR");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so non-ASCII text has to arrive
            // here already URL-encoded, as post does for pp.
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            //Get Response
            InputStream is = connection.getInputStream();
            // Decodes the reply with the platform default charset.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuffer response = new StringBuffer();
            String line;
            // readLine strips line breaks, so a multi-line reply comes back joined into one line.
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();
            res = response.toString();
            return res;
        } catch (Exception e) {

            return "";
        } finally {

            // Runs on both the return and the error path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Tim is a count of seconds as decimal text; parseInt throws NumberFormatException for
     * anything else, including "". Integer division truncates before Math.round, so each part is a
     * floor.
     */
    public static String GetTimeString(String Tim) {
        String s = "";
        int ti = Integer.parseInt(Tim);
        // Example: 3725 gives h = 1 and m = 2; 125 gives 2 minutes and 5 seconds; exactly 3600
        // falls into the minute branch as 60 minutes and 0 seconds, and exactly 60 into the
        // seconds branch.
        if (ti > 3600) {
            int h = Math.round(ti / 3600);
            int m = Math.round((ti - (h * 3600)) / 60);
            s = String.valueOf(h) + " \u0633\u0627\u0639\u062a \u0648 " + String.valueOf(m) + " \u062f\u0642\u064a\u0642\u0647 ";
        } else if (ti > 60) {
            int m = Math.round(ti / 60);
            int sc = Math.round(ti - (m * 60));
            s = String.valueOf(m) + " \u062f\u0642\u064a\u0642\u0647 \u0648 " + String.valueOf(sc) + " \u062b\u0627\u0646\u064a\u0647 ";
        } else {
            s = String.valueOf(ti) + " \u062b\u0627\u0646\u064a\u0647 ";
        }
        return s;
    }

    /**
     * Sets closeApp before ending the process; since all of DataService is static, every field is
     * lost with the process.
     */
    public static void closeTheApp(Activity cn)
    {
        closeApp = true;
        cn.moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
    /**
     * Builds and shows the dialog at once; any exception from building or showing it is swallowed,
     * and the callback then never runs.
     */
    public static void showAlert(Activity c, String title, String body, String b1, String b2, DialogInterface callBack) {
        myCallBack = callBack;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.MyAlertDialogStyle);
            builder.setTitle(title);
            builder.setMessage(body);
            builder.setPositiveButton(b1, new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(android.content.DialogInterface dialogInterface, int i) {
                    if (myCallBack != null)
                        myCallBack.onDialogFinished(1);
                }
            });
            if (b2 != "") {
                builder.setNegativeButton(b2, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int i) {

                        if (myCallBack != null)
                            myCallBack.onDialogFinished(2);

                    }
                });
            }
            builder.show();
        } catch (Exception ex) {
        }
    }


    // Stores the position and the speed in km/h
    public static void updatePos(Location loc) {
        myLat = loc.getLatitude();
        myLng = loc.getLongitude();
        // Example: 10 m/s gives 10 * 3600 / 1000 = 36; the cast truncates, so 4.9 m/s gives 17.
        mySpeed = ((int) ((loc.getSpeed() * 3600) / 1000));
    }

    public static boolean isGPSOn(Context cn) {
        LocationManager lm = (LocationManager) cn.getSystemService(Context.LOCATION_SERVICE);
        // Unlike isGPSEnabled, only the GPS provider counts and exceptions are not caught.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Starts an ACTION_SEND text/plain intent with a fixed message directly, without a chooser;
     * startActivity throws ActivityNotFoundException if no app accepts it.
     */
    public static void shareApp(Context mContext){
        mContext.getPackageName();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "\u062c\u0647\u062a \u062f\u0631\u064a\u0627\u0641\u062a \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062a\u0627\u06a9\u0633\u06cc \u0645\u067e\u0633\u06cc \u0627\u0632 \u0644\u064a\u0646\u06a9 \u0632\u064a\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u064a\u064a\u062f : https://myket.ir/app/com.karshasoft.map30eslamshahr");
        sendIntent.setType("text/plain");
        mContext.startActivity(sendIntent);
    }

    // Converts Persian digits to ASCII digits
    public static String SetPrNumbers(String s)
    {
        String r = "";
        for (int i=0;i<s.length();i++)
        {
            // U+06F0 to U+06F9 are code points 1776 to 1785; minus 1728 gives 48 to 57, which are
            // '0' to '9'. All other characters are copied unchanged.
            if (s.charAt(i)>'\u06ef' && s.charAt(i)<'\u06fa')
                r += (char)(s.charAt(i)-1728);
            else
                r = r + s.charAt(i);
        }
        return r;
    }
}
