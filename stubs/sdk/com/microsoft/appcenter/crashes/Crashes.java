/*
 * Stand-in for App Center Crashes: keeps the listener and the enabled state; the minidump folder is
 * the one under the app's files. No report is sent.
 */
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.crashes.utils.ErrorLogHelper;
import com.microsoft.appcenter.utils.async.AppCenterFuture;

public class Crashes
{
    public static volatile CrashesListener listener;
    public static volatile boolean enabled;

    public static void setListener(CrashesListener crashesListener)
    {
        listener = crashesListener;
    }

    public static void setEnabled(boolean enable)
    {
        enabled = enable;
    }

    public static AppCenterFuture<String> getMinidumpDirectory()
    {
        return new AppCenterFuture<>(ErrorLogHelper.getNewMinidumpDirectory().getAbsolutePath());
    }
}
