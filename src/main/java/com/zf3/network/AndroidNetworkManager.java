/*
 * Reports network connectivity to native code through onNetworkStateChanged, passing the native
 * pointer given at setup with a VPN flag and a network type code. Two sources drive these reports:
 * a NetworkCallback for Wi-Fi, cellular, Ethernet and VPN transports that reports on every
 * availability, loss or capability change, and a main-thread poll every 2000 ms that reports only
 * when the VPN flag flips. Both write the shared vpnState field, so the poll compares against
 * whatever the callback last stored. cleanup stops the poll and unregisters the callback, which
 * also lets startVpnChecking start again. openUrl and openInWebView start an activity only when
 * some activity can resolve the intent.
 */
package com.zf3.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zf3.core.ZLog;

import java.util.List;

import services.ServiceLocator;

/**
 * Monitors network connectivity and reports it to the native side:
 * - Network state monitoring using Network Callbacks
 * - VPN connection state tracking with periodic polling
 * - Connection type detection
 */
public class AndroidNetworkManager {
    /**
     * Callback registered with the connectivity manager.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Last VPN flag seen. It is written by the network callback, by the poll runnable and by
     * startVpnChecking, and the poll reads it to detect a change.
     */
    private boolean vpnState = false;

    /**
     * Main-looper handler that runs the VPN poll. While it is non-null, polling counts as active
     * and startVpnChecking does nothing.
     */
    private Handler handler;

    /**
    * Check if it is possible to handle this intent.
    */
    private boolean canResolveIntent(Intent intent) {
        PackageManager pm = ServiceLocator.getInstance().getActivity().getPackageManager();
        // An intent counts as resolvable when the package manager lists at least one activity for
        // it that matches the default category.
        List<ResolveInfo> list = pm.queryIntentActivities(
            intent, PackageManager.MATCH_DEFAULT_ONLY
        );
        return list.size() > 0;
    }

    // JNI callbacks.
    private native void onNetworkStateChanged(long callback, boolean vpnState, int networkType);

    /**
     * Stops VPN checking and unregisters the network callback.
     */
    public void cleanup() {
        // Unregister VPN checking callback.
        if (handler != null) {
            // Passing null removes every pending runnable and message, which ends the
            // self-reposting poll. Clearing the field lets startVpnChecking start a fresh poll
            // later.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // Unregister network connectivity callback.
        Context context = ServiceLocator.getInstance().getGlobalContext();
        // networkCallback is set only after a successful registration, so this unregisters only a
        // callback the manager actually holds.
        if (context != null && networkCallback != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            // Cleared so that a second cleanup call does not try to unregister the same callback
            // again.
            networkCallback = null;
        }
    }

    /**
     * Returns the type of the active network.
     */
    public int networkType() {
        // Codes sent to native code: 1 for Wi-Fi, 2 for Ethernet, 3 for any mobile or WiMAX type,
        // and 4 for any other active type. With no active network, a connected VPN gives 4 and
        // anything else gives -1, as does a missing connectivity manager.
        Context context = ServiceLocator.getInstance().getGlobalContext();
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        return 1;
                    case ConnectivityManager.TYPE_ETHERNET:
                        return 2;
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_WIMAX:
                        return 3;
                    default:
                        return 4;
                }
            }

            // Reached only when there is no active network, so a connected VPN alone still counts
            // as a connection of type 4.
            NetworkInfo vpnNetwork = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (vpnNetwork != null && vpnNetwork.isConnected()) {
                return 4;
            }
        }

        return -1;
    }

    /**
     * Sends the URL and the JavaScript to embed to WebViewActivity as the extras "url" and
     * "embedJs". Returns false without starting anything when the intent can't be resolved.
     */
    public boolean openInWebView(String url, String embedJs) {
        // Create intent to open activity with WebView.
        Intent intent = new Intent(ServiceLocator.getInstance().getGlobalContext(), WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("embedJs", embedJs);

        if (!canResolveIntent(intent)) {
            return false;
        }

        // Display it.
        ServiceLocator.getInstance().getActivity().startActivity(intent);

        return true;
    }

    /**
     * Lets the system pick a viewer for the parsed URI. Returns false when no installed activity
     * handles it, and true once the activity has been started.
     */
    public boolean openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        if (!canResolveIntent(intent)) {
            return false;
        }

        ServiceLocator.getInstance().getActivity().startActivity(intent);

        return true;
    }

    /**
     * Registers one NetworkCallback whose three handlers each recompute the VPN flag and the
     * network type and report them to the native object at nativePointer. If registration throws,
     * the error is logged and networkCallback stays unset.
     */
    public void registerNetworkCallback(final long nativePointer) {
        // Get global context from service locator.
        Context context = ServiceLocator.getInstance().getGlobalContext();
        if (context == null) {
            ZLog.error("AndroidNetworkManager", "Failed to get global context from ServiceLocator");
            return;
        }

        // Set up Network Callbacks.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            ZLog.error("AndroidNetworkManager", "Failed to get ConnectivityManager service");
            return;
        }

        // Adding several transport types lets a network with any one of them match, so changes on
        // Wi-Fi, cellular, Ethernet and VPN all reach the callback.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);

        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                ZLog.debug("AndroidNetworkManager", "On available network " + network.toString());
                // Each event reports the state of the active network, not of the network in the
                // argument. Storing the flag here keeps the poll from reporting the same VPN
                // change a second time.
                vpnState = vpnConnected();
                dispatchNetworkState(nativePointer, vpnState, networkType());
            }

            @Override
            public void onLost(Network network) {
                ZLog.debug("AndroidNetworkManager", "On lost network " + network.toString());
                vpnState = vpnConnected();
                dispatchNetworkState(nativePointer, vpnState, networkType());
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                ZLog.debug("AndroidNetworkManager", "On capabilities changed for network " + network.toString());
                vpnState = vpnConnected();
                dispatchNetworkState(nativePointer, vpnState, networkType());
            }
        };

        try {
            connectivityManager.registerNetworkCallback(builder.build(), callback);
            // Stored only after registration succeeds, so cleanup never unregisters a callback
            // that was refused.
            networkCallback = callback;
            ZLog.info("AndroidNetworkManager", "Successfully registered network callback");
        } catch (SecurityException e) {
            ZLog.error("AndroidNetworkManager", "Security exception when registering network callback: " + e.getMessage());
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            ZLog.error("AndroidNetworkManager", "Invalid arguments when registering network callback: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            ZLog.error("AndroidNetworkManager", "Failed to register network callback: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Starts VPN connection state checking at regular intervals. The method only starts checking
     * if it hasn't been started already, meaning the checking process is not active.
     */
    public void startVpnChecking(final long nativePointer) {
        // While the handler exists, repeated calls are ignored, including calls with a different
        // pointer; the first pointer stays in use until cleanup.
        if (handler == null) {
            // Seeding the flag first means the first poll reports nothing unless the VPN state
            // changes in between.
            vpnState = vpnConnected();

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Periodically check the VPN connection.
                    final boolean vpn = vpnConnected();
                    if (vpn != vpnState) {
                        vpnState = vpn;
                        ZLog.debug("AndroidNetworkManager", "VPN state changed to: " + vpn);
                        dispatchNetworkState(nativePointer, vpnState, networkType());
                    }

                    // Reposting itself keeps the poll running every 2000 ms until cleanup removes
                    // the pending posts.
                    handler.postDelayed(this, 2000);
                }
            };

            // Start on the main thread.
            handler = new Handler(Looper.getMainLooper());
            // The first check runs at once on the main thread, and later checks follow at 2000 ms
            // intervals.
            handler.post(runnable);
        }
    }

    /**
     * True only when the active network reports the VPN transport. A missing context, manager,
     * active network or capabilities object all give false.
     */
    public boolean vpnConnected() {
        boolean vpnEnabled = false;

        Context context = ServiceLocator.getInstance().getGlobalContext();
        if (context == null) {
            return vpnEnabled;
        }

        ConnectivityManager manager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return vpnEnabled;
        }

        Network activeNetwork = manager.getActiveNetwork();
        if (activeNetwork == null) {
            return vpnEnabled;
        }

        NetworkCapabilities networkCapabilities = manager
            .getNetworkCapabilities(activeNetwork);
        if (networkCapabilities != null) {
            vpnEnabled = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }

        return vpnEnabled;
    }

    /**
     * The single route to the JNI method, shared by the network callback and the VPN poll.
     */
    private void dispatchNetworkState(long callback, boolean vpnState, int networkType) {
        onNetworkStateChanged(callback, vpnState, networkType);
    }
}
