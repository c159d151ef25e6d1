/*
 * Checks that AndroidDeviceInfo reads the Android ID, app version, battery level, memory, carrier
 * and device type from the running app. It also checks that the type, ID and version fall back
 * once the activity is gone.
 */
package com.zf3.deviceinfo;

import android.app.ActivityManager;
import android.os.BatteryManager;
import android.provider.Settings;
import com.zf3.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceInfoTest
{
    @Test
    public void answersFromTheDevice()
    {
        var app = Robolectric.buildActivity(GameActivity.class).setup();
        var context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // Capacity is a percentage; 73 comes back as the fraction 0.73.
        shadowOf(context.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 73);
        var memory = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 GiB, or 3221225472 bytes, and is returned unchanged.
        memory.totalMem = 3L << 30;
        shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memory);

        assertEquals("a1b2", AndroidDeviceInfo.androidId());
        assertEquals("1.0", AndroidDeviceInfo.appVersion());
        assertEquals(0.73f, AndroidDeviceInfo.batteryLevel(), 1e-6f);
        assertEquals(3L << 30, AndroidDeviceInfo.totalMemory());
        // With no carrier set, the answer is Unknown.
        assertEquals("Unknown", AndroidDeviceInfo.carrier());
        assertEquals("phone", AndroidDeviceInfo.type());
        // A screen of 800 by 1280 dp is reported as a tablet.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        assertEquals("tablet", AndroidDeviceInfo.type());
        app.pause().stop().destroy();
        // Without a live activity, the type falls back to phone and the ID and version fall back
        // to UNDEFINED.
        assertEquals("phone", AndroidDeviceInfo.type());
        assertEquals("UNDEFINED", AndroidDeviceInfo.androidId());
        assertEquals("UNDEFINED", AndroidDeviceInfo.appVersion());
    }
}
