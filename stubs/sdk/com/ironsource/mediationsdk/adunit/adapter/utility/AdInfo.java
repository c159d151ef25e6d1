/*
 * Stand-in for IronSource's ad description (com.ironsource.mediationsdk.adunit.adapter.utility
 * .AdInfo, API of mediation-sdk 8.10.0): the ad unit of one ad the stand-in network served.
 */
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo
{
    private final String adUnit;

    public AdInfo(String adUnit)
    {
        this.adUnit = adUnit;
    }

    @Override
    public String toString()
    {
        return "AdInfo{adUnit=" + adUnit + "}";
    }
}
