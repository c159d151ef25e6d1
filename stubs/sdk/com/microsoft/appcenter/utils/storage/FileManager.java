/*
 * Stand-in for App Center's FileManager.
 */
package com.microsoft.appcenter.utils.storage;

import java.io.File;

public class FileManager
{
    public static void mkdir(String path)
    {
        new File(path).mkdirs();
    }
}
