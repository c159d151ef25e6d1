/*
 * Stand-in for IronSource's segment listener (com.ironsource.mediationsdk.sdk.SegmentListener, API
 * of mediation-sdk 8.10.0).
 */
package com.ironsource.mediationsdk.sdk;

public interface SegmentListener
{
    void onSegmentReceived(String segment);
}
