/*
 * Stand-in for IronSource's log listener (com.ironsource.mediationsdk.logger.LogListener, API of
 * mediation-sdk 8.10.0).
 */
package com.ironsource.mediationsdk.logger;

public interface LogListener
{
    void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel);
}
