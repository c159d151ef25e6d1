package com.zf3.notifications.events;

/**
 * The push service handed the app a new token.
 */
public class InstanceIdTokenReceived
{
    public final String token;

    public InstanceIdTokenReceived(String token)
    {
        this.token = token;
    }
}
