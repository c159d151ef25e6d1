/*
 * Stand-in for the Adjust SDK's AdjustSessionSuccess: a session the service accepted.
 */
package com.adjust.sdk;

public class AdjustSessionSuccess {
    public String message;
}
