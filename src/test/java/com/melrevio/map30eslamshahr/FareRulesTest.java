package com.melrevio.map30eslamshahr;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import static com.melrevio.map30eslamshahr.OrderFormTest.fare;
import static com.melrevio.map30eslamshahr.OrderFormTest.tap;
import static org.junit.Assert.assertEquals;

/** Each figure worked out by hand from the stand-in's cartypes.tsv. */
public class FareRulesTest extends AppTestBase {

    /** A new destination as Choose hands it on. */
    static String goTo(ActivityController<CabStart> cab, double lat, double lng) {
        DataService.toLat = lat;
        DataService.toLng = lng;
        cab.pause().resume();
        return fare(cab.get());
    }

    @Test
    public void staticPointTableWithSecondLegAndFallback() throws Exception {
        server.setSetting("points.enabled", "true");
        server.setSetting("directcalc", "true");
        // 17 km north: no point within 8 km, priced on the straight line
        ActivityController<CabStart> cab = orderForm("9120000611", 35.70, 51.2417);
        CabStart c = cab.get();
        assertEquals("کرايه: 579000 ريال", fare(c));
        assertEquals("کرايه: 140000 ريال", goTo(cab, 35.5300, 51.2620)); // by point 3: pair [1-3]
        assertEquals("کرايه: 196000 ريال", tap(c, c.willBackB));
        DataService.to2Lat = 35.5610; // by point 2: leg 3 -> 2 reads pair [2-3]
        DataService.to2Lng = 51.2300;
        assertEquals("کرايه: 448000 ريال", goTo(cab, 35.5300, 51.2620));
        DataService.carType = 2;
        assertEquals("کرايه: 602000 ريال", tap(c, c.dollerT));
    }

    @Test
    public void straightLineTariffAndNightWindow() throws Exception {
        server.setSetting("directcalc", "true");
        ActivityController<CabStart> cab = orderForm("9120000612", 35.59, 51.2417);
        CabStart c = cab.get();
        assertEquals("کرايه: 194000 ريال", fare(c)); // 4.87 km: 100000 + 2.87 x 30000 + 3.9 min x 2000
        assertEquals("کرايه: 652000 ريال", goTo(cab, 35.75, 51.2417)); // 22.6 km: past extraKM, all at 25000
        assertEquals("کرايه: 102000 ريال", goTo(cab, 35.56, 51.2417)); // 1.5 km: under minKM
        goTo(cab, 35.59, 51.2417);
        DataService.carType = 2; // nightInc 20%
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        DataService.carTypNightStart[1] = h; // from this hour over midnight to the hour before it
        DataService.carTypNightEnd[1] = (h + 23) % 24;
        assertEquals("کرايه: 349000 ريال", tap(c, c.dollerT));
        DataService.carTypNightStart[1] = h + 1; // from the next hour over midnight to this one
        DataService.carTypNightEnd[1] = h;
        assertEquals("کرايه: 291000 ريال", tap(c, c.dollerT));
    }

    @Test
    public void tomanRoundingTo500AndDiscount() throws Exception {
        server.setSetting("directcalc", "true");
        server.setSetting("isrial", "false");
        server.setSetting("roundto500", "true");
        server.setSetting("lyoff", "10");
        ActivityController<CabStart> cab = orderForm("9120000613", 35.569, 51.2417);
        // 120151.75 -> 120200 (step 100) -> 120000; shown 10% above first
        assertEquals("کرايه: 132000 تومان\n10 درصد تخفيف: 120000 تومان", fare(cab.get()));
        assertEquals("کرايه: 213400 تومان\n10 درصد تخفيف: 194000 تومان", goTo(cab, 35.59, 51.2417)); // 193800
        goTo(cab, 35.58, 51.2417); // 158700
        assertEquals(158500, DataService.finalPrice, 0);
        DataService.isothercurency = true; // another currency (login with a curency): step 1
        DataService.roundto500 = false;
        goTo(cab, 35.58, 51.2417);
        assertEquals(158718, DataService.finalPrice, 0);
    }
}
