/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump.UserMessagingPlatform),
 * whose consent form service these machines cannot reach. A consent request takes the status from
 * its debug geography: in the EEA consent is REQUIRED until the form is shown, then OBTAINED, and
 * the form writes the IABTCF_PurposeConsents string (every purpose consented) to the default shared
 * preferences; elsewhere it is NOT_REQUIRED. Ads may be requested once consent is obtained or not
 * required; the privacy options form is REQUIRED in the EEA; reset clears it all. The state is kept
 * in shared preferences; requests are answered and listeners called on the main thread.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

public class UserMessagingPlatform
{
    private static final String TAG = "UserMessagingPlatform";
    private static final String STATUS = "consent_status";
    private static final String PRIVACY_OPTIONS = "privacy_options";
    private static final String PURPOSE_CONSENTS = "IABTCF_PurposeConsents";

    public static ConsentInformation getConsentInformation(Context context)
    {
        return new Information(context.getApplicationContext());
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
    {
        Information information = new Information(activity.getApplicationContext());
        if (information.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
            information.showForm();
        postToMain(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
    {
        Information information = new Information(activity.getApplicationContext());
        if (information.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
        {
            postToMain(() -> listener.onConsentFormDismissed(new FormError(FormError.INVALID_OPERATION, "Privacy options form is not required.")));
            return;
        }
        information.showForm();
        postToMain(() -> listener.onConsentFormDismissed(null));
    }

    private static void postToMain(Runnable callback)
    {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static class Information implements ConsentInformation
    {
        private final Context context;
        private final SharedPreferences state;

        Information(Context context)
        {
            this.context = context;
            state = context.getSharedPreferences("com.google.android.ump", Context.MODE_PRIVATE);
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure)
        {
            if (activity == null)
            {
                postToMain(() -> onFailure.onConsentInfoUpdateFailure(new FormError(FormError.INVALID_OPERATION, "No activity to request consent for.")));
                return;
            }
            ConsentDebugSettings debug = parameters.consentDebugSettings;
            boolean eea = debug != null && debug.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            Log.i(TAG, "Consent request: EEA " + eea + ", under age " + parameters.tagForUnderAgeOfConsent
                    + ", test devices " + (debug != null ? debug.testDeviceHashedIds : "[]"));
            postToMain(() -> {
                int status = !eea ? ConsentStatus.NOT_REQUIRED
                        : getConsentStatus() == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
                PrivacyOptionsRequirementStatus privacyOptions = eea ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
                state.edit().putInt(STATUS, status).putString(PRIVACY_OPTIONS, privacyOptions.name()).commit();
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public int getConsentStatus()
        {
            return state.getInt(STATUS, ConsentStatus.UNKNOWN);
        }

        @Override
        public boolean canRequestAds()
        {
            int status = getConsentStatus();
            return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
        {
            return PrivacyOptionsRequirementStatus.valueOf(state.getString(PRIVACY_OPTIONS, PrivacyOptionsRequirementStatus.UNKNOWN.name()));
        }

        @Override
        public void reset()
        {
            state.edit().clear().commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PURPOSE_CONSENTS).commit();
        }

        /** The user accepts every purpose the form asks about. */
        void showForm()
        {
            state.edit().putInt(STATUS, ConsentStatus.OBTAINED).commit();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PURPOSE_CONSENTS, "11111111111").commit();
        }
    }
}
