/*
 * Tests saved places: adding one from the map pick screen, moving it, renaming it, choosing it as
 * an address, deleting it, and how the list is kept in settings. map() waits until the map camera
 * has left its start at 0, 0, then can drag the map dx pixels with synthetic touches; menu() taps
 * a row and then an item of its popup; rename() passes through placeEditActivity and returns.
 * Clearing DataService.places plays an app restart, so the next Places screen must rebuild its
 * list from DataService.settings.
 */
package com.melrevio.map30eslamshahr;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PlacesTest extends AppTestBase {
    static final String M = "9121110004";

    /** The map once placed (its camera starts at 0, 0); the user drags it dx pixels sideways. */
    static GoogleMap map(FragmentActivity c, int id, float dx) {
        // A one-element array lets the callback lambda store the map.
        GoogleMap[] map = new GoogleMap[1];
        SupportMapFragment f = (SupportMapFragment) c.getSupportFragmentManager().findFragmentById(id);
        f.getMapAsync(m -> map[0] = m);
        // A latitude above 1 shows the camera has moved from 0, 0 to the start point.
        waitFor("the map", () -> map[0] != null && map[0].getCameraPosition().target.latitude > 1);
        // The loop index doubles as the MotionEvent action (0 down, 1 up, 2 move); the first event
        // is at x 200 and the others at 200 + dx; with dx 0 no touch is sent.
        for (int a = 0; a < 3 && dx != 0; a++)  // down, up, move
            f.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, a, a == 0 ? 200 : 200 + dx, 200, 0));
        return map[0];
    }

    /** Taps row i, then the popup's item. */
    static void menu(Places p, int i, int item) {
        shadowOf(p.list).performItemClick(i);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    static void rename(ActivityController<Places> pc, int i, String name) {
        menu(pc.get(), i, R.id.edit);
        placeEditActivity edit = next(pc.get(), placeEditActivity.class).get();
        edit.desE.setText(name);
        edit.findViewById(R.id.endB).performClick();
        returnTo(pc, edit);
    }

    @Test
    public void addChangeRenamePickAndDelete() throws Exception {
        ActivityController<Choose> cc = next(loggedInStart(M).get(), Choose.class);
        cc.get().findViewById(R.id.menu3T).performClick();
        ActivityController<Places> pc = next(cc.get(), Places.class);
        Places places = pc.get();

        places.findViewById(R.id.payb).performClick();
        Choose pick = next(places, Choose.class).get();
        map(pick, R.id.mapfr, 0);
        pick.findViewById(R.id.okB).performClick();
        returnTo(pc, pick);
        // A pick with the map left unmoved stores the place at DataService.defLng.
        assertEquals(DataService.defLng, DataService.places.get(0).lng, 1e-9);

        menu(places, 0, R.id.change);
        pick = next(places, Choose.class).get();
        double lng = map(pick, R.id.mapfr, -100).getCameraPosition().target.longitude;
        pick.findViewById(R.id.okB).performClick();
        returnTo(pc, pick);
        assertEquals(lng, DataService.places.get(0).lng, 1e-9);
        // Dragging 100 pixels left moves the camera east, so the longitude grows by more than
        // 0.001 past defLng.
        assertEquals(true, lng > DataService.defLng + 0.001);

        rename(pc, 0, " Home ");
        // The name is stored trimmed.
        assertEquals(asList("Home"), places.Names);

        DataService.places.clear();  // the app started again: Places reads them from the settings
        cc.get().selectposClick(null);
        Places chosen = next(cc.get(), Places.class).get();
        shadowOf(chosen.list).performItemClick(0);
        returnTo(cc, chosen);
        assertEquals("Home", BalanceTest.text(cc.get().findViewById(R.id.addressT), R.id.addressT));
        // Choosing the row writes the place's name into the address text and its longitude into
        // selectedLng.
        assertEquals(lng, DataService.selectedLng, 1e-9);

        menu(places, 0, R.id.delete);
        assertEquals(View.VISIBLE, places.placesDes.getVisibility());
        // Deleting the only place shows placesDes and writes a count of 0 under placesC; the -1
        // default makes a missing key fail.
        assertEquals(0, DataService.settings.getInt("placesC", -1));
    }

    /** A shrinking list keeps its places under the right keys; a rename is applied once. */
    @Test
    public void deleteAndRenameInAShrinkingList() throws Exception {
        Choose choose = next(loggedInStart(M).get(), Choose.class).get();
        choose.findViewById(R.id.menu3T).performClick();
        ActivityController<Places> pc = next(choose, Places.class);
        for (int i = 1; i <= 3; i++)
            DataService.places.add(pc.get().new Place("P" + i, 35.5 + i / 100.0, 51.2 + i / 100.0));
        // Saving to settings before fillList so the later reload has something to read.
        Places.saveDefPlace();
        pc.get().fillList();
        menu(pc.get(), 1, R.id.delete);
        assertEquals(asList("P1", "P3"), pc.get().Names);

        DataService.places.clear();
        choose.findViewById(R.id.menu3T).performClick();
        pc = next(choose, Places.class);
        assertEquals(asList("P1", "P3"), pc.get().Names);
        // After the reload the second entry is P3 at 51.23, so the remaining places were stored
        // under renumbered keys.
        assertEquals(51.23, DataService.places.get(1).lng, 1e-9);
        rename(pc, 1, "Work");
        // Only the second place changes name, and only once.
        assertEquals(asList("P1", "Work"), pc.get().Names);
        menu(pc.get(), 1, R.id.delete);

        choose.findViewById(R.id.menu3T).performClick();
        // After deleting Work, a fresh Places reads just P1 back.
        assertEquals(asList("P1"), next(choose, Places.class).get().Names);
    }
}
