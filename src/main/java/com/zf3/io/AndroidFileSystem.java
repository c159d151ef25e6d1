/*
 * Gives native code access to Android storage: asset lookups through the asset manager of the
 * global context held by ServiceLocator, and absolute paths of the app's cache and files
 * directories. The context-based methods return false or null when no global context is
 * registered, while fileExists checks a plain path without any context.
 */
package com.zf3.io;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;

import services.ServiceLocator;

public class AndroidFileSystem {
    public boolean assetExists(String assetFile) {
        Context context = ServiceLocator.getInstance().getGlobalContext();
        if (context == null) {
            return false;
        }
        AssetManager manager = context.getAssets();
        try {
            // Opening the asset is the existence test, since any IOException means false. The
            // stream is closed at once because only its presence matters.
            manager.open(assetFile).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public Object assetManager() {
        Context context = ServiceLocator.getInstance().getGlobalContext();
        if (context == null) {
            return null;
        }
        return context.getAssets();
    }

    public String cachesDirectory() {
        Context context = ServiceLocator.getInstance().getGlobalContext();
        if (context == null) {
            return null;
        }
        return context.getCacheDir().getAbsolutePath();
    }

    public boolean fileExists(String file) {
        return new File(file).exists();
    }

    public String filesDirectory() {
        Context context = ServiceLocator.getInstance().getGlobalContext();
        if (context == null) {
            return null;
        }
        return context.getFilesDir().getAbsolutePath();
    }
}
