/*
 * Stand-in for Play's in-app review ReviewManager (the Play Store is absent here); made by
 * ReviewManagerFactory.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public interface ReviewManager
{
    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
