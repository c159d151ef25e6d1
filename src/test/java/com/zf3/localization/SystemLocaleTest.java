/*
 * Sets a three-tag locale list on a running GameActivity and checks that SystemLocale returns the
 * tags in the configured order with their extensions intact. After the activity is destroyed, only
 * "en-US", the test environment's default, is reported.
 */
package com.zf3.localization;

import android.content.res.Configuration;
import android.os.LocaleList;
import com.zf3.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SystemLocaleTest
{
    @Test
    public void reportsTheConfiguredLocalesInOrder()
    {
        var app = Robolectric.buildActivity(GameActivity.class).setup();
        var activity = app.get();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        // The Unicode extension in "it-IT-u-co-trad" has to come back unchanged, so tags are
        // compared in full, including their extensions.
        config.setLocales(LocaleList.forLanguageTags("it-IT-u-co-trad,ar,en-US"));
        // The activity handles a locale change itself and stays.
        assertSame(activity, app.configurationChange(config).get());
        // The expected order is the configured preference order, not a sorted one.
        assertArrayEquals(new String[] {"it-IT-u-co-trad", "ar", "en-US"}, new SystemLocale().getPreferredLocales());

        app.pause().stop().destroy();
        // With the activity gone, the changed configuration no longer applies.
        assertArrayEquals(new String[] {"en-US"}, new SystemLocale().getPreferredLocales());
    }
}
