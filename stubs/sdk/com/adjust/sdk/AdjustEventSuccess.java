/*
 * Stand-in for the Adjust SDK's AdjustEventSuccess: a tracked event the service accepted.
 */
package com.adjust.sdk;

public class AdjustEventSuccess {
    public String eventToken;
}
