/*
 * Connects the game to the Adjust SDK and relays its callbacks (attribution, event and session
 * tracking results, deferred deep links) to an AdjustAnalyticsConsumer. The private constructor
 * configures and starts the SDK and registers the instance with the event bus, and init() puts it
 * in the ServiceLocator. Callbacks that arrive before setConsumer is given a non-null consumer are
 * stored as Runnables in pendingEvents and replayed in arrival order once one is set. Deep links
 * from the activity's intent are passed back into the SDK when the activity is created or gets a
 * new intent. An external device id is saved in SharedPreferences and restored at the next start.
 */
package com.zf3.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeferredDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.zf3.core.events.GameActivityOnCreateCalled;
import com.zf3.core.events.NewIntentReceived;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import services.ServiceLocator;

public class AdjustAnalytics implements OnAttributionChangedListener,
        OnEventTrackingSucceededListener, OnEventTrackingFailedListener,
        OnSessionTrackingSucceededListener, OnSessionTrackingFailedListener,
        OnDeferredDeeplinkResponseListener {

    /**
     * Kept after initSdk so updateExternalDeviceId can also set the id on it.
     */
    private final AdjustConfig config;
    /**
     * Filled asynchronously by the Adjust.getAdid callback in the constructor, and null until that
     * callback runs.
     */
    private String adid;
    /**
     * Guarded by this object's monitor, because every callback that adds to it and setConsumer,
     * which drains it, are synchronized.
     */
    private final List<Runnable> pendingEvents = new ArrayList<>();
    private AdjustAnalyticsConsumer consumer = null;

    private AdjustAnalytics() {
        Context appContext = getAppContext();
        config = new AdjustConfig(appContext, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);

        config.setUrlStrategy(
                Arrays.asList("adjust.net.in", "adjust.com"), true, false);
        // Turns on Adjust's first-session delay, and updateExternalDeviceId uses the matching
        // setExternalDeviceIdInDelay call.
        config.enableFirstSessionDelay();

        // Restore the persisted UUID
        SharedPreferences preferences = ServiceLocator.getInstance().getApplicationContext()
                .getSharedPreferences("ADJUST_ANALYTICS_CONSUMER", Context.MODE_PRIVATE);
        // The id saved by updateExternalDeviceId is read back before initSdk, so the SDK starts
        // with it; when no id is stored, none is set.
        String uuid = preferences.getString("UUID", "");
        if (!uuid.isEmpty()) {
            config.setExternalDeviceId(uuid);
        }

        // All six listener roles are this object, so each SDK callback lands in one of the
        // synchronized methods below.
        config.setOnAttributionChangedListener(this);
        config.setOnEventTrackingSucceededListener(this);
        config.setOnEventTrackingFailedListener(this);
        config.setOnSessionTrackingSucceededListener(this);
        config.setOnSessionTrackingFailedListener(this);
        config.setOnDeferredDeeplinkResponseListener(this);

        // The SDK is started with this config, so every setting and listener above has to be in
        // place before this call.
        Adjust.initSdk(config);
        // Registration lets the @Subscribe methods onCreate and onNewIntent receive the game
        // activity events.
        ServiceLocator.getInstance().getEventBus().register(this);

        Log.d("Adjust [J]","Initialised");
        Adjust.getSdkVersion(sdkVersion -> Log.d("Adjust [J]","Version: " + sdkVersion));
        Adjust.getAdid(this::setAdid);
    }

    /**
     * Prefers the application context of the locator's current context, and falls back to its
     * stored application context when no current context is set.
     */
    private static Context getAppContext() {
        Context context = ServiceLocator.getInstance().getContext();
        if (context != null)
            return context.getApplicationContext();
        return ServiceLocator.getInstance().getApplicationContext();
    }

    public static void init() {
        ServiceLocator.getInstance().register(new AdjustAnalytics());
    }

    /**
     * The send helpers are only run from setConsumer after a non-null consumer is stored, so
     * consumer is not null when they execute.
     */
    private void sendDeeplink(Uri deeplink) {
        consumer.deeplinkResponse(deeplink.toString());
    }

    private void setAdid(String adid) {
        this.adid = adid;
    }

    private void sendAttribution(AdjustAttribution attribution) {
        consumer.attributionChanged(attributionToMap(attribution));
    }

    private void sendEventFailure(AdjustEventFailure eventFailure) {
        consumer.eventTrackingFailed(eventFailure.eventToken);
    }

    private void sendEventSuccess(AdjustEventSuccess eventSuccess) {
        consumer.eventTrackingSucceeded(eventSuccess.eventToken);
    }

    private void sendSessionFailure(AdjustSessionFailure sessionFailure) {
        consumer.sessionTrackingFailed(sessionFailure.message);
    }

    private void sendSessionSuccess(AdjustSessionSuccess sessionSuccess) {
        consumer.sessionTrackingSucceeded(sessionSuccess.message);
    }

    /**
     * Copies only non-null, non-empty fields into a string map, and a NaN costAmount is left out.
     * For example, an attribution with network "Organic", costAmount 0.5 and all else null gives
     * {network=Organic, costAmount=0.5}. A null attribution gives an empty map rather than null.
     */
    static HashMap<String, String> attributionToMap(AdjustAttribution attribution) {
        HashMap<String, String> attr = new HashMap<>();
        if (attribution != null) {
            // Text values
            if (attribution.trackerToken != null && !attribution.trackerToken.isEmpty())
                attr.put("trackerToken", attribution.trackerToken);
            if (attribution.trackerName != null && !attribution.trackerName.isEmpty())
                attr.put("trackerName", attribution.trackerName);
            if (attribution.network != null && !attribution.network.isEmpty())
                attr.put("network", attribution.network);
            if (attribution.campaign != null && !attribution.campaign.isEmpty())
                attr.put("campaign", attribution.campaign);
            if (attribution.adgroup != null && !attribution.adgroup.isEmpty())
                attr.put("adgroup", attribution.adgroup);
            if (attribution.creative != null && !attribution.creative.isEmpty())
                attr.put("creative", attribution.creative);
            if (attribution.clickLabel != null && !attribution.clickLabel.isEmpty())
                attr.put("clickLabel", attribution.clickLabel);
            if (attribution.costType != null && !attribution.costType.isEmpty())
                attr.put("costType", attribution.costType);

            // Numeric value
            if (attribution.costAmount != null && !attribution.costAmount.isNaN())
                attr.put("costAmount", attribution.costAmount.toString());

            if (attribution.costCurrency != null && !attribution.costCurrency.isEmpty())
                attr.put("costCurrency", attribution.costCurrency);
        }
        return attr;
    }

    /**
     * Returns null while the asynchronous getAdid callback has not yet delivered a value.
     */
    String getAdid() {
        return adid;
    }

    /**
     * Sends the deferred deep link to the consumer now, or queues it. Returning true on every
     * path, including a null link, tells the SDK to go ahead and open it.
     */
    @Override
    public synchronized boolean launchReceivedDeeplink(Uri deeplink) {
        if (deeplink == null) {
            Log.e("Adjust [J]", "launchReceivedDeeplink: null");
            return true;
        }

        Log.d("Adjust [J]", "launchReceivedDeeplink: " + deeplink.toString());
        if (consumer != null) {
            consumer.deeplinkResponse(deeplink.toString());
        } else {
            // The captured Uri is replayed through sendDeeplink once a consumer arrives.
            pendingEvents.add(() -> sendDeeplink(deeplink));
        }

        return true;
    }

    @Override
    public synchronized void onAttributionChanged(AdjustAttribution adjustAttribution) {
        if (adjustAttribution == null) {
            Log.e("Adjust [J]", "onAttributionChanged: null");
            return;
        }

        Log.d("Adjust [J]", "onAttributionChanged: " + adjustAttribution.toString());
        if (consumer != null) {
            consumer.attributionChanged(attributionToMap(adjustAttribution));
        } else {
            // The raw attribution is queued and only converted to a map at replay time.
            pendingEvents.add(() -> sendAttribution(adjustAttribution));
        }
    }

    /**
     * Passes the data Uri of the activity's current intent to Adjust as a deep link, and intents
     * without data are ignored.
     */
    @Subscribe
    public void onCreate(GameActivityOnCreateCalled event) {
        Intent intent = ServiceLocator.getInstance().getActivity().getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                Adjust.processDeeplink(new AdjustDeeplink(uri), getAppContext());
            }
        }
    }

    /**
     * Forwards only the eventToken of the failure, while the queued Runnable keeps the whole
     * failure object until replay.
     */
    @Override
    public synchronized void onEventTrackingFailed(AdjustEventFailure adjustEventFailure) {
        if (adjustEventFailure == null) {
            Log.e("Adjust [J]", "onFinishedEventTrackingFailed: null");
            return;
        }

        if (consumer != null) {
            consumer.eventTrackingFailed(adjustEventFailure.eventToken);
        } else {
            pendingEvents.add(() -> sendEventFailure(adjustEventFailure));
        }
    }

    @Override
    public synchronized void onEventTrackingSucceeded(AdjustEventSuccess adjustEventSuccess) {
        if (adjustEventSuccess == null) {
            Log.e("Adjust [J]", "onFinishedEventTrackingSucceeded: null");
            return;
        }

        if (consumer != null) {
            consumer.eventTrackingSucceeded(adjustEventSuccess.eventToken);
        } else {
            pendingEvents.add(() -> sendEventSuccess(adjustEventSuccess));
        }
    }

    /**
     * Same handling as onCreate, triggered when the activity receives a new intent; it reads the
     * activity's current intent from the locator.
     */
    @Subscribe
    public void onNewIntent(NewIntentReceived event) {
        Intent intent = ServiceLocator.getInstance().getActivity().getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                Adjust.processDeeplink(new AdjustDeeplink(uri), getAppContext());
            }
        }
    }

    /**
     * Session callbacks forward only the message text of the result object.
     */
    @Override
    public synchronized void onSessionTrackingFailed(AdjustSessionFailure adjustSessionFailure) {
        if (adjustSessionFailure == null) {
            Log.e("Adjust [J]", "onFinishedSessionTrackingFailed: null");
            return;
        }

        if (consumer != null) {
            consumer.sessionTrackingFailed(adjustSessionFailure.message);
        } else {
            pendingEvents.add(() -> sendSessionFailure(adjustSessionFailure));
        }
    }

    @Override
    public synchronized void onSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccess) {
        if (adjustSessionSuccess == null) {
            Log.e("Adjust [J]", "onFinishedSessionTrackingSucceeded: null");
            return;
        }

        if (consumer != null) {
            consumer.sessionTrackingSucceeded(adjustSessionSuccess.message);
        } else {
            pendingEvents.add(() -> sendSessionSuccess(adjustSessionSuccess));
        }
    }

    /**
     * Because this is synchronized with the callbacks, no callback can add to pendingEvents
     * between the replay and the clear, so none is lost or delivered twice. Passing null stops
     * forwarding, and later callbacks queue again until a consumer is set.
     */
    synchronized void setConsumer(AdjustAnalyticsConsumer consumer) {
        this.consumer = consumer;
        if(consumer != null) {
            Log.d("Adjust [J]", "setConsumer: " + pendingEvents.size() + " events pending");
            // Replay runs in the order the callbacks arrived, on the caller's thread, while still
            // holding the lock.
            for(Runnable event : pendingEvents) {
                event.run();
            }
            pendingEvents.clear();
        }
    }

    /**
     * Applies the id to the stored config and to the running SDK through the first-session-delay
     * setter, then saves it so the constructor restores it on the next start.
     */
    void updateExternalDeviceId(String deviceId) {
        config.setExternalDeviceId(deviceId);
        Adjust.setExternalDeviceIdInDelay(deviceId);

        // Persist the UUID
        SharedPreferences preferences = ServiceLocator.getInstance().getApplicationContext()
                .getSharedPreferences("ADJUST_ANALYTICS_CONSUMER", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        preferences.edit().putString("UUID", deviceId).apply();
    }
}
