/*
 * Drives Choose, the map screen that CabStart opens with an int extra "type": after OK, type 1
 * fills DataService's origin fields, 2 the destination and 3 the second destination. Each test
 * reaches Choose either through a logged-in CabStart or directly through open(). Either way
 * track() registers the screen so that endTimers can stop its timers after the test. The tests
 * wait with waitFor for the map, the geocoder and the driver results, which arrive asynchronously.
 * DeviceGeocoder answers reverse and name lookups from a static list that knownPlaces resets
 * before each test.
 */
package com.melrevio.map30eslamshahr;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map jobs on Choose, then the rules they rest on. */
@Config(shadows = ChooseMapTest.DeviceGeocoder.class, qualifiers = "w411dp-h891dp")
public class ChooseMapTest extends AppTestBase {
    /**
     * Lies north-west of the other known place, so a drag right and down from near that place
     * brings the pin closer to this one, and the reverse lookup then gives this name.
     */
    static final String SQUARE = "میدان آزادی";
    /**
     * Every Choose a test made, added by track(), so that endTimers can cancel its timer and
     * position poll once the test ends.
     */
    final List<Choose> opened = new ArrayList<>();

    @Before
    public void knownPlaces() {
        // PLACES is static and shared by all geocoder objects, so it is emptied first to keep
        // places from earlier tests out of the lookups.
        DeviceGeocoder.PLACES.clear();
        // Sits exactly on the GPS fix most tests use, so a lookup there names this place.
        DeviceGeocoder.place("میدان نماز", 35.55, 51.24);
        DeviceGeocoder.place(SQUARE, 35.5586, 51.2314);
    }

    @After
    public void endTimers() {
        for (Choose c : opened) {
            // The null check guards timer, and the position poll is stopped for each tracked
            // screen either way.
            if (c.timer != null) c.timer.cancel();
            c.stopPosTimerTask();
        }
    }

    @Test
    public void originByDraggingTheMap() throws Exception {
        ActivityController<CabStart> cab = start();
        // The fix is in place before Choose opens, so the map starts on it rather than on
        // DataService's default point.
        gpsFix(35.55, 51.24);
        ActivityController<Choose> cc = choose(cab.get(), 1);
        Choose c = cc.get();
        assertEquals(new LatLng(35.55, 51.24), target(c));
        waitFor("the address", () -> text(c, R.id.addressT).equals("میدان نماز"));
        // The type 1 answer holds four drivers, and priceT shows that count followed by the
        // mac30Persent string.
        waitFor("drivers", () -> c.nearMarker.size() == 4);
        assertEquals("4 " + c.getString(R.string.mac30Persent), text(c, R.id.priceT));
        // A drag right and down moves the pin's point north-west, so the camera target changes and
        // the address follows through the geocoder.
        drag(c, 100, 100);
        LatLng p = target(c);
        waitFor("the address", () -> text(c, R.id.addressT).equals(SQUARE));
        ok(c);
        // OK on a type 1 screen copies the camera target and the shown address into the origin
        // fields.
        assertEquals(p, new LatLng(DataService.fromLat, DataService.fromLng));
        assertEquals(SQUARE, DataService.fromAddress);
        returnTo(cab, c);
        // Once it has an origin, CabStart opens a destination map (type 2) next.
        choose(cab.get(), 2);
        // Destroying the first Choose must clear posTimer and cancel timer, and Timer.schedule
        // throwing IllegalStateException is the proof that it was cancelled.
        cc.pause().stop().destroy(); // the polls end with the finished screen
        assertNull(c.posTimer);
        assertThrows(IllegalStateException.class, () -> c.timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void carTypeButtonsAndPopupAskForThatType() throws Exception {
        Choose c = choose(start().get(), 1).get();
        // icons() checks both the number of markers and each marker's icon for the type.
        waitFor("type 1 drivers", () -> icons(c, "car", 4));
        // Typ2I changes the type label and the driver markers, and the price line follows the new
        // count of three.
        c.findViewById(R.id.Typ2I).performClick();
        assertEquals("سواری ویژه", text(c, R.id.carTypeT));
        waitFor("type 2 drivers", () -> icons(c, "carlux", 3));
        assertEquals("3 " + c.getString(R.string.mac30Persent), text(c, R.id.priceT));
        c.findViewById(R.id.Typ4I).performClick();
        waitFor("type 4 drivers", () -> icons(c, "carbb", 3));
        // carTypeL opens a popup list of the types, and picking item 2 sets DataService.carType to
        // 3.
        c.findViewById(R.id.carTypeL).performClick();
        // The popup's ListView is found by walking the content view of the latest popup window.
        ListView items = all(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class).get(0);
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        assertEquals(3, DataService.carType);
        assertEquals("پیک موتوری", text(c, R.id.carTypeT));
        waitFor("type 3 drivers", () -> icons(c, "motor", 3));
    }

    @Test
    public void myPositionAndVoiceSearchMoveTheMap() throws Exception {
        Choose c = choose(start().get(), 1).get();
        // Without any fix, the map opens on DataService's default point.
        assertEquals(new LatLng(DataService.defLat, DataService.defLng), target(c));
        gpsFix(35.55, 51.24);
        // The my-position control moves the camera to the latest fix and shows the yourpos toast.
        tap(c, "موقعیت من");
        assertEquals(new LatLng(35.55, 51.24), target(c));
        assertEquals(c.getString(R.string.yourpos), ShadowToast.getTextOfLatestToast());
        // The spoken word is contained in both known names, so the list holds two entries, and
        // item 1 is SQUARE because getFromLocationName keeps PLACES order.
        say(c, "میدان");
        ListView list = c.findViewById(R.id.list);
        waitFor("places", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Picking a result hides the search panel and puts both the camera and the address on that
        // place.
        assertEquals(View.GONE, c.findViewById(R.id.searchPan).getVisibility());
        assertEquals(new LatLng(35.5586, 51.2314), target(c));
        assertEquals(SQUARE, text(c, R.id.addressT));
    }

    @Test
    public void positionFoundLaterMovesTheMapOnlyOnYes() throws Exception {
        Choose c = choose(start().get(), 1).get();
        // The fix comes after the map has opened, so Choose offers the move in an AlertDialog, and
        // its negative button leaves the camera on the default point.
        gpsFix(35.55, 51.24);
        waitFor("the offer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(new LatLng(DataService.defLat, DataService.defLng), target(c));
    }

    @Test
    public void placeSearchAndSavedPlaceMoveTheMap() throws Exception {
        // One saved place under DataService.ADDRESS: a count of 1 and index-0 keys, with the
        // coordinates stored as strings.
        app.getSharedPreferences(DataService.ADDRESS, Context.MODE_PRIVATE).edit().putInt("placesC", 1)
                .putString("ad0", "خانه").putString("lat0", "35.5601").putString("lng0", "51.2502").commit();
        ActivityController<Choose> cc = choose(start().get(), 1);
        Choose c = cc.get();
        // The search entry starts an activity for a result, and the lat and lng extras sent back
        // move the camera there.
        tap(c, "جستجو");
        Intent asked = shadowOf(c).getNextStartedActivityForResult().intent;
        shadowOf(c).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("lat", 35.53).putExtra("lng", 51.25));
        assertEquals(new LatLng(35.53, 51.25), target(c));
        tap(c, "مکان های من");
        // Clicking the first row of Places and returning hands the saved place back to Choose,
        // which then shows its point and name.
        Places places = next(c, Places.class).get();
        places.list.performItemClick(places.list.getAdapter().getView(0, null, places.list), 0, 0);
        returnTo(cc, places);
        assertEquals(new LatLng(35.5601, 51.2502), target(c));
        assertEquals("خانه", text(c, R.id.addressT));
        ok(c);
        assertEquals("خانه", DataService.fromAddress);
        assertEquals(35.5601, DataService.fromLat, 0);
    }

    @Test
    public void destinationReturnsWithTheMapSnapshot() throws Exception {
        ActivityController<CabStart> cab = start();
        Choose c = originChosen(cab).get();
        // The destination map opens centred on the origin that was just chosen.
        assertEquals(new LatLng(DataService.fromLat, DataService.fromLng), target(c));
        drag(c, 100, 100);
        LatLng p = target(c);
        waitFor("the address", () -> text(c, R.id.addressT).equals(SQUARE));
        ok(c);
        // On a type 2 screen, OK stores the target and the address in the destination fields.
        assertEquals(p, new LatLng(DataService.toLat, DataService.toLng));
        assertEquals(SQUARE, DataService.toAddress);
        returnTo(cab, c);
        // CabStart shows the destination in toT, and its mapI holds the very bitmap stored in
        // DataService.svrBm, which assertSame checks by identity.
        assertEquals("مقصد: " + SQUARE, text(cab.get(), R.id.toT));
        ImageView mapI = cab.get().findViewById(R.id.mapI);
        assertSame(DataService.svrBm, ((BitmapDrawable) mapI.getDrawable()).getBitmap());
    }

    @Test
    public void noDestinationReturnsDash() throws Exception {
        ActivityController<CabStart> cab = start();
        Choose c = originChosen(cab).get();
        // freeB ends the screen without a destination: toLat stays 0, the address becomes a dash,
        // and CabStart opens no further screen.
        c.findViewById(R.id.freeB).performClick();
        waitFor("the snapshot", c::isFinishing);
        assertEquals(0, DataService.toLat, 0);
        assertEquals("-", DataService.toAddress);
        returnTo(cab, c);
        assertNull(shadowOf(cab.get()).getNextStartedActivity());
        assertEquals("مقصد: -", text(cab.get(), R.id.toT));
        assertEquals("کرايه: در اختيار", text(cab.get(), R.id.dollerT));
    }

    @Test
    public void secondDestinationAddedAndRemoved() throws Exception {
        ActivityController<CabStart> cab = start();
        Choose c = originChosen(cab).get();
        // A drag to the left moves the pin's point east, so the destination differs from the
        // origin.
        drag(c, -100, 0);
        ok(c);
        returnTo(cab, c);
        TextView dest2B = cab.get().findViewById(R.id.dest2B);
        dest2B.performClick();
        // dest2B opens a type 3 map centred on the first destination.
        Choose c3 = choose(cab.get(), 3).get();
        assertEquals(new LatLng(DataService.toLat, DataService.toLng), target(c3));
        drag(c3, 0, 100);
        LatLng p = target(c3);
        ok(c3);
        assertEquals(p, new LatLng(DataService.to2Lat, DataService.to2Lng));
        returnTo(cab, c3);
        assertEquals("مقصد دوم : انتخاب شده", dest2B.getText().toString());
        // A second click asks in an AlertDialog, and its positive button clears to2Lat and resets
        // the label.
        dest2B.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the removal", () -> DataService.to2Lat == 0);
        assertEquals("مقصد دوم : تعيين نشده", dest2B.getText().toString());
    }

    @Test
    public void backClosesMenuThenSearchThenDropsTheOrigin() throws Exception {
        ActivityController<CabStart> cab = start();
        Choose c = originChosen(cab).get();
        tap(c, "منو");
        assertEquals(View.VISIBLE, c.findViewById(R.id.sliderLy).getVisibility());
        // Back first closes the side menu, then the search panel, and only the third back finishes
        // Choose and zeroes the origin.
        back(c);
        assertEquals(View.GONE, c.findViewById(R.id.sliderLy).getVisibility());
        say(c, "میدان");
        back(c);
        assertEquals(View.GONE, c.findViewById(R.id.searchPan).getVisibility());
        assertFalse(c.isFinishing());
        back(c);
        assertTrue(c.isFinishing());
        assertEquals(0, DataService.fromLat, 0);
        returnTo(cab, c);
        // With the origin dropped, CabStart opens an origin map (type 1) again.
        choose(cab.get(), 1);
    }

    @Test
    public void sideMenuEntriesOpenTheirScreens() throws Exception {
        Choose c = choose(start().get(), 1).get();
        String[] entries = {"اعتبار و پرداخت", "سفرهای من", "مکان های من", "امتیاز من", "پشتیبانی", "درباره ما"};
        Class<?>[] screens = {BalanceActivity.class, ServiceReportActivity.class, Places.class, Score.class,
                supportsvrActivity.class, About.class};
        for (int i = 0; i < entries.length; i++) {
            // The menu is reopened on each pass because choosing an entry hides sliderLy.
            tap(c, "منو");
            tap(c, entries[i]);
            assertEquals(View.GONE, c.findViewById(R.id.sliderLy).getVisibility());
            assertEquals(screens[i].getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        }
        tap(c, "منو");
        // The last entry shares the app through an ACTION_SEND intent instead of opening one of
        // the app's own screens.
        tap(c, "معرفی به دوستان");
        assertEquals(Intent.ACTION_SEND, shadowOf(c).getNextStartedActivity().getAction());
    }

    // The rules the jobs rest on.

    @Test
    public void carTypeButtonsAreTheLoginTypes() {
        // open() supplies login types 1, 3 and 5, so only the buttons at indices 0, 2 and 4 show,
        // and carType 3 picks the second name.
        DataService.carType = 3;
        Choose c = open(1);
        assertEquals("پیک موتوری", text(c, R.id.carTypeT));
        int[] buttons = {R.id.Typ1I, R.id.Typ2I, R.id.Typ3I, R.id.Typ4I, R.id.Typ5I, R.id.Typ6I, R.id.Typ7I};
        for (int i = 0; i < 7; i++)
            assertEquals(i == 0 || i == 2 || i == 4 ? View.VISIBLE : View.GONE, c.findViewById(buttons[i]).getVisibility());
        c.findViewById(R.id.Typ5I).performClick();
        assertEquals(5, DataService.carType);
        assertEquals("کامیونت", text(c, R.id.carTypeT));
        // findCarTyp gives the index of a type in carTypIds: 5 is at index 2, and 7, which is
        // absent, gives 0.
        assertEquals(2, c.findCarTyp(5));
        assertEquals(0, c.findCarTyp(7));
        // The types slider hides on a type 2 screen, and on a type 1 screen once login gave a
        // single type.
        assertEquals(View.GONE, open(2).findViewById(R.id.typesSlider).getVisibility());
        DataService.carTypIds = new int[]{1};
        assertEquals(View.GONE, open(1).findViewById(R.id.typesSlider).getVisibility());
    }

    @Test
    public void balanceEntryNeedsAPayUrlAndNoDirectPay() {
        // The balance entry menu1Lay shows only when payURL is non-empty and directpay is false,
        // each case checked on a fresh type 4 screen.
        DataService.payURL = "http://pay";
        assertEquals(View.VISIBLE, open(4).findViewById(R.id.menu1Lay).getVisibility());
        DataService.directpay = true;
        assertEquals(View.GONE, open(4).findViewById(R.id.menu1Lay).getVisibility());
        DataService.directpay = false;
        DataService.payURL = "";
        assertEquals(View.GONE, open(4).findViewById(R.id.menu1Lay).getVisibility());
    }

    @Test
    public void addressTimerKeepsAPickedPlace() {
        Choose c = open(1);
        waitFor("the address", () -> text(c, R.id.addressT).equals("میدان نماز"));
        // The result from Places sets a picked address at the current point.
        tap(c, "مکان های من");
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("address", "خانه").putExtra("lat", 35.55).putExtra("lng", 51.24));
        // A half-pixel drag barely moves the map, so through about two ticks of the address timer
        // the picked name stays.
        drag(c, 0.5f, 0);
        long end = System.currentTimeMillis() + 2500;
        waitFor("two ticks", () -> System.currentTimeMillis() > end);
        assertEquals("خانه", text(c, R.id.addressT));
        // A 5-pixel drag moves far enough that a new reverse lookup replaces the name and
        // selectedLat goes back to 0.
        drag(c, 5, 0);
        waitFor("a new lookup", () -> text(c, R.id.addressT).equals("میدان نماز"));
        assertEquals(0, DataService.selectedLat, 0);
    }

    @Test
    public void snapshotFitsOneTwoOrThreePoints() {
        LatLng a = new LatLng(35.54, 51.24);
        DataService.fromLat = a.latitude;
        DataService.fromLng = a.longitude;
        Choose c = open(2);
        // With the origin alone, the snapshot camera centres on it with zoom under 15, and the
        // bitmap is as tall as the map fragment.
        c.findViewById(R.id.freeB).performClick();
        waitFor("the snapshot", c::isFinishing);
        assertNear(center(a), target(c));
        assertTrue(map(c).getCameraPosition().zoom < 15);
        assertEquals(c.findViewById(R.id.mapfr).getHeight(), DataService.svrBm.getHeight());

        Choose c2 = open(2);
        // Here OK stores b as the destination, so the camera fits the box around origin and
        // destination.
        drag(c2, -100, -100);
        LatLng b = target(c2);
        ok(c2);
        assertNear(center(a, b), target(c2));

        Choose c3 = open(3);
        // On a type 3 screen the box also takes in the second destination d, while the destination
        // fields still hold b from c2.
        drag(c3, -100, 300);
        LatLng d = target(c3);
        ok(c3);
        assertNear(center(a, b, d), target(c3));
    }

    ActivityController<CabStart> start() throws Exception {
        return loggedInStart("9121234567");
    }

    /** Takes the origin where the map opens; CabStart then opens the destination map. */
    ActivityController<Choose> originChosen(ActivityController<CabStart> cab) {
        Choose c = choose(cab.get(), 1).get();
        // Waits until the reverse lookup has filled the address, so that OK stores a real name.
        waitFor("the address", () -> text(c, R.id.addressT).length() > 0);
        ok(c);
        returnTo(cab, c);
        return choose(cab.get(), 2);
    }

    /** OK, and for a destination its snapshot. */
    void ok(Choose c) {
        c.findViewById(R.id.okB).performClick();
        // Waiting for isFinishing lets the callers' asserts read the fields that Choose has stored
        // by then.
        waitFor("the snapshot", c::isFinishing);
    }

    /** Choose after a login that answered car types 1, 3 and 5. */
    Choose open(int type) {
        // Choose is built here without CabStart, so the preferences and the login's type lists are
        // put into DataService by hand.
        DataService.settings = app.getSharedPreferences(DataService.ADDRESS, Context.MODE_PRIVATE);
        // The null check keeps a list a test has set itself, as carTypeButtonsAreTheLoginTypes
        // does with {1}.
        if (DataService.carTypIds == null) {
            DataService.carTypIds = new int[]{1, 3, 5};
            DataService.carTypName = new String[]{"سواری", "پیک موتوری", "کامیونت"};
        }
        return track(Robolectric.buildActivity(Choose.class, new Intent(app, Choose.class).putExtra("type", type)).setup()).get();
    }

    ActivityController<Choose> choose(Activity from, int type) {
        // The next activity started from `from` must be Choose, and its type extra must match (it
        // reads 0 when the extra is absent).
        ActivityController<Choose> c = next(from, Choose.class);
        assertEquals(type, c.get().getIntent().getIntExtra("type", 0));
        return track(c);
    }

    ActivityController<Choose> track(ActivityController<Choose> c) {
        opened.add(c.get());
        // Waits until Choose has set timer, which the tests take as the map being ready.
        waitFor("the map", () -> c.get().timer != null);
        return c;
    }

    void gpsFix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The shadow LocationManager delivers the fix, and the wait ends once DataService.myLat
        // equals its latitude.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        waitFor("the fix", () -> DataService.myLat == lat);
    }

    /** Voice search: the recognizer answers with these words. */
    void say(Choose c, String words) {
        tap(c, "صوتی");
        // The voice control must start the speech recognizer for a result, which is answered with
        // a one-item EXTRA_RESULTS list.
        Intent asked = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(c).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
        assertEquals(View.VISIBLE, c.findViewById(R.id.searchPan).getVisibility());
    }

    void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** n driver markers, with the icons pos_KIND2, 3, 4, 2, ... in turn. */
    boolean icons(Choose c, String kind, int n) {
        // Marker i must end with the id of mipmap pos_KIND plus (2 + i % 3), so markers 0 to 3 use
        // 2, 3, 4, 2; the check relies on the marker's string form ending in "icon <id>}".
        for (int i = 0; i < c.nearMarker.size(); i++)
            if (!c.nearMarker.get(i).toString().endsWith("icon " + c.getResources()
                    .getIdentifier("pos_" + kind + (2 + i % 3), "mipmap", c.getPackageName()) + "}")) return false;
        // After every icon matches, the count must also equal n.
        return c.nearMarker.size() == n;
    }

    GoogleMap map(Choose c) {
        // getMapAsync hands the map to a callback, so a one-slot array carries it out of the
        // lambda and waitFor waits until it is filled.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) c.getSupportFragmentManager().findFragmentById(R.id.mapfr)).getMapAsync(g -> m[0] = g);
        waitFor("the map", () -> m[0] != null);
        return m[0];
    }

    LatLng target(Choose c) {
        return map(c).getCameraPosition().target;
    }

    /** Drags the map dx, dy pixels: right moves the point under the pin west, down moves it north. */
    void drag(Choose c, float dx, float dy) {
        View v = c.getSupportFragmentManager().findFragmentById(R.id.mapfr).getView();
        // ACTION_DOWN has the value 0, so the down event lands at (0, 0) and the move and up
        // events at (dx, dy).
        for (int e : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, e, e == 0 ? 0 : dx, e == 0 ? 0 : dy, 0));
    }

    String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the last shown text (the menu's over the map's), or the clickable view around it. */
    void tap(Activity a, String label) {
        View t = null;
        // Keeps the last shown TextView with that label in traversal order.
        for (TextView v : all(a.getWindow().getDecorView(), TextView.class))
            if (v.isShown() && label.equals(v.getText().toString())) t = v;
        while (!t.performClick()) t = (View) t.getParent();
    }

    <T> List<T> all(View v, Class<T> c) {
        List<T> found = new ArrayList<>();
        // Depth-first walk that collects v and then its descendants of class c, in child order.
        if (c.isInstance(v)) found.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(all(((ViewGroup) v).getChildAt(i), c));
        return found;
    }

    /** The middle of the box around the points. */
    LatLng center(LatLng... p) {
        // Inverted starting bounds let the first point set all four edges; for example (35.54,
        // 51.24) and (35.56, 51.20) give (35.55, 51.22).
        double s = 90, n = -90, w = 180, e = -180;
        for (LatLng q : p) {
            s = Math.min(s, q.latitude);
            n = Math.max(n, q.latitude);
            w = Math.min(w, q.longitude);
            e = Math.max(e, q.longitude);
        }
        return new LatLng((s + n) / 2, (w + e) / 2);
    }

    void assertNear(LatLng e, LatLng p) {
        // Planar distance in degrees within 1e-9, so the two points are equal up to rounding.
        assertEquals(0, Math.hypot(e.latitude - p.latitude, e.longitude - p.longitude), 1e-9);
    }

    /** The device's geocoder (Robolectric's answers per Geocoder object; the app makes one per
     * lookup): the nearest known place, or those whose name holds the text. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static because the app makes a new Geocoder for each lookup, while each object gets its
         * own shadow.
         */
        static final List<Address> PLACES = new ArrayList<>();

        static void place(String name, double lat, double lng) {
            // Only the feature name and the coordinates are set, and the tests expect addressT to
            // show the feature name.
            Address a = new Address(new Locale("fa"));
            a.setFeatureName(name);
            a.setLatitude(lat);
            a.setLongitude(lng);
            PLACES.add(a);
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            List<Address> l = new ArrayList<>(PLACES);
            // Sorts a copy by planar degree distance; from (35.555, 51.235) SQUARE at about 0.0051
            // comes before the other place at about 0.0071.
            l.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng)));
            // subList caps the answer at max, or at all the places when fewer are known.
            return l.subList(0, Math.min(max, l.size()));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double s, double w, double n, double e) {
            List<Address> l = new ArrayList<>();
            // Substring match on the feature name in PLACES order, up to max results, with the
            // bounding box arguments unused.
            for (Address a : PLACES)
                if (a.getFeatureName().contains(name) && l.size() < max) l.add(a);
            return l;
        }
    }
}
