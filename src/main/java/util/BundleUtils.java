package util;

import android.os.Bundle;

public class BundleUtils
{
    /**
     * An int stored as an int or as a decimal string (remote messages bring every value as a
     * string); the default when absent or not a number.
     */
    public static int getInt(Bundle bundle, String key, int defaultValue)
    {
        Object value = bundle.get(key);
        if (value instanceof Integer)
            return (Integer) value;

        if (value instanceof String)
        {
            try
            {
                return Integer.parseInt((String) value);
            }
            catch (NumberFormatException e)
            {
                // not a number: the default below
            }
        }

        return defaultValue;
    }
}
