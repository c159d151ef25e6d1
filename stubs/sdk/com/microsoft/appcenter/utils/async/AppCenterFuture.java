/*
 * Stand-in for App Center's AppCenterFuture: a value App Center answers later. Consumers are called
 * on the main thread.
 */
package com.microsoft.appcenter.utils.async;

import android.os.Handler;
import android.os.Looper;

public class AppCenterFuture<T>
{
    private final T value;

    public AppCenterFuture(T value)
    {
        this.value = value;
    }

    public void thenAccept(AppCenterConsumer<T> consumer)
    {
        new Handler(Looper.getMainLooper()).post(() -> consumer.accept(value));
    }
}
