/*
 * Stand-in for the Vivox voice SDK's JniHelpers (the voice service is absent here): init keeps the
 * application context the SDK's native side works with.
 */
package com.vivox.sdk;

import android.app.Activity;
import android.content.Context;

public class JniHelpers
{
    private static Context context;

    public static void init(Activity activity)
    {
        context = activity.getApplicationContext();
    }
}
