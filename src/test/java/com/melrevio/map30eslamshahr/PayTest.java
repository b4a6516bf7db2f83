/*
 * Tests the pay panel of ServiceActivity during a started ride: topping up through a gateway,
 * paying from the balance, and the minimums and rounding of each currency. openPanel clicks pay
 * and waits, because the panel becomes visible only after the mudebt call answers; pay fills
 * priceE and clicks paydueB. While the balance is below the discounted fare, the button reads as a
 * top-up, suggests an amount and leads to a gateway. Once the balance covers the fare, the button
 * pays, and the server balance drops by exactly the amount paid. returnFromGateway pauses and
 * resumes the ride screen as a return from the gateway would.
 */
package com.melrevio.map30eslamshahr;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayTest extends RideTestBase {
    /**
     * Text of the alert shown once a payment is recorded.
     */
    static final String PAID = "پرداختی شما برای اين سرويس ثبت شد";

    /** Pay, as the user taps it: the panel opens once mudebt has answered. */
    static void openPanel(ServiceActivity a) {
        a.payB.performClick();
        waitFor("the pay panel", () -> a.payStartL.getVisibility() == View.VISIBLE);
    }

    static void pay(ServiceActivity a, String amount) {
        a.priceE.setText(amount);
        a.paydueB.performClick();
    }

    /** Back from the gateway's screen: the ride screen resumes. */
    void returnFromGateway() {
        ride.pause().resume();
    }

    @Test
    public void topsUpThroughTheGatewayThenPaysFromTheBalance() throws Exception {
        // Offcode 2020 takes 20000 off the 139000 fare, leaving 119000 to pay.
        ServiceActivity a = rideStarted("2020", "1000"); // 139000 rial, 20000 off
        server.addBalance(MOBILE, 50000);
        openPanel(a);
        assertEquals("موجودی : 50000 ريال\nمبلغ پايه سرويس : 139000 ريال\nبا اعمال تخفيف : 119000 ريال", a.balancaL.getText().toString());
        assertEquals("شارژ حساب", a.paydueB.getText().toString());
        // A balance of 50000 does not cover 119000, so the panel offers a top-up of 100000.
        assertEquals("100000", a.priceE.getText().toString());
        // Back with the panel open only hides the panel; the activity keeps running.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, a.payStartL.getVisibility());
        assertFalse(a.isFinishing());
        openPanel(a);
        pay(a, "9999");
        // 9999 is under the 10000 rial minimum top-up and is refused before any server call.
        assertEquals(" حداقل مبلغ شارژ 10000 ريال است", alertMessage());
        pay(a, "100000");
        ActivityController<PayActivity> gateway = next(a, PayActivity.class);
        // In rial the gateway gets the amount unchanged as p, with id 1 and t 2.
        assertEquals("http://" + server.address() + "/mc/pay/start.php?p=100000.0&id=1&t=2",
                shadowOf(gateway.get().webView).getLastLoadedUrl());
        gateway.pause().stop().destroy(); // the gateway answered unpaid
        returnFromGateway();
        // The gateway closed without paying, so the server balance stays at 50000.
        assertEquals(50000, server.balance(MOBILE), 0);
        server.addBalance(MOBILE, 100000);
        openPanel(a);
        // With 150000 on balance the fare is covered: the button now pays, and the suggested
        // amount is the discounted fare.
        assertEquals("پرداخت", a.paydueB.getText().toString());
        assertEquals("119000", a.priceE.getText().toString());
        pay(a, "160000");
        // 160000 exceeds the balance, and the server answer leads to the not-enough-credit alert.
        waitFor("nocreadit", () -> alertMessage().equals("موجودی حساب شما برای پرداخت اين مبلغ کافی نيست"));
        pay(a, "119000");
        waitFor("the payment", () -> alertMessage().equals(PAID));
        // 150000 minus 119000 leaves 31000.
        assertEquals(31000, server.balance(MOBILE), 0);
    }

    @Test
    public void tomanIsScaledForTheGatewayAndTheRestMayBeBelowTheMinimum() throws Exception {
        // isrial false switches amounts to toman; payinternal false opens the gateway in the
        // browser instead of PayActivity.
        server.setSetting("isrial", "false");
        server.setSetting("payinternal", "false");
        // 138500 less 10% is 124650, which the panel shows rounded to the hundred as 124700.
        ServiceActivity a = rideStarted("1010", "1000"); // 138500, 10% off: 124650, shown to the 100
        openPanel(a);
        assertEquals("10000", a.priceE.getText().toString());
        pay(a, "999");
        assertEquals(" حداقل مبلغ شارژ 1000 تومان است", alertMessage());
        pay(a, "1000");
        // A top-up of 1000 toman reaches the gateway as p=10000.0, ten times the amount entered.
        assertEquals("http://" + server.address() + "/mc/pay/start.php?p=10000.0&id=1&t=2",
                shadowOf(a).getNextStartedActivity().getDataString()); // the browser
        returnFromGateway();
        server.addBalance(MOBILE, 200000);
        openPanel(a);
        assertEquals("124700", a.priceE.getText().toString());
        pay(a, "124200");
        waitFor("the payment", () -> alertMessage().equals(PAID));
        // Paying 124200 from a 200000 balance leaves 75800, so balance payments are not
        // multiplied.
        assertEquals(75800, server.balance(MOBILE), 0); // from the balance: not scaled
        openPanel(a);
        assertTrue(a.balancaL.getText().toString().contains("پرداختی : 124200 تومان"));
        // The panel now suggests the rest, 124700 minus 124200, which is 500.
        assertEquals("500", a.priceE.getText().toString());
        pay(a, "400");
        // 400 is refused with the minimum-payment alert, yet the full rest of 500 is accepted
        // although it is also below 1000.
        assertEquals("حداقل مبلغ پرداختي 1000 تومان است", alertMessage());
        pay(a, "500");
        waitFor("the payment", () -> alertMessage().equals(PAID));
        // 75800 minus 500 leaves 75300.
        assertEquals(75300, server.balance(MOBILE), 0);
    }

    @Test
    public void anotherCurrencyHasItsOwnMinimumAndRounding() throws Exception {
        // With USD the minimum top-up is 10, and the gateway receives the amount unchanged.
        server.setSetting("curency", "USD");
        ServiceActivity a = rideStarted("1010", "1000"); // 138520, 10% off: 124668
        openPanel(a);
        assertEquals("10", a.priceE.getText().toString());
        pay(a, "9");
        assertEquals(" حداقل مبلغ شارژ 10 USD است", alertMessage());
        pay(a, "10");
        assertEquals("http://" + server.address() + "/mc/pay/start.php?p=10.0&id=1&t=2",
                shadowOf(next(a, PayActivity.class).get().webView).getLastLoadedUrl());
        returnFromGateway();
        server.addBalance(MOBILE, 200000);
        openPanel(a);
        // 138520 less 10% is 124668, suggested without rounding in this currency.
        assertEquals("124668", a.priceE.getText().toString());
    }
}
