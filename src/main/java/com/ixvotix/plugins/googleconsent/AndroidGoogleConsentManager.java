/*
 * Wraps the Google User Messaging Platform consent flow and reports its results to native code.
 * The constructor builds request parameters that are not tagged as under age, and a debug settings
 * builder, and fetches the ConsentInformation for the current activity. Debug setters must run
 * before requestConsent, which sends the info update, closes off further debug changes and may
 * signal that ads can be requested. The two popup methods then show forms on the UI thread, and
 * every outcome reaches native code through the three native callbacks.
 */
package com.ixvotix.plugins.googleconsent;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.zf3.core.ZLog;

import services.ServiceLocator;

import threading.ThreadManager;

// Google Consent SDK wrapper.
//
// Handles GDPR consent for third-party ad SDK's.
//
public class AndroidGoogleConsentManager {

    private static final String            Tag                     = "GoogleConsent";

    private final ConsentRequestParameters.Builder requestParametersBuilder;
    /**
     * Not final because requestConsent clears it; null marks that debug settings can no longer
     * change the request.
     */
    private ConsentDebugSettings.Builder debugSettingsBuilder;

    private final ConsentInformation consentInformation;

    public AndroidGoogleConsentManager() {

        requestParametersBuilder = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false);

        debugSettingsBuilder = new ConsentDebugSettings.Builder(ServiceLocator.getInstance().getActivity());
        consentInformation = UserMessagingPlatform.getConsentInformation(ServiceLocator.getInstance().getActivity());
    }

    //region Public Mutators

    public String debugGetPreferencesString(final String key) {

        // Returns the raw value stored under the key in the default shared preferences, or an
        // empty string when the key is missing.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ServiceLocator.getInstance().getContext());
        return preferences.getString(key, "");
    }

    public void debugResetConsent() {

        // Clears the consent state held by the SDK, so a later requestConsent starts from no
        // recorded consent.
        consentInformation.reset();
    }

    public void debugSetGeography(boolean isInEu) {

        if (debugSettingsBuilder == null) {
            ZLog.error(Tag, "Call this function before 'ApplicationDidFinishLaunching' event.");
            return;
        }

        // Each call builds the debug settings again and replaces them on the request builder, so
        // the geography and any test device ids collected in the builder carry over together.
        debugSettingsBuilder.setDebugGeography(
                isInEu
                        ? ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                        : ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);

        this.requestParametersBuilder.setConsentDebugSettings(this.debugSettingsBuilder.build());
    }

    public void debugSetTestDeviceIds(String[] hashedIds) {

        if (this.debugSettingsBuilder == null) {
            ZLog.error(Tag, "Call this function before 'ApplicationDidFinishLaunching' event.");
            return;
        }

        // Ids are added without clearing earlier ones, so repeated calls accumulate; an empty
        // array only applies the current settings again.
        for (String id : hashedIds) {
            this.debugSettingsBuilder.addTestDeviceHashedId(id);
        }

        this.requestParametersBuilder.setConsentDebugSettings(this.debugSettingsBuilder.build());
    }

    public int getConsentStatus() {

        return consentInformation.getConsentStatus();
    }

    public boolean isPurposeOneForbidden() {

        // Only an obtained consent is inspected; any other status reports false, meaning not
        // forbidden.
        if (getConsentStatus() != ConsentInformation.ConsentStatus.OBTAINED) {
            return false;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ServiceLocator.getInstance().getContext());

        String purposeConsents = preferences
                .getString("IABTCF_PurposeConsents", "");

        if (purposeConsents == null || purposeConsents.isEmpty()) {
            return false;
        }

        // The IAB TCF purpose string holds one digit per purpose, starting with purpose one, so
        // "0111" gives true and "1011" gives false.
        return purposeConsents.charAt(0) == '0';
    }

    public void requestConsent() {

        // The update is asynchronous: success reports loaded without an error, and failure logs
        // the code and message and then reports loaded with an error.
        consentInformation.requestConsentInfoUpdate(
                ServiceLocator.getInstance().getActivity(),
                this.requestParametersBuilder.build(),
                () -> this.onGoogleConsentLoaded(false),
                error -> {
                    ZLog.error(Tag, String.format("Error [%s]: %s", error.getErrorCode(), error.getMessage()));
                    this.onGoogleConsentLoaded(true);
                });

        // Clearing the builder once the request is built makes later debug setters log an error
        // and return, because they could no longer affect this request.
        this.debugSettingsBuilder = null;

        // Checked right after the update starts rather than in its callbacks, so it reflects
        // consent already stored; tryShowConsentPopup checks again after its form finishes.
        if (this.consentInformation.canRequestAds()) {

            this.onGoogleConsentCanRequestAds();
        }
    }

    public boolean shouldShowModifyConsentButton() {

        // True only when the SDK reports that a privacy options entry point is required.
        return this.consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showModifyConsentPopup() {

        // The form is shown from the UI thread, and the callback reports shown with an error flag
        // whatever the user chose.
        ServiceLocator.getInstance().getService(ThreadManager.class).runOnUIThread(() -> {

            UserMessagingPlatform.showPrivacyOptionsForm(
                    ServiceLocator.getInstance().getActivity(),
                    error -> {

                        if (error != null) {
                            ZLog.error(Tag, String.format("Error [%s]: %s", error.getErrorCode(), error.getMessage()));
                        }

                        this.onGoogleConsentShown(error != null);
                    });
        });
    }

    public void tryShowConsentPopup() {

        ServiceLocator.getInstance().getService(ThreadManager.class).runOnUIThread(() -> {

            // The SDK decides whether a form is needed; the completion callback is where ad
            // permission is read again after any user choice.
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    ServiceLocator.getInstance().getActivity(),
                    error -> {

                        if (error != null) {
                            ZLog.error(Tag, String.format("Error [%s]: %s", error.getErrorCode(), error.getMessage()));
                        }

                        ZLog.debug(Tag, "canRequestAds: " + this.consentInformation.canRequestAds());

                        // Shown is fired after every form outcome, including errors and the case
                        // where no form was needed; ads are allowed only when consent permits them.
                        this.onGoogleConsentShown(error != null);
                        if (this.consentInformation.canRequestAds()) {
                            this.onGoogleConsentCanRequestAds();
                        }
                    });
        });
    }

    //endregion Public Mutators


    //region Native Interface

    private native void onGoogleConsentLoaded(boolean hasError);

    private native void onGoogleConsentShown(boolean hasError);

    private native void onGoogleConsentCanRequestAds();

    //endregion Native Interface
}
