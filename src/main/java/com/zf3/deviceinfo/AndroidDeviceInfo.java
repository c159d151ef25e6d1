/*
 * Answers device and app questions with static methods that read Build fields, the default Locale,
 * system services and the file system. Context comes from ServiceLocator: the activity for the
 * Android ID, app version and screen size, and the application context for battery, carrier,
 * memory and notifications. type builds on isTablet, so it inherits that method's fallback and
 * reports "phone" when no activity is held.
 */
package com.zf3.deviceinfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.annotation.AnyThread;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.zf3.core.ZLog;

import services.ServiceLocator;

import java.io.File;
import java.util.Locale;

/**
 * Static device queries. Methods that need a context, apart from areNotificationsEnabled, log an
 * error and return a fallback value when none is held: 0, -1, "Unknown", "UNDEFINED" or false.
 */
@Keep
public class AndroidDeviceInfo
{
    @NonNull
    @AnyThread
    public static String androidId()
    {
        // When the activity exists but Settings returns null for ANDROID_ID, the result is also
        // "UNDEFINED", and no error is logged.
        Activity activity = ServiceLocator.getInstance().getActivity();
        if (activity == null)
        {
            ZLog.errorMessage("AndroidDeviceInfo", "Valid Activity instance is required for the \"androidId\" method to work.");
            return "UNDEFINED";
        }
        ContentResolver contentResolver = activity.getContentResolver();
        String result = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);

        if (result == null)
            return "UNDEFINED";

        return result;
    }

    @NonNull
    @AnyThread
    public static String appVersion()
    {
        String appVersion;
        Context context = ServiceLocator.getInstance().getActivity();
        if (context == null)
        {
            ZLog.errorMessage("AndroidDeviceInfo", "Valid Activity instance is required for the \"appVersion\" method to work.");
            return "UNDEFINED";
        }

        // If the package manager doesn't know this package name, the result is "UNDEFINED" instead
        // of an exception.
        try
        {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            appVersion = "UNDEFINED";
        }

        return appVersion;
    }

    /**
     * Uses the application context without the null check the other methods make. Returns false
     * when notifications are switched off for the app, or when their importance is
     * IMPORTANCE_NONE.
     */
    @AnyThread
    public static boolean areNotificationsEnabled()
    {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(ServiceLocator.getInstance().getApplicationContext());

        if (!notificationManagerCompat.areNotificationsEnabled())
            return false;

        return notificationManagerCompat.getImportance() != NotificationManagerCompat.IMPORTANCE_NONE;
    }

    public static boolean areNotificationsWithEmojiSupported()
    {
        return true;
    }

    /**
     * The battery capacity property is a percentage, so a reading of 57 returns 0.57f.
     */
    @AnyThread
    public static float batteryLevel()
    {
        Context context = ServiceLocator.getInstance().getApplicationContext();
        if (context == null)
        {
            ZLog.errorMessage("AndroidDeviceInfo", "Valid application context is required for the \"batteryLevel\" method to work.");
            return 0.0f;
        }
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int value = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        return value / 100.0f;
    }

    @NonNull
    @AnyThread
    public static String brand()
    {
        return android.os.Build.BRAND;
    }

    @NonNull
    @AnyThread
    public static String carrier()
    {
        // Returns "Unknown" in three cases: no context, no TelephonyManager, or a null SIM
        // operator name.
        Context context = ServiceLocator.getInstance().getApplicationContext();
        if (context == null)
        {
            ZLog.errorMessage("AndroidDeviceInfo", "Valid application context is required for the \"carrier\" method to work.");
            return "Unknown";
        }
        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager == null)
            return "Unknown";
        String carrierName = telephonyManager.getSimOperatorName();
        if (carrierName == null)
            return "Unknown";
        return carrierName;
    }

    @NonNull
    @AnyThread
    public static String countryCode()
    {
        return Locale.getDefault().getCountry();
    }

    @AnyThread
    @NonNull
    public static String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Checks only that a file exists at each path plus "su", and the first hit returns true; for
     * example, /system/xbin/su alone is enough.
     */
    @AnyThread
    public static boolean isRooted()
    {
        // Looks for an "su" binary in the usual locations
        final String[] paths = new String[] {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
        for (String path : paths)
            if ((new File(path + "su")).exists())
                return true;
        return false;
    }

    /**
     * Computes the screen diagonal in inches from pixels and dpi. For example, 1080x2340 px at 400
     * dpi gives 2.7 and 5.85 inches, so sqrt(7.29 + 34.22) ≈ 6.44, which counts as a phone.
     */
    @AnyThread
    public static boolean isTablet()
    {
        final Activity activity = ServiceLocator.getInstance().getActivity();
        if (activity == null)
        {
            ZLog.errorMessage("AndroidDeviceInfo", "Valid Activity instance is required for the \"isTablet\" method to work.");
            return false;
        }
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        // screen size
        double screenInches = Math.sqrt(x + y);
        // Tablet is 6.5" and up
        if (screenInches >= 6.5)
        {
            return true;
        }
        return false;
    }

    @NonNull
    @AnyThread
    public static String languageCode()
    {
        return Locale.getDefault().getLanguage();
    }

    @NonNull
    @AnyThread
    public static String manufacturer()
    {
        return Build.MANUFACTURER;
    }

    @NonNull
    @AnyThread
    public static String model()
    {
        return Build.MODEL;
    }

    /**
     * ActivityManager.MemoryInfo.totalMem is in bytes, and -1 means there was no context.
     */
    @AnyThread
    public static long totalMemory()
    {
        Context context = ServiceLocator.getInstance().getApplicationContext();
        if (context == null)
        {
            ZLog.errorMessage("AndroidDeviceInfo", "Valid application context is required for the \"totalMemory\" method to work.");
            return -1;
        }
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    @NonNull
    @AnyThread
    public static String type()
    {
        return isTablet() ? "tablet" : "phone";
    }
}
