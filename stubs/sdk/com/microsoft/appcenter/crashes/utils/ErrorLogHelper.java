/*
 * Stand-in for App Center's ErrorLogHelper: where the minidumps of the started app go.
 */
package com.microsoft.appcenter.crashes.utils;

import com.microsoft.appcenter.AppCenter;

import java.io.File;

public class ErrorLogHelper
{
    /** The minidump folder under the app's files; it is not created here. */
    public static File getNewMinidumpDirectory()
    {
        return new File(AppCenter.application.getFilesDir(), "minidump");
    }
}
