/*
 * Checks the Helpshift bridge from three sides. AndroidHelpshift turns engine arguments into
 * Helpshift screens, user logins and a language. AndroidHelpshiftDelegate turns Helpshift events
 * into native engine calls, which a shadow records. FirebaseMessagingService passes push tokens
 * and Helpshift-origin pushes on to Helpshift. The test reads back what reached Helpshift from its
 * static fields.
 */
package com.zf3.helpshift;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.HSDebugLog;
import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.zf3.GameActivity;
import com.zf3.notifications.FirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HelpshiftTest.RecordingDelegate.class)
public class HelpshiftTest
{
    static final List<String> nativeCalls = new ArrayList<>();

    @Implements(AndroidHelpshiftDelegate.class)
    public static class RecordingDelegate
    {
        @Implementation protected void onSessionStarted() { nativeCalls.add("sessionStarted"); }
        @Implementation protected void onSessionEnded() { nativeCalls.add("sessionEnded"); }
        @Implementation protected void onConversationStarted() { nativeCalls.add("conversationStarted"); }
        @Implementation protected void onConversationEnded() { nativeCalls.add("conversationEnded"); }
        @Implementation protected void onAuthenticationFailed() { nativeCalls.add("authenticationFailed"); }
        @Implementation protected void onUnreadMessageCount(int count) { nativeCalls.add("unread " + count); }
    }

    @After
    public void tearDown()
    {
        nativeCalls.clear();
        // Unregistering the listener keeps a delegate made in one test from receiving the next
        // test's events.
        Helpshift.setHelpshiftEventsListener(null);
    }

    @Test
    public void showsTheDeskWithOptionsBuiltFromTheArguments()
    {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Starting the activity has already given Helpshift its platform ID and domain.
        assertEquals("YOUR_HELPSHIFT_PLATFORM_ID", Helpshift.platformId);
        assertEquals("YOUR_HELPSHIFT_DOMAIN.helpshift.com", Helpshift.domain);
        AndroidHelpshift helpshift = new AndroidHelpshift();
        HashMap<String, String> meta = new HashMap<>();
        meta.put("level", "7");
        String[] tags = {"vip"};

        // The first flag picks the contact option, ALWAYS when true and AFTER_VIEWING_FAQS when
        // false; the second flag sets fullPrivacy. The screen opens on the current activity.
        helpshift.showFaqs(true, false, meta, tags);
        assertEquals("faqs", Helpshift.shownScreen);
        assertSame(activity, Helpshift.shownOn);
        assertEquals("ALWAYS", Helpshift.shownOptions.get("enableContactUs"));
        assertEquals(false, Helpshift.shownOptions.get("fullPrivacy"));
        // The metadata map is passed as the same object, and the tags array is matched by content.
        assertSame(meta, Helpshift.shownOptions.get("customMetadata"));
        assertArrayEquals(tags, (String[]) Helpshift.shownOptions.get("tags"));

        helpshift.showFaqSection(false, true, meta, tags, "s1");
        // Section and page screens carry their ID after a colon.
        assertEquals("faqSection:s1", Helpshift.shownScreen);
        assertEquals("AFTER_VIEWING_FAQS", Helpshift.shownOptions.get("enableContactUs"));
        assertEquals(true, Helpshift.shownOptions.get("fullPrivacy"));
        helpshift.showFaqPage(false, false, meta, tags, "f9");
        assertEquals("faq:f9", Helpshift.shownScreen);
        // Null metadata and tags are accepted.
        helpshift.showConversation(false, false, null, null);
        assertEquals("conversation", Helpshift.shownScreen);
    }

    @Test
    public void logsInWithTheNonEmptyFieldsAndOutWithAnEmptyId()
    {
        AndroidHelpshift helpshift = new AndroidHelpshift();
        // Empty fields are left out of the login, leaving only the ID and the token; the call
        // returns true.
        assertTrue(helpshift.setUserId("u1", "", "token", ""));
        assertEquals(Map.of("userId", "u1", "userAuthToken", "token"), Helpshift.user);

        // An empty ID logs the user out and returns false, whatever the other fields hold.
        assertFalse(helpshift.setUserId("", "name", "", "a@b.c"));
        assertNull(Helpshift.user);

        helpshift.setLanguage("de");
        assertEquals("de", Helpshift.language);
    }

    @Test
    public void delegateTurnsDeskEventsIntoNativeCallsUntilCleanup()
    {
        // Creating the delegate is enough for it to receive the events posted below.
        AndroidHelpshiftDelegate delegate = new AndroidHelpshiftDelegate();
        new AndroidHelpshift().requestUnreadMessagesCount(true);
        Helpshift.postEvent("helpshiftSessionStarted", new HashMap<>());
        Helpshift.postEvent("conversationStart", new HashMap<>());
        Helpshift.postEvent("conversationEnd", new HashMap<>());
        Helpshift.postEvent("receivedUnreadMessageCount", new HashMap<>());
        Helpshift.postEvent("somethingElse", new HashMap<>());
        Helpshift.postEvent("helpshiftSessionEnded", new HashMap<>());
        shadowOf(getMainLooper()).idle();
        delegate.onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason.INVALID_AUTH_TOKEN);
        // Only one unread entry appears, listed first, and the unknown event name adds none. The
        // authentication failure is reported from the direct callback.
        assertEquals(List.of("unread 0", "sessionStarted", "conversationStarted", "conversationEnded",
                "sessionEnded", "authenticationFailed"), nativeCalls);

        delegate.cleanup();
        Helpshift.postEvent("helpshiftSessionStarted", new HashMap<>());
        shadowOf(getMainLooper()).idle();
        // After cleanup, a session event adds no seventh entry.
        assertEquals(6, nativeCalls.size());
    }

    @Test
    public void attachLogsSendsEachLine()
    {
        HSDebugLog.lines.clear();
        // Each newline-separated line is logged as its own entry, in order.
        new AndroidHelpshift().attachLogs("first\nsecond");
        assertEquals(List.of(": first", ": second"), HSDebugLog.lines);
    }

    private static void push(String origin)
    {
        Bundle data = new Bundle();
        data.putString("origin", origin);
        // A new service instance is created for each message, so each push goes through onCreate
        // first.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        shadowOf(getMainLooper()).idle();
    }

    private static void newToken(String token)
    {
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onNewToken(token);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pushTokenAndHelpshiftMessagesReachTheDesk()
    {
        Helpshift.handledPushes.clear();
        newToken("t-1");
        assertEquals("t-1", Helpshift.pushToken);

        push("other");
        // Only pushes whose origin is helpshift are handed on, with their data as a map.
        assertTrue(Helpshift.handledPushes.isEmpty());
        push("helpshift");
        assertEquals(Map.of("origin", "helpshift"), Helpshift.handledPushes.get(0));

        int handled = Helpshift.handledPushes.size();
        int sdk = Build.VERSION.SDK_INT;
        // On API level M, neither the new token nor a Helpshift push is passed on.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        newToken("t-2");
        push("helpshift");
        // Restored before the asserts, so a failing check cannot leave the lowered level behind.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertEquals("t-1", Helpshift.pushToken);
        assertEquals(handled, Helpshift.handledPushes.size());
    }
}
