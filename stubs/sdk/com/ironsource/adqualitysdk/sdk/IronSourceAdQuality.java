/*
 * Stand-in for IronSource's ad quality SDK (com.ironsource.adqualitysdk.sdk.IronSourceAdQuality),
 * whose service these machines cannot reach: one instance that logs each call under the tag
 * "IronSourceAdQuality".
 */
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;
import android.util.Log;

public class IronSourceAdQuality
{
    private static final IronSourceAdQuality instance = new IronSourceAdQuality();
    private static final String TAG = "IronSourceAdQuality";

    public static IronSourceAdQuality getInstance()
    {
        return instance;
    }

    public synchronized void initialize(Context context, String appKey)
    {
        Log.i(TAG, "initialize " + appKey);
    }

    public synchronized void changeUserId(String userId)
    {
        Log.i(TAG, "changeUserId " + userId);
    }
}
