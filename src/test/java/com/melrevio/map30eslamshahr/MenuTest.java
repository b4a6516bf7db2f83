/*
 * Drives the menu entries of the Choose screen reached after a logged-in start: the score screen,
 * the about screen's link button, sharing the app, and closing it. Each test gets a fresh Choose
 * from choose(), clicks one menu view, and checks the activity or intent that follows through
 * Robolectric shadows. The exit test installs a security manager and restores it and
 * DataService.closeApp in a finally block, so later tests in the same JVM start from the default
 * state.
 */
package com.melrevio.map30eslamshahr;

import android.content.Intent;
import android.os.Process;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTestBase {

    /**
     * Starts the app logged in with a fixed mobile number and returns the Choose activity it opens
     * next; every test starts here.
     */
    Choose choose() throws Exception {
        return next(loggedInStart("9121110005").get(), Choose.class).get();
    }

    @Test
    public void scoreOpensWithItsNotice() throws Exception {
        Choose choose = choose();
        // The handler is called directly with a null view, so it must not depend on its view
        // argument.
        choose.menu5Click(null);
        next(choose, Score.class);
        // The score screen opens together with a toast carrying the demo-version notice.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("نسخه دمو"));
    }

    @Test
    public void aboutShowsTheLinkButtonOnlyWhenSet() throws Exception {
        Choose choose = choose();
        choose.findViewById(R.id.menu7T).performClick();
        // While DataService.LowLink is unset, About hides the link button.
        assertEquals(View.GONE, next(choose, About.class).get().findViewById(R.id.signupB).getVisibility());
        // With LowLink set before About opens again, the button shows, and its click starts an
        // activity whose data is exactly that string.
        DataService.LowLink = "http://law.example/terms";
        choose.findViewById(R.id.menu7T).performClick();
        About about = next(choose, About.class).get();
        about.findViewById(R.id.signupB).performClick();
        assertEquals(DataService.LowLink, shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareTheAppSendsText() throws Exception {
        Choose choose = choose();
        choose.findViewById(R.id.menu9T).performClick();
        Intent send = shadowOf(choose).getNextStartedActivity();
        // Action and MIME type are joined into one string so a single assertion checks both.
        assertEquals(Intent.ACTION_SEND + "text/plain", send.getAction() + send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));
    }

    /** closeTheApp ends in System.exit(1): a security manager refuses it so the test JVM lives on. */
    @Test
    public void exitClosesTheApp() throws Exception {
        Choose choose = choose();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {}
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            choose.findViewById(R.id.menu8T).performClick();
            fail("no System.exit");
        } catch (IllegalStateException e) {  // the onClick handler's exception, wrapped
            // The SecurityException thrown by checkExit sits two causes down from the caught
            // exception, and its message carries exit status 1.
            assertEquals("exit 1", e.getCause().getCause().getMessage());
            // Before exiting, the app has set closeApp, moved its task to the back and killed its
            // own process.
            assertTrue(DataService.closeApp && shadowOf(choose).isTaskMovedToBack() && ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            System.setSecurityManager(null);
            DataService.closeApp = false;  // a later CabStart would exit for real
        }
    }
}
