package com.ixvotix.supersonic;

/**
 * Posted once SupersonicInitializer has handed the IronSource start to the ad thread.
 */
public class OnSupersonicInitialised
{
}
