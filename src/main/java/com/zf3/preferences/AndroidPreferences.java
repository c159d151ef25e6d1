/*
 * Keeps an in-memory map of preference values loaded from a private SharedPreferences file, stages
 * every set, erase and clear in one editor, and writes the staged changes only when commit is
 * called. Stored keys carry a prefix that the constructor strips on load and the setters add on
 * write. A double is stored as the raw bits of a long, and the set of such keys is saved under its
 * own unprefixed entry so the constructor can turn those longs back into doubles. acceptVisitor
 * walks the map and passes each entry to a native callback chosen by the value's runtime type.
 */
package com.zf3.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.zf3.core.ZLog;
import com.zf3.preferences.events.PreferencesCommitBegin;
import com.zf3.preferences.events.PreferencesCommitEnd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import services.ServiceLocator;

public class AndroidPreferences
{
    private SharedPreferences prefs;
    /**
     * Created once in the constructor, so changes from all setters accumulate here until commit
     * applies them.
     */
    private SharedPreferences.Editor editor;
    /**
     * Unprefixed keys whose stored long holds the bit pattern of a double; written under "doubles"
     * on each commit.
     */
    private Set doubleKeys;
    /**
     * Unprefixed key to boxed value; every getter reads from this map, never from prefs.
     */
    private HashMap values;

    public AndroidPreferences()
    {
        values = new HashMap();
        prefs = ServiceLocator.getInstance().getContext().getSharedPreferences("zf3_prefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Copied into a new HashSet because the set returned by getStringSet must not be modified,
        // and this one is changed by setDouble, setLong, erase and clear.
        doubleKeys = new HashSet(prefs.getStringSet("doubles", new HashSet()));

        Map allEntries = prefs.getAll();
        for (Object entry : allEntries.entrySet())
        {
            String key = (String)((Map.Entry)entry).getKey();
            // The bookkeeping set has no prefix, so stripping four characters would turn it into a
            // bogus "les" entry.
            if (key.equals("doubles"))
            {
                continue;
            }

            // For example, "zf3_volume" becomes "volume", matching the keys callers pass to the
            // getters and setters.
            key = key.substring("zf3_".length());

            Object value = ((Map.Entry)entry).getValue();
            // Only longs under a listed key become doubles; a key written by setLong was removed
            // from doubleKeys, so it loads back as a Long.
            if (value instanceof Long && doubleKeys.contains(key))
            {
                values.put(key, Double.longBitsToDouble((Long)value));
            }
            else
            {
                values.put(key, value);
            }
        }
    }

    private static String keyWithPrefix(String key)
    {
        return "zf3_" + key;
    }

    /**
     * The visitor handle is passed unchanged to each native callback; entries arrive in HashMap
     * order, not insertion order.
     */
    public void acceptVisitor(long visitor)
    {
        Set entries = values.entrySet();
        for (Object entry : entries)
        {
            String key = (String)((Map.Entry)entry).getKey();
            Object value = ((Map.Entry)entry).getValue();

            if (value instanceof Integer)
            {
                onInt(visitor, key, (Integer)value);
            }
            else if (value instanceof String)
            {
                onString(visitor, key, (String)value);
            }
            else if (value instanceof Boolean)
            {
                onBool(visitor, key, (Boolean)value);
            }
            else if (value instanceof Float)
            {
                onFloat(visitor, key, (Float)value);
            }
            else if (value instanceof Long)
            {
                onLong(visitor, key, (Long)value);
            }
            else if (value instanceof Double)
            {
                onDouble(visitor, key, (Double)value);
            }
            else
            {
                String errorMessage = String.format("Value of unknown type [%s] for key [%s].",
                                                    value.getClass().toString(),
                                                    key);
                ZLog.errorMessage("Preferences", errorMessage);
            }
        }
    }

    /**
     * Returns a snapshot in HashMap order; later changes to the preferences do not alter the
     * array.
     */
    public String[] allKeys()
    {
        ArrayList allKeys = new ArrayList(values.keySet());
        String[] outArray = new String[allKeys.size()];
        allKeys.toArray(outArray);
        return outArray;
    }

    /**
     * Memory is emptied at once, but the stored file is cleared only at commit, where the editor
     * applies the clear before any puts staged in the same batch.
     */
    public void clear()
    {
        values.clear();
        doubleKeys.clear();
        editor.clear();
    }

    public void commit()
    {
        EventBus.getDefault().post(new PreferencesCommitBegin());
        // Written in the same batch as the values, so the stored double list matches the longs
        // being saved.
        editor.putStringSet("doubles", doubleKeys);
        // apply updates the in-memory SharedPreferences immediately and writes to disk
        // asynchronously, so the end event does not mean the file is on disk.
        editor.apply();
        EventBus.getDefault().post(new PreferencesCommitEnd());
    }

    public void erase(String key)
    {
        // The key is also dropped from doubleKeys so a later setLong or reload does not misread
        // it.
        values.remove(key);
        doubleKeys.remove(key);
        editor.remove(keyWithPrefix(key));
    }

    public boolean getBool(String key, boolean defaultValue)
    {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean)value : defaultValue;
    }

    /**
     * No conversion between types: a key written with setLong returns the default here, as does a
     * missing key.
     */
    public double getDouble(String key, double defaultValue)
    {
        Object value = values.get(key);
        return value instanceof Double ? (Double)value : defaultValue;
    }

    public float getFloat(String key, float defaultValue)
    {
        Object value = values.get(key);
        return value instanceof Float ? (Float)value : defaultValue;
    }

    public int getInt(String key, int defaultValue)
    {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer)value : defaultValue;
    }

    public long getLong(String key, long defaultValue)
    {
        Object value = values.get(key);
        return value instanceof Long ? (Long)value : defaultValue;
    }

    public String getString(String key, String defaultValue)
    {
        Object value = values.get(key);
        return value instanceof String ? (String)value : defaultValue;
    }

    public boolean hasKey(String key)
    {
        return values.containsKey(key);
    }

    public void setBool(String key, boolean value)
    {
        values.put(key, value);
        editor.putBoolean(keyWithPrefix(key), value);
    }

    public void setDouble(String key, double value)
    {
        values.put(key, value);
        // Raw bits keep the exact value, including the NaN bit pattern; recording the key lets the
        // constructor restore a double on reload.
        editor.putLong(keyWithPrefix(key), Double.doubleToRawLongBits(value));
        doubleKeys.add(key);
    }

    public void setFloat(String key, float value)
    {
        values.put(key, value);
        editor.putFloat(keyWithPrefix(key), value);
    }

    public void setInt(String key, int value)
    {
        values.put(key, value);
        editor.putInt(keyWithPrefix(key), value);
    }

    public void setLong(String key, long value)
    {
        values.put(key, value);
        editor.putLong(keyWithPrefix(key), value);
        // A key that previously held a double must load back as a Long, so its double marker is
        // dropped.
        doubleKeys.remove(key);
    }

    public void setString(String key, String value)
    {
        values.put(key, value);
        editor.putString(keyWithPrefix(key), value);
    }

    /**
     * Native callbacks used only by acceptVisitor, one per supported value type.
     */
    private static native void onBool(long visitor, String key, boolean value);
    private static native void onDouble(long visitor, String key, double value);
    private static native void onFloat(long visitor, String key, float value);
    private static native void onInt(long visitor, String key, int value);
    private static native void onLong(long visitor, String key, long value);
    private static native void onString(long visitor, String key, String value);
}
