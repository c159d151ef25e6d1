/*
 * Stand-in for the Adjust SDK's AdjustEventFailure: a tracked event the service refused.
 */
package com.adjust.sdk;

public class AdjustEventFailure {
    public String eventToken;
}
