/*
 * Stand-in for IronSource's user segment (com.ironsource.mediationsdk.IronSourceSegment, API of
 * mediation-sdk 8.10.0): keeps the values set, in the order set; toString lists them.
 */
package com.ironsource.mediationsdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps values in set order; setting one again replaces it in place, and toString prints the map.
 */
public class IronSourceSegment
{
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setSegmentName(String name)
    {
        values.put("name", name);
    }

    public void setAge(int age)
    {
        values.put("age", age);
    }

    public void setGender(String gender)
    {
        values.put("gender", gender);
    }

    public void setIsPaying(boolean isPaying)
    {
        values.put("paying", isPaying);
    }

    public void setIAPTotal(double iapTotal)
    {
        values.put("iapt", iapTotal);
    }

    public void setUserCreationDate(long creationDate)
    {
        values.put("ucd", creationDate);
    }

    public void setCustom(String key, String value)
    {
        values.put("custom_" + key, value);
    }

    @Override
    public String toString()
    {
        return values.toString();
    }
}
