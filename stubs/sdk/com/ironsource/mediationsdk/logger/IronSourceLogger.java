/*
 * Stand-in for IronSource's logger tags (com.ironsource.mediationsdk.logger.IronSourceLogger, API
 * of mediation-sdk 8.10.0).
 */
package com.ironsource.mediationsdk.logger;

public class IronSourceLogger
{
    public enum IronSourceTag { API, CALLBACK }
}
