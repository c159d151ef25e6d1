/*
 * Stand-in for Google UMP's consent form (com.google.android.ump.ConsentForm): its dismissal
 * listener.
 */
package com.google.android.ump;

public interface ConsentForm
{
    interface OnConsentFormDismissedListener
    {
        void onConsentFormDismissed(FormError error);
    }
}
