/*
 * Checks that AndroidPreferences persists each value type on commit and reads a key back only
 * through the getter of the type it was stored with. Commit posts a begin event and then an end
 * event on the default EventBus, which the Commits subscriber records. The Visitor shadow replaces
 * the static native callbacks that acceptVisitor calls, so every stored entry lands in the shared
 * visited map. Each check uses a fresh AndroidPreferences, so what it reads comes from storage and
 * not from the instance that wrote it. The second test shows that erase, clear and a change of a
 * key's type all survive a commit.
 */
package com.zf3.preferences;

import android.content.Context;
import com.zf3.preferences.events.*;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import java.util.*;
import services.ServiceLocator;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidPreferencesTest.Visitor.class)
public class AndroidPreferencesTest
{
    /**
     * Static because Robolectric calls the static shadow methods with no instance to keep state
     * in; each entry is keyed by preference key and holds "handle type value".
     */
    static final Map<String, Object> visited = new TreeMap<>();

    /**
     * Each callback gets the handle passed to acceptVisitor as v, so acceptVisitor(9) yields
     * entries such as "9 int 5".
     */
    @Implements(AndroidPreferences.class)
    public static class Visitor
    {
        @Implementation protected static void onBool(long v, String k, boolean x) { visited.put(k, v + " bool " + x); }
        @Implementation protected static void onDouble(long v, String k, double x) { visited.put(k, v + " double " + x); }
        @Implementation protected static void onFloat(long v, String k, float x) { visited.put(k, v + " float " + x); }
        @Implementation protected static void onInt(long v, String k, int x) { visited.put(k, v + " int " + x); }
        @Implementation protected static void onLong(long v, String k, long x) { visited.put(k, v + " long " + x); }
        @Implementation protected static void onString(long v, String k, String x) { visited.put(k, v + " string " + x); }
    }

    public static class Commits
    {
        final List<String> events = new ArrayList<>();
        @Subscribe public void on(PreferencesCommitBegin e) { events.add("begin"); }
        @Subscribe public void on(PreferencesCommitEnd e) { events.add("end"); }
    }

    @Test
    public void everyTypeIsCommittedReadBackAndVisited()
    {
        Commits commits = new Commits();
        // Registered before commit so both events are caught, and unregistered right after so
        // later commits add nothing.
        EventBus.getDefault().register(commits);
        AndroidPreferences prefs = new AndroidPreferences();
        // 1L << 40 is 1099511627776, beyond int range, so a long that was cut down to an int would
        // fail the visited check.
        prefs.setBool("b", true); prefs.setInt("i", 5); prefs.setLong("l", 1L << 40);
        prefs.setFloat("f", 1.5f); prefs.setDouble("d", 0.1); prefs.setString("s", "x");
        prefs.commit();
        EventBus.getDefault().unregister(commits);
        assertEquals(List.of("begin", "end"), commits.events);
        var file = ServiceLocator.getInstance().getContext().getSharedPreferences("zf3_prefs", Context.MODE_PRIVATE);
        // A double is kept as its raw long bits under the "zf3_" prefixed key, so 0.1 comes back
        // exactly.
        assertEquals(Double.doubleToRawLongBits(0.1), file.getLong("zf3_d", 0));
        // The "doubles" string set lists the keys whose long bits stand for doubles.
        assertEquals(Set.of("d"), file.getStringSet("doubles", null));

        new AndroidPreferences().acceptVisitor(9);
        assertEquals(Map.of("b", "9 bool true", "d", "9 double 0.1", "f", "9 float 1.5", "i", "9 int 5",
                "l", "9 long 1099511627776", "s", "9 string x"), visited);
    }

    @Test
    public void gettersNeverConvertAndEraseClearAndRetypeReachStorage()
    {
        AndroidPreferences prefs = new AndroidPreferences();
        prefs.setInt("i", 5); prefs.setLong("l", 7); prefs.setDouble("d", 2.5); prefs.setFloat("f", 1f);
        prefs.commit();
        AndroidPreferences read = new AndroidPreferences();
        // Every read asks for a key stored under another type and gets the default: "i" is an int
        // so getLong gives -1, and "d" is held as long bits yet getLong still gives -1.
        assertEquals(List.of(-1L, -1, -1L, -1.0, -1f, -1.0, "-", false), List.of(read.getLong("i", -1), read.getInt("l", -1),
                read.getLong("d", -1), read.getDouble("l", -1), read.getFloat("d", -1), read.getDouble("f", -1),
                read.getString("i", "-"), read.getBool("i", false)));

        read.erase("i");
        // Storing a long under "d", which held a double, takes it out of the double type, since
        // getLong later returns 3.
        read.setLong("d", 3);
        read.commit();
        AndroidPreferences erased = new AndroidPreferences();
        assertFalse(erased.hasKey("i"));
        assertEquals(3, erased.getLong("d", -1));
        // After clear, only the key set afterwards is left in storage.
        erased.clear();
        erased.setInt("after", 1);
        erased.commit();
        assertArrayEquals(new String[] {"after"}, new AndroidPreferences().allKeys());
    }
}
