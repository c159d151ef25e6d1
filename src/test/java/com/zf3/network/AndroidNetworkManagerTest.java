package com.zf3.network;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zf3.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.net.ConnectivityManager.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The engine's connectivity queries and state reports, and the links it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidNetworkManagerTest.Engine.class)
public class AndroidNetworkManagerTest
{
    @Implements(AndroidNetworkManager.class)
    public static class Engine
    {
        /**
         * Static; only the first test clears it.
         */
        static final List<String> states = new ArrayList<>();

        @Implementation
        protected void onNetworkStateChanged(long callback, boolean vpnState, int networkType)
        {
            states.add(callback + " vpn=" + vpnState + " type=" + networkType);
        }
    }

    private final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    private final ShadowConnectivityManager shadow = shadowOf(cm);

    /**
     * Makes a connected active network of the given type. The VPN flag only adds a transport to
     * its capabilities, so type and VPN vary independently; for example, mobile with VPN still
     * reports type 3.
     */
    private void connect(int type, boolean vpn)
    {
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (vpn)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadow.setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void reportsTypeVpnAndChanges()
    {
        Engine.states.clear();
        AndroidNetworkManager manager = new AndroidNetworkManager();
        connect(TYPE_WIFI, false);
        // Engine codes are Wi-Fi 1, Ethernet 2 and mobile 3. With no active network the type is -1
        // and VPN is false.
        assertEquals(1, manager.networkType());
        connect(TYPE_ETHERNET, false);
        assertEquals(2, manager.networkType());
        connect(TYPE_MOBILE, true);
        assertEquals(3, manager.networkType());
        assertTrue(manager.vpnConnected());
        shadow.setActiveNetworkInfo(null);
        assertEquals(-1, manager.networkType());
        assertFalse(manager.vpnConnected());

        connect(TYPE_WIFI, false);
        // Both calls use 42, which comes back as the first value of every report.
        manager.registerNetworkCallback(42);
        manager.startVpnChecking(42);
        // Lets work posted to the main looper by the two calls run before the callback is fired.
        shadowOf(getMainLooper()).idle();
        // The shadow does not call callbacks by itself, so each registered one is told by hand
        // that the active network is available. That yields one report: Wi-Fi without VPN.
        shadow.getNetworkCallbacks().forEach(c -> c.onAvailable(cm.getActiveNetwork()));
        assertEquals(List.of("42 vpn=false type=1"), Engine.states);
        connect(TYPE_WIFI, true);
        // The VPN turning on is not announced through the callback; the periodic check finds it
        // once four seconds of looper time pass, and it reports vpn=true.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of("42 vpn=false type=1", "42 vpn=true type=1"), Engine.states);

        // Cleanup unregisters the callback and stops the periodic check, so switching VPN off and
        // idling again adds no report.
        manager.cleanup();
        assertTrue(shadow.getNetworkCallbacks().isEmpty());
        connect(TYPE_WIFI, false);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, Engine.states.size());
    }

    @Test
    public void opensLinkInBrowserIfAnyOrInWebView()
    {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        AndroidNetworkManager manager = new AndroidNetworkManager();
        // Nothing resolves the VIEW intent yet, so openUrl returns false and starts nothing.
        assertFalse(manager.openUrl("https://a.b/"));
        assertNull(shadowOf(game.get()).getNextStartedActivity());

        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://a.b/"));
        // Registering a resolver for exactly this intent makes the same call succeed.
        shadowOf(game.get().getPackageManager()).addResolveInfoForIntent(browse, new ResolveInfo());
        assertTrue(manager.openUrl("https://a.b/"));
        Intent started = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://a.b/", started.getDataString());

        // The page opens in a separate activity; the started intent is fed to a new controller so
        // that activity really runs.
        assertTrue(manager.openInWebView("https://a.b/", "init();"));
        started = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, started).setup();
        // The WebView is the first child of WebViewActivity's content frame.
        WebView webView = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView view = shadowOf(webView);
        assertEquals("https://a.b/", view.getLastLoadedUrl());

        WebViewClient client = view.getWebViewClient();
        // When the page finishes loading, the script passed to openInWebView is run.
        client.onPageFinished(webView, "https://a.b/");
        assertEquals("init();", view.getLastEvaluatedJavascript());
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fa.b%2Fold;end"));
        assertEquals("https://a.b/old", view.getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://a.b/next"));

        // Pausing WebViewActivity makes it finish itself.
        page.pause();
        assertTrue(page.get().isFinishing());
        game.pause().stop().destroy();
    }
}
