/*
 * Checks, under Robolectric, how Vivox asks the running GameActivity for microphone permission,
 * passes the user's answer to the native side and opens the app's settings page. The Engine shadow
 * takes the place of the native callback and appends each reported answer to the shared calls
 * list. The single test reads that list after each step, so the steps must stay in this order.
 */
package com.be.vivox;

import android.content.Intent;
import android.provider.Settings;

import com.zf3.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VivoxTest.Engine.class)
public class VivoxTest
{
    /**
     * Static so the shadow instance Robolectric creates and the test share one list; nothing
     * clears it, so the counts below start from an empty list.
     */
    static final List<Boolean> calls = new ArrayList<>();

    @Implements(Vivox.class)
    public static class Engine
    {
        @Implementation
        protected void nativeMicrophonePermissionChanged(boolean granted)
        {
            // Records the answer in call order instead of reaching native code.
            calls.add(granted);
        }
    }

    @Test
    public void asksForMicrophoneAndOpensSettings()
    {
        // setup() takes the activity through create, start and resume before Vivox is built,
        // because the permission request below is expected on this activity.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        Vivox vivox = new Vivox();
        // Robolectric grants no permissions by default, so the check is false before anything is
        // asked.
        assertFalse(vivox.isMicrophonePermissionGranted());

        vivox.requestMicrophonePermission();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 and this exact array, with RECORD_AUDIO first, are what the result calls
        // below must match.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{RECORD_AUDIO, BLUETOOTH_CONNECT}, request.requestedPermissions);
        // Asking alone reports nothing; an answer only comes through onRequestPermissionsResult.
        assertEquals(List.of(), calls);
        // The first answer decides; other request codes are not Vivox's.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(2, new String[]{RECORD_AUDIO}, new int[]{PERMISSION_GRANTED});
        // Traced: the first call's first result is GRANTED, giving true; the second call's first
        // result is DENIED, giving false; code 2 adds nothing, so there are two entries.
        assertEquals(List.of(true, false), calls);

        // Once the shadow application holds RECORD_AUDIO, a new request reports true at once, with
        // no result callback from the activity.
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        assertTrue(vivox.isMicrophonePermissionGranted());
        vivox.requestMicrophonePermission();
        assertEquals(List.of(true, false, true), calls);

        vivox.openAppSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is "package:" followed by the app's package name.
        assertEquals("package:com.zf3", settings.getDataString());

        vivox.cleanup();
        // After cleanup a matching code-1 result no longer reaches the native side, so the list
        // keeps its three entries.
        activity.onRequestPermissionsResult(1, new String[]{RECORD_AUDIO}, new int[]{PERMISSION_GRANTED});
        assertEquals(List.of(true, false, true), calls);
        controller.pause().stop().destroy();
    }
}
