/*
 * Stand-in for IronSource's integration check (com.ironsource.mediationsdk.integration
 * .IntegrationHelper, API of mediation-sdk 8.10.0): logs whether the app may use the network.
 */
package com.ironsource.mediationsdk.integration;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public class IntegrationHelper
{
    public static void validateIntegration(Activity activity)
    {
        boolean internet = activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
        Log.i("IntegrationHelper", "INTERNET permission - " + (internet ? "VERIFIED" : "MISSING"));
    }
}
