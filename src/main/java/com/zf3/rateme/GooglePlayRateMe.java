/*
 * Asks Google Play for an in-app review and reports the outcome to native code through a handle.
 * show requests review info; its completion listener launches the review flow with the current
 * activity, and that flow's listener reports success. Each outcome is moved to the game thread
 * before calling native code, giving either a popup-shown report or one of two failure messages.
 */
package com.zf3.rateme;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import services.ServiceLocator;

import threading.ThreadManager;

public class GooglePlayRateMe
{
    private ThreadManager threadManager;
    /**
     * Native owner of this object; cleanup sets it to zero, so any callback still pending passes
     * zero.
     */
    private long handle;

    public GooglePlayRateMe(long handle)
    {
        this.handle = handle;
        this.threadManager = ServiceLocator.getInstance().get(ThreadManager.class);
    }

    private void onLaunchFlowComplete(Task task)
    {
        if (task.isSuccessful())
        {
            // Listeners run off the game thread, so the report is queued there before native code
            // is called.
            threadManager.runOnGameThread(() -> this.reportPopupShown());
        }
        else
        {
            threadManager.runOnGameThread(() -> this.reportLaunchFailure());
        }
    }

    /**
     * Second step of show; when the info request failed, no flow is launched and only the failure
     * is reported.
     */
    private void launchReviewFlow(ReviewManager manager,
                                  Task task)
    {
        if (task.isSuccessful())
        {
            ReviewInfo reviewInfo = (ReviewInfo)task.getResult();
            manager.launchReviewFlow(ServiceLocator.getInstance().getActivity(), reviewInfo)
                   .addOnCompleteListener(t -> this.onLaunchFlowComplete(t));
        }
        else
        {
            threadManager.runOnGameThread(() -> this.reportInfoRequestFailure());
        }
    }

    private void reportInfoRequestFailure()
    {
        onFail(handle, "Failed to request review info.");
    }

    private void reportLaunchFailure()
    {
        onFail(handle, "Failed to launch review flow.");
    }

    private void reportPopupShown()
    {
        onPopupShown(handle);
    }

    public void cleanup()
    {
        this.handle = 0;
    }

    /**
     * Returns at once; the outcome arrives later through the listeners.
     */
    public void show()
    {
        ReviewManager manager = ReviewManagerFactory.create(ServiceLocator.getInstance().getContext());
        Task request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> this.launchReviewFlow(manager, task));
    }

    private native void onFail(long handle, String message);
    private native void onPopupShown(long handle);
}
