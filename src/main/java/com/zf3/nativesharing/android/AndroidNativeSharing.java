/*
 * Opens the system share sheet for plain text from the ServiceLocator's current activity, using
 * the title both as the subject and as the chooser title.
 */
package com.zf3.nativesharing.android;

import androidx.core.app.ShareCompat;

import services.ServiceLocator;

public class AndroidNativeSharing {
    /**
     * Triggers the system share dialog.
     */
    public void show(String title, String message) {
        ShareCompat.IntentBuilder.from(ServiceLocator.getInstance().getActivity())
                .setType("text/plain")
                .setSubject(title)
                .setText(message)
                .setChooserTitle(title)
                .startChooser();
    }
}
