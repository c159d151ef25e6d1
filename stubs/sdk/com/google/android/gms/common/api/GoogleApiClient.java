/*
 * Stand-in for Google Play services' GoogleApiClient (the Play Games service is absent here): a
 * connection that is made and dropped on the device. GameHelper connects it when a player signs in.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient
{
    private final Context context;
    private volatile boolean connected;

    public GoogleApiClient(Context context)
    {
        this.context = context;
    }

    public Context getContext()
    {
        return context;
    }

    public void connect()
    {
        connected = true;
    }

    public void disconnect()
    {
        connected = false;
    }

    public boolean isConnected()
    {
        return connected;
    }
}
