package com.melrevio.map30eslamshahr;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.*;

public class SupportTest extends AppTestBase {
    static final String M = "9121110003";

    static void send(supportsvrActivity s, String text) {
        s.desE.setText(text);
        s.findViewById(R.id.endB).performClick();
        yes();
    }

    @Test
    public void supportFromTheMenuKeepsTheScreenOnAnError() throws Exception {
        Choose choose = next(loggedInStart(M).get(), Choose.class).get();
        DataService.starSvrID = 7;  // a ride looked at before: the menu asks about none
        choose.findViewById(R.id.menu6T).performClick();
        supportsvrActivity s = next(choose, supportsvrActivity.class).get();

        send(s, "  ");
        waitFor("the server's refusal", BalanceTest::serverErr);
        assertFalse(s.isFinishing());
        assertTrue(server.supportTexts(M).isEmpty());

        send(s, "the driver was kind");
        waitFor("the text sent", s::isFinishing);
        assertEquals(Collections.singletonList("the driver was kind"), server.supportTexts(M));
    }
}
