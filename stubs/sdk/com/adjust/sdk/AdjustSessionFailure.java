/*
 * Stand-in for the Adjust SDK's AdjustSessionFailure: a session the service refused.
 */
package com.adjust.sdk;

public class AdjustSessionFailure {
    public String message;
}
