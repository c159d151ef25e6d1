/*
 * Drives AndroidGoogleConsentManager through consent loading and both consent popups, using the
 * debug geography switch to act as inside or outside the EEA. The Engine shadow turns the three
 * native callbacks into strings. calls() idles the main looper first so callbacks posted there are
 * recorded, then returns and clears them, so each assertion sees only what the previous step
 * caused. start() puts the activity and a thread manager into the ServiceLocator before the
 * manager is built, and stop() removes both so later tests start without them.
 */
package com.ixvotix.plugins.googleconsent;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation.ConsentStatus;
import com.zf3.threads.AndroidThreadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import services.ServiceLocator;

import threading.ThreadManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleConsentTest.Engine.class)
public class GoogleConsentTest
{
    @Implements(AndroidGoogleConsentManager.class)
    public static class Engine
    {
        /**
         * Static because Robolectric owns the shadow instances; start() clears it so one test
         * never sees another's callbacks.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation protected void onGoogleConsentLoaded(boolean hasError) { calls.add("loaded " + hasError); }
        @Implementation protected void onGoogleConsentShown(boolean hasError) { calls.add("shown " + hasError); }
        @Implementation protected void onGoogleConsentCanRequestAds() { calls.add("canRequestAds"); }
    }

    Activity activity;
    AndroidGoogleConsentManager consent;

    @Before
    public void start()
    {
        Engine.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceLocator.getInstance().setActivity(activity);
        // The instance is not kept; stop() later clears the ServiceLocator's ThreadManager entry.
        new AndroidThreadManager(1);
        consent = new AndroidGoogleConsentManager();
    }

    @After
    public void stop()
    {
        ServiceLocator.getInstance().setService(ThreadManager.class, null);
        ServiceLocator.getInstance().setActivity(null);
    }

    List<String> calls()
    {
        // Runs callbacks posted to the main looper before reading, otherwise they would show up in
        // the next step's list.
        shadowOf(getMainLooper()).idle();
        // Copies before clearing so the returned list is not emptied by the clear.
        List<String> calls = new ArrayList<>(Engine.calls);
        Engine.calls.clear();
        return calls;
    }

    @Test
    public void inTheEea()
    {
        // true selects the EEA case, so the status below is REQUIRED and the modify button is
        // offered.
        consent.debugSetGeography(true);
        consent.debugSetTestDeviceIds(new String[] { "HASH" });
        consent.requestConsent();
        assertEquals(List.of("loaded false"), calls());
        assertEquals(ConsentStatus.REQUIRED, consent.getConsentStatus());
        assertTrue(consent.shouldShowModifyConsentButton());

        consent.debugSetGeography(false);
        // The popup still shows after the geography switch; afterwards the status is OBTAINED and
        // ads may be requested.
        consent.tryShowConsentPopup();
        assertEquals(List.of("shown false", "canRequestAds"), calls());
        assertEquals(ConsentStatus.OBTAINED, consent.getConsentStatus());
        assertFalse(consent.isPurposeOneForbidden());
        consent.requestConsent();
        // With consent already obtained, a new request reports canRequestAds before the load
        // result.
        assertEquals(List.of("canRequestAds", "loaded false"), calls());
        assertTrue(consent.shouldShowModifyConsentButton());

        // Writes the purpose-consents string straight into default shared preferences; in the EEA
        // case isPurposeOneForbidden follows this stored value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_PurposeConsents", "0111").commit();
        assertTrue(consent.isPurposeOneForbidden());
        consent.showModifyConsentPopup();
        assertEquals(List.of("shown false"), calls());
        // Showing the modify popup has overwritten the stored string with eleven 1s.
        assertEquals("11111111111", consent.debugGetPreferencesString("IABTCF_PurposeConsents"));

        consent.debugResetConsent();
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
        // Reset returns the status to UNKNOWN and leaves the stored string empty.
        assertEquals("", consent.debugGetPreferencesString("IABTCF_PurposeConsents"));
        consent.tryShowConsentPopup();
        // With the status unknown, the popup shows but canRequestAds is not reported.
        assertEquals("no consent, no ads", List.of("shown false"), calls());
    }

    @Test
    public void outsideTheEea()
    {
        // With no activity in the ServiceLocator, loading reports an error (true) rather than
        // failing outright.
        ServiceLocator.getInstance().setActivity(null);
        consent.requestConsent();
        assertEquals(List.of("loaded true"), calls());

        ServiceLocator.getInstance().setActivity(activity);
        consent.requestConsent();
        assertEquals(List.of("loaded false"), calls());
        assertEquals(ConsentStatus.NOT_REQUIRED, consent.getConsentStatus());
        assertFalse(consent.shouldShowModifyConsentButton());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_PurposeConsents", "0111").commit();
        // Outside the EEA the same stored string does not forbid purpose one.
        assertFalse(consent.isPurposeOneForbidden());

        consent.tryShowConsentPopup();
        assertEquals(List.of("shown false", "canRequestAds"), calls());
        consent.showModifyConsentPopup();
        // Outside the EEA the modify popup reports an error and the status stays NOT_REQUIRED.
        assertEquals(List.of("shown true"), calls());
        assertEquals(ConsentStatus.NOT_REQUIRED, consent.getConsentStatus());
    }
}
