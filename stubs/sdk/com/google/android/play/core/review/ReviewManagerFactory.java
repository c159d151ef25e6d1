/*
 * Stand-in for Play's in-app review ReviewManagerFactory (the Play Store is absent here): the
 * manager's review request and review flow complete at once; the flow is logged, not shown, and
 * fails without an activity.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManagerFactory
{
    public static ReviewManager create(Context context)
    {
        String packageName = context.getPackageName();
        return new ReviewManager()
        {
            @Override
            public Task<ReviewInfo> requestReviewFlow()
            {
                return Tasks.forResult(new ReviewInfo(packageName));
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo)
            {
                if (activity == null)
                    return Tasks.forException(new IllegalStateException("No activity to show the review flow in."));
                Log.i("ReviewManager", "Review flow for " + reviewInfo.packageName + " in " + activity.getLocalClassName());
                return Tasks.forResult(null);
            }
        };
    }
}
