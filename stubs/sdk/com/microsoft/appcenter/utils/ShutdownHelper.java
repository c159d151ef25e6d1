/*
 * Stand-in for App Center's ShutdownHelper: ends the process after a crash no other handler took.
 */
package com.microsoft.appcenter.utils;

import android.os.Process;

public class ShutdownHelper
{
    public static void shutdown(int status)
    {
        Process.killProcess(Process.myPid());
        System.exit(status);
    }
}
