/*
 * Checks that starting CabStart the way the launcher does leads straight to LoginActivity, with
 * the Google API availability check shadowed so that it can run under Robolectric.
 */
package com.melrevio.map30eslamshahr;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class CabStartTest extends AppTestBase {

    @Test
    public void launcherStartOpensLogin() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so any activity CabStart starts at once is
        // recorded before the shadow is read.
        CabStart start = Robolectric.buildActivity(CabStart.class, launch).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
