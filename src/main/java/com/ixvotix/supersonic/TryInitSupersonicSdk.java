package com.ixvotix.supersonic;

/**
 * Asks SupersonicInitializer to try the start again (AndroidDelayedInit.notifyTryInit).
 */
public class TryInitSupersonicSdk
{
}
