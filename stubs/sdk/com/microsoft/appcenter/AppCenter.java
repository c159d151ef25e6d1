/*
 * Stand-in for the App Center SDK (crash and analytics service, absent here): start records the
 * application, the app secret and the services; the log level and user id are kept. Nothing is sent.
 */
package com.microsoft.appcenter;

import android.app.Application;

public class AppCenter
{
    public static volatile Application application;
    public static volatile String appSecret;
    public static volatile Class<?>[] services;
    public static volatile int logLevel;
    public static volatile String userId;

    public static void start(Application app, String secret, Class<?>... startedServices)
    {
        application = app;
        appSecret = secret;
        services = startedServices;
    }

    public static void setLogLevel(int level)
    {
        logLevel = level;
    }

    public static void setUserId(String id)
    {
        userId = id;
    }
}
