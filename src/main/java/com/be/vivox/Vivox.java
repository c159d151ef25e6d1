/*
 * Initialises the Vivox JNI helpers and handles the microphone permission, reporting its state to
 * native code. The constructor passes the current activity to the helpers and subscribes to the
 * default EventBus, so cleanup must be called to unsubscribe. requestMicrophonePermission either
 * reports an existing grant at once or asks the system. The system's answer comes back as a
 * PermissionsResultReceived event, which onPermissionsResultReceived turns into the same native
 * callback.
 */
package com.be.vivox;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.vivox.sdk.JniHelpers;
import com.zf3.core.events.PermissionsResultReceived;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import services.ServiceLocator;

public class Vivox {
    public Vivox() {
        JniHelpers.init(ServiceLocator.getInstance().getActivity());
        EventBus.getDefault().register(this);
    }

    public void cleanup() {
        EventBus.getDefault().unregister(this);
    }

    public boolean isMicrophonePermissionGranted()
    {
        Activity activity = ServiceLocator.getInstance().getActivity();
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public void openAppSettings()
    {
        Activity activity = ServiceLocator.getInstance().getActivity();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Opens this app's own details screen, where the user can grant a permission that was
        // denied before.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public void requestMicrophonePermission()
    {
        Activity activity = ServiceLocator.getInstance().getActivity();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        {
            nativeMicrophonePermissionChanged(true);
        }
        else {
            // From Android 12 (API level 31) Bluetooth connect is a runtime permission, so it is
            // requested together with audio; earlier versions request audio only.
            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT}
                    : new String[]{Manifest.permission.RECORD_AUDIO};
            // The result arrives later through the event bus, tagged with request code 1.
            ActivityCompat.requestPermissions(activity, permissions, 1);
        }
    }

    @Subscribe
    public void onPermissionsResultReceived(PermissionsResultReceived event)
    {
        // 1 is the request code used in requestMicrophonePermission
        if (event.requestCode == 1)
        {
            // Only the first result decides, which is RECORD_AUDIO because it comes first in the
            // requested array; an empty result array counts as denied.
            boolean granted = event.grantResults.length > 0 && event.grantResults[0] == PackageManager.PERMISSION_GRANTED;
            nativeMicrophonePermissionChanged(granted);
        }
    }

    private native void nativeMicrophonePermissionChanged(boolean granted);
}
