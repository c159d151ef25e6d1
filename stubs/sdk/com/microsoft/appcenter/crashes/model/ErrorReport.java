/*
 * Stand-in for App Center's ErrorReport: one crash report handed to the CrashesListener.
 */
package com.microsoft.appcenter.crashes.model;

public class ErrorReport
{
}
