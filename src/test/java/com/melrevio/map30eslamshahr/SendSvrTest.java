package com.melrevio.map30eslamshahr;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SendSvrTest extends AppTestBase {

    static Intent send(SendSvrActivity s, String mobile, int button) {
        s.desE.setText(mobile);
        s.findViewById(button).performClick();
        yes();
        return shadowOf(s).getNextStartedActivity();
    }

    @Test
    public void bothSendButtonsShareTheTrackingLink() throws Exception {
        ComponentName c = new ComponentName(app, SendSvrActivity.class);
        app.getPackageManager().getActivityInfo(c, 0);  // in the manifest
        SendSvrActivity s = Robolectric.buildActivity(SendSvrActivity.class, new Intent().setComponent(c)).setup().get();
        DataService.senSvrLink = "http://track.example/t";
        DataService.svrID = 42;
        DataService.idS = "7";
        String text = "رديابی سرويس من: http://track.example/t?id=4271";

        s.desE.setText("912345");
        s.findViewById(R.id.endB).performClick();
        assertTrue(alertMessage().startsWith("لطفا شماره موبايل"));
        yes();
        assertNull(shadowOf(s).getNextStartedActivity());
        Intent chooser = send(s, "9123456", R.id.endB);
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Intent share = send(s, "", R.id.endOtherB);
        assertEquals("text/plain", share.getType());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
