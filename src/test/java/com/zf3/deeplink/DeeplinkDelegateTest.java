/*
 * Checks that deep links reach the engine through DeeplinkDelegate. The link that launched the
 * activity is passed on at init, later VIEW intents are passed on as they arrive, and nothing is
 * passed on after cleanup.
 */
package com.zf3.deeplink;

import android.content.Intent;
import android.net.Uri;
import com.zf3.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import java.util.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeeplinkDelegateTest.Engine.class)
public class DeeplinkDelegateTest
{
    static final List<String> links = new ArrayList<>();

    @Implements(DeeplinkDelegate.class)
    public static class Engine
    {
        @Implementation protected void openedWithDeeplink(String link) { links.add(link); }
    }

    private static Intent view(String uri)
    {
        // Adds the browsable category a browser's link carries, so resolution goes through the
        // same filter.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void linksReachTheEngineAtInitAndOnEachNewIntent()
    {
        // A browser's link resolves to the game through the manifest.
        Intent link = view("yourgame://offer/summer?id=5");
        var resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(GameActivity.class.getName(), resolved.activityInfo.name);

        var app = Robolectric.buildActivity(GameActivity.class, link).setup();
        var delegate = new DeeplinkDelegate();
        delegate.init();
        app.newIntent(view("yourgame://open/2"));
        // An intent without a link adds no entry.
        app.newIntent(new Intent(Intent.ACTION_MAIN));
        delegate.cleanup();
        // After cleanup the delegate no longer hears new intents.
        app.newIntent(view("yourgame://open/3"));
        // Entries keep the full link text, query string included.
        assertEquals(List.of("yourgame://offer/summer?id=5", "yourgame://open/2"), links);
        app.pause().stop().destroy();
    }
}
