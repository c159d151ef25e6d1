package com.zf3.memory;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Debug;

import com.zf3.core.ZLog;

import services.ServiceLocator;

import threading.ThreadManager;

/**
 * Receives memory callbacks from the system and forwards them as memory warnings to the native
 * listener. Warnings are dispatched on the game thread.
 */
public class LowMemoryListener implements ComponentCallbacks2 {
    private long nativePointer;

    public LowMemoryListener(long pointer) {
        nativePointer = pointer;

        Context context = ServiceLocator.getInstance().getGlobalContext();
        if (context != null) {
            context.registerComponentCallbacks(this);
        } else {
            ZLog.errorMessage(
                "Memory", "Can't pass memory warnings - global context is absent."
            );
        }
    }

    /**
     * Maps memory pressure to a discrete value.
     *
     * @param memoryUsage [0..1] ratio of used memory to the available
     * @return pressure level, 0 if there is no pressure
     */
    private int memoryPressureLevel(double memoryUsage) {
        if (memoryUsage > 0.5) {
            return 3;
        } else if (memoryUsage > 0.40) {
            return 2;
        } else if (memoryUsage > 0.25) {
            return 1;
        }

        return 0;
    }

    /**
     * Maps Android memory levels to pressure levels passed to the native side.
     */
    private int mapTrimLevel(int androidLevel) {
        int level;
        switch (androidLevel) {
            case TRIM_MEMORY_COMPLETE:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                level = 3;
                break;
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
                level = 2;
                break;
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_RUNNING_MODERATE:
                level = 1;
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                level = 0;
                break;
            default:
                level = -1;
                break;
        }
        return level;
    }

    /**
     * Ratio of the native heap size to the total memory of the device.
     */
    private double heapUsageRatio() {
        Activity activity = ServiceLocator.getInstance().getActivity();
        if (activity == null) {
            ZLog.errorMessage(
                "Memory", "Can't check memory status - game activity is absent."
            );
            return 0.0;
        }

        ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            ZLog.errorMessage(
                "Memory", "Can't check memory status - `ActivityManager` is null."
            );
            return 0.0;
        }

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);

        long nativeHeapSize = Debug.getNativeHeapSize();
        if (memInfo.totalMem == 0) {
            ZLog.errorMessage(
                "Memory", "Can't check memory status - total memory size can't be 0."
            );
            return 0.0;
        }

        return (double)nativeHeapSize / (double)memInfo.totalMem;
    }

    private void postMemoryWarning(final int level) {
        if (nativePointer == 0) {
            ZLog.warning("Memory","Received a memory warning, but listener is already dead."
            );
            return;
        }

        // Get a thread manager to further dispatch the memory warning on the game thread.
        ThreadManager threadManager = ServiceLocator.getInstance().getService(ThreadManager.class);
        if (threadManager == null) {
            ZLog.errorMessage(
                "Memory", "Can't pass memory warning - thread manager is absent or dead."
            );
            return;
        }

        // Schedule low memory reaction on the game thread.
        threadManager.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                onMemoryWarning(nativePointer, level);
            }
        });
    }

    /**
     * Checks the memory status and dispatches native low memory warning, if it's needed.
     */
    public void checkMemoryConsumption() {
        double ratio = heapUsageRatio();
        int memoryWarningLevel = memoryPressureLevel(ratio);
        if (memoryWarningLevel != 0) {
            postMemoryWarning(memoryWarningLevel);
        }
    }

    /**
     * Invalidates this low memory listener and stops receiving system memory callbacks.
     */
    public void invalidate() {
        nativePointer = 0;

        // Unregister the callbacks from the global context.
        Context context = ServiceLocator.getInstance().getGlobalContext();
        if (context != null) {
            context.unregisterComponentCallbacks(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    /*
     * Treated as the most severe trim level.
     */
    @Override
    public void onLowMemory() {
        onTrimMemory(TRIM_MEMORY_COMPLETE);
    }

    @Override
    public void onTrimMemory(int level) {
        int warningLevel = mapTrimLevel(level);
        postMemoryWarning(warningLevel);
    }

    private native void onMemoryWarning(long nativePointer, int level);
}
