/*
 * Stand-in for IronSource's placement (com.ironsource.mediationsdk.model.Placement, API of
 * mediation-sdk 8.10.0): the name of the placement an ad was shown in.
 */
package com.ironsource.mediationsdk.model;

public class Placement
{
    private final String placementName;

    public Placement(String placementName)
    {
        this.placementName = placementName;
    }

    @Override
    public String toString()
    {
        return "placement name: " + placementName;
    }
}
