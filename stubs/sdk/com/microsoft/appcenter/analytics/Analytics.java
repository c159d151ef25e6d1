/*
 * Stand-in for App Center Analytics: the service class handed to AppCenter.start. It sends nothing.
 */
package com.microsoft.appcenter.analytics;

public class Analytics
{
}
