/*
 * Stand-in for App Center's AppCenterConsumer: receives the value of an AppCenterFuture.
 */
package com.microsoft.appcenter.utils.async;

public interface AppCenterConsumer<T>
{
    void accept(T value);
}
