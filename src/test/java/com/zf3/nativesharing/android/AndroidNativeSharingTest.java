/*
 * Checks that AndroidNativeSharing.show starts a chooser from the running GameActivity. The
 * chooser is titled with the first argument and wraps a plain-text ACTION_SEND whose subject is
 * that same title and whose text is the message.
 */
package com.zf3.nativesharing.android;

import android.content.Intent;
import com.zf3.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeSharingTest
{
    @Test
    public void showsTheChooserWithSubjectTextAndTitle()
    {
        var app = Robolectric.buildActivity(GameActivity.class).setup();
        new AndroidNativeSharing().show("Title", "Message");
        Intent chooser = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The title is used twice: as the chooser's EXTRA_TITLE and as the shared subject.
        assertEquals("Title", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The share intent itself is nested inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Title", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Message", share.getStringExtra(Intent.EXTRA_TEXT));
        app.pause().stop().destroy();
    }
}
