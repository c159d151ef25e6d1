/*
 * Starts the IronSource mediation SDK for interstitial and rewarded video once its preconditions
 * hold. initialize creates a single instance after checking for an ad context, ad settings and an
 * activity. The constructor sets up debug logging, applies GDPR consent and subscribes to the ad
 * and app event buses. tryToInitSuperSonic is retried from the constructor, from setUserId and
 * from two events, until an activity, a user or advertising id and the optional delayed-init gate
 * all allow it; it then queues the SDK start on the ad thread. Other subscribers pass consent
 * changes and activity pause and resume to the SDK.
 */
package com.ixvotix.supersonic;

import android.app.Activity;
import android.util.JsonReader;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.SegmentListener;
import com.ixvotix.core.AdvertisingId;
import com.ixvotix.core.AndroidAdSettings;
import com.ixvotix.core.GdprConsentStatusChanged;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.preferences.AndroidPreferences;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.io.StringReader;

import services.ServiceLocator;

import org.greenrobot.eventbus.ThreadMode;

public class SupersonicInitializer
{
    /**
     * Preferences key holding the JSON object that getSegmentDefinition parses.
     */
    private static final String SegmentDefinitionKey  = "ironsource::segment_definition";
    private static final String TAG                   = "SupersonicInitializer";

    /**
     * Guarded by the class lock in the static synchronized methods; it is set once initialize
     * passes its checks, even before the SDK itself starts.
     */
    private static SupersonicInitializer s_instance       = null;

    private SupersonicInitializer(ZAdContext context)
    {
        ZLog.info(TAG, "Initializing Supersonic module...");

        Activity activity = ServiceLocator.getInstance().getActivity();
        // Returning here leaves the instance built but subscribed to neither bus, so no later
        // event can start the SDK.
        if (activity == null)
        {
            ZLog.error(TAG, "SupersonicInitializer: activity is not set.");
            return;
        }

        // In debug builds, SDK log lines go to ZLog under a "Supersonic_" tag per IronSource tag,
        // received segment names are logged, adapter debugging is on and the integration is
        // validated against the activity.
        if (context.isDebug())
        {
            IronSource.setLogListener(new LogListener() {
                @Override
                public void onLog(IronSourceLogger.IronSourceTag ironSourceTag, String message, int logLevel)
                {
                    ZLog.debug("Supersonic_" + ironSourceTag.toString(), message);
                }
            });

            IronSource.setSegmentListener(new SegmentListener() {
                @Override
                public void onSegmentReceived(String segmentName)
                {
                    ZLog.debug("Supersonic", "onSegmentReceived: " + segmentName);
                }
            });

            IronSource.setAdaptersDebug(true);

            IntegrationHelper.validateIntegration(activity);
        }

        // Set GDPR value.
        IronSource.setConsent(ServiceLocator.getInstance().getService(AndroidAdSettings.class).nativeIsConsentGiven());

        // Subscribing to the ad bus here and to the app bus below lets later events retry start-up
        // when no advertising id is known yet.
        context.getAdEventBus().register(this);
        if(context.getAdvertisingId() != null)
        {
            // An attempt is made now only if an advertising id is already known; otherwise
            // start-up waits for an event or for setUserId.
            tryToInitSuperSonic();
        }
        ServiceLocator.getInstance().getEventBus().register(this);
    }

    /**
     * Builds an IronSourceSegment from the stored JSON, or returns null when the key is absent or
     * reading throws IOException. The recognised keys are name, age, gender, paying, iaps,
     * creation_date and custom. For example, {"age":30,"gender":1,"custom":{"tier":"gold"}} gives
     * age 30, gender female and a custom tier of gold.
     */
    protected static IronSourceSegment getSegmentDefinition()
    {
        AndroidPreferences preferences = new AndroidPreferences();
        if (!preferences.hasKey(SegmentDefinitionKey))
        {
            return null;
        }

        String segmentJson = preferences.getString(SegmentDefinitionKey, "");

        JsonReader preferenceReader = new JsonReader(new StringReader(segmentJson));
        IronSourceSegment segment = new IronSourceSegment();

        try
        {
            preferenceReader.beginObject();
            while (preferenceReader.hasNext())
            {
                String key = preferenceReader.nextName();
                if (key.equals("name"))
                {
                    String value = preferenceReader.nextString();

                    ZLog.debug(TAG, String.format("Segment definition setup: [name:%s]", value));

                    segment.setSegmentName(value);
                }
                else if (key.equals("age"))
                {
                    int value = preferenceReader.nextInt();

                    ZLog.debug(TAG, String.format("Segment definition setup: [age:%d]", value));

                    segment.setAge(value);
                }
                else if (key.equals("gender"))
                {
                    int value = preferenceReader.nextInt();

                    ZLog.debug(TAG, String.format("Segment definition setup: [gender:%d]", value));

                    // Any positive number maps to female and zero or a negative number maps to
                    // male, so 1 gives "female" and 0 gives "male".
                    segment.setGender(value > 0 ? "female" : "male");
                }
                else if (key.equals("paying"))
                {
                    boolean value = preferenceReader.nextBoolean();

                    ZLog.debug(TAG, String.format("Segment definition setup: [paying:%b]", value));

                    segment.setIsPaying(value);
                }
                else if (key.equals("iaps"))
                {
                    int value = preferenceReader.nextInt();

                    ZLog.debug(TAG, String.format("Segment definition setup: [iaps:%d]", value));

                    segment.setIAPTotal(value);
                }
                else if (key.equals("creation_date"))
                {
                    long value = preferenceReader.nextLong();

                    ZLog.debug(TAG, String.format("Segment definition setup: [creation_date:%d]", value));

                    // The value is multiplied by 1000, so 60 becomes 60000.
                    segment.setUserCreationDate(value * 1000L);
                }
                else if (key.equals("custom"))
                {
                    preferenceReader.beginObject();

                    while(preferenceReader.hasNext())
                    {
                        String customKey = preferenceReader.nextName();
                        // Each custom pair is read as a name and a string value and passed to
                        // setCustom in the order read.
                        String customValue = preferenceReader.nextString();

                        ZLog.debug(TAG, String.format("Segment definition setup: [%s:%s]", customKey, customValue));

                        segment.setCustom(customKey, customValue);
                    }

                    preferenceReader.endObject();
                }
                else
                {
                    // Unknown keys are skipped together with their whole value, so extra fields do
                    // not stop parsing.
                    preferenceReader.skipValue();
                }
            }
            preferenceReader.endObject();
        }
        catch(IOException exception)
        {
            // A failed read gives no segment at all rather than a partial one, so
            // setupSegmentDefinition then logs that none was found.
            ZLog.error(TAG, String.format("Segment definition setup: JSON error(s) encountered: %s", exception.getMessage()));

            return null;
        }

        return segment;
    }

    /**
     * Initialize Supersonic.
     */
    public synchronized static void initialize()
    {
        // A second call only warns; the existing instance and its subscriptions stay as they are.
        if (s_instance != null)
        {
            ZLog.warning(TAG, "Supersonic SDK is already initialized.");
            return;
        }

        ZAdContext adContext = ServiceLocator.getInstance().getService(ZAdContext.class);
        if (adContext == null)
        {
            ZLog.error(TAG, "Supersonic SDK can't be initialized because there is no ad context.");
            return;
        }

        AndroidAdSettings adSettings = ServiceLocator.getInstance().getService(AndroidAdSettings.class);
        if (adSettings == null)
        {
            ZLog.error(TAG, "Supersonic SDK can't be initialized because native part is not ready.");
            return;
        }

        if (ServiceLocator.getInstance().getActivity() == null)
        {
            ZLog.error(TAG, "Supersonic SDK can't be initialized because activity is not set.");
            return;
        }

        // Each failed precondition above returns without creating the instance, so a later call
        // can try again.
        s_instance = new SupersonicInitializer(adContext);
    }

    public synchronized static boolean isInitialized()
    {
        // True once the SDK start has been queued, not when the SDK has finished starting.
        return s_instance != null
                && s_instance.m_initializationStarted;
    }

    public synchronized static void setUserId(String userId)
    {
        if (s_instance == null)
        {
            ZLog.warning(TAG, "Supersonic SDK is not initialized, the user id is not set.");
            return;
        }
        // A stored user id takes precedence over the advertising id in later attempts; if start-up
        // has already begun, the new id is stored but never sent to the SDK.
        s_instance.m_userId = userId;
        s_instance.tryToInitSuperSonic();
    }

    /**
     * Listener for the new advertisingId.
     *
     * If the advertisingId is present, we can initialise Supersonic SDK.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertisingIdUpdated(AdvertisingId.Updated event) {
        // Retries start-up on the main thread each time a new advertising id is published; after
        // start-up has begun, the call only logs and returns.
        tryToInitSuperSonic();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTryInitSupersonicSdk(TryInitSupersonicSdk event) {
        // Posted by AndroidDelayedInit.notifyTryInit, so the native gate is checked again.
        tryToInitSuperSonic();
    }

    /**
     * Receive GDPR status update event.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGdprConsentStatusChanged(GdprConsentStatusChanged event) {

        // Runs on a background thread and reads the current consent from native settings rather
        // than from the event.
        AndroidAdSettings adSettings = ServiceLocator.getInstance().getService(AndroidAdSettings.class);
        if (adSettings == null)
        {
            ZLog.error(TAG, "Couldn't set GDPR consent status: missing AndroidAdSettings.");
            return;
        }

        IronSource.setConsent(adSettings.nativeIsConsentGiven());
    }

    /**
     * Kill subscription on activity destroyed.
     */
    @Subscribe
    public void onMainActivityDestroyed(GameActivityOnDestroyCalled event) {
        // Only the app bus subscription is dropped; the ad bus registration made in the
        // constructor remains.
        ServiceLocator.getInstance().getEventBus().unregister(this);
    }

    /**
     * On pause.
     */
    @Subscribe
    public void onMainActivityPaused(GameActivityOnPauseCalled event) {

        Activity activity = ServiceLocator.getInstance().getActivity();
        if (activity != null)
        {
            IronSource.onPause(activity);
        }
    }

    /**
     * On resume.
     */
    @Subscribe
    public void onMainActivityResumed(GameActivityOnResumeCalled event) {

        Activity activity = ServiceLocator.getInstance().getActivity();
        if (activity != null)
        {
            IronSource.onResume(activity);
        }
    }

    private static void setupSegmentDefinition()
    {
        IronSourceSegment segmentDefinition = getSegmentDefinition();
        if(segmentDefinition != null)
        {
            IronSource.setSegment(segmentDefinition);
        }
        else
        {
            ZLog.debug(TAG, "No segment definition found");
        }
    }

    /**
     * Set by setUserId; when non-null it is used instead of the advertising id.
     */
    private String m_userId;
    private boolean m_initializationStarted = false;

    synchronized private void tryToInitSuperSonic()
    {
        ZLog.debug(TAG, "Trying to initialize Supersonic SDK.");

        // Checked under the instance lock, so concurrent callers cannot both get past it.
        if (m_initializationStarted)
        {
            ZLog.debug(TAG, "Already initializing.");
            return;
        }

        ZAdContext adContext = ServiceLocator.getInstance().getService(ZAdContext.class);
        if (adContext == null)
        {
            ZLog.warning(TAG, "Supersonic SDK can't be initialized because there is no ad context.");
            return;
        }

        // Ensure activity is present.
        Activity activity = ServiceLocator.getInstance().getActivity();
        if (activity == null)
        {
            ZLog.error(TAG, "Supersonic SDK can't be initialized because activity is not set.");
            return;
        }

        // Ensure a user id or advertisingId is present.
        String userId = m_userId != null ? m_userId : adContext.getAdvertisingId();
        // With no stored user id and no advertising id yet, start-up waits; an id arriving later
        // fires onAdvertisingIdUpdated, which retries.
        if (userId == null)
        {
            ZLog.warning(TAG, "Can't initialize Supersonic - aAdvertising id is empty!");
            return;
        }

        AndroidDelayedInit delayedInit = ServiceLocator.getInstance().getService(AndroidDelayedInit.class);
        if (delayedInit != null) {
            ZLog.debug(TAG, "Delayed initialisation enabled.");
            // When AndroidDelayedInit is registered, native code can hold start-up back; returning
            // here leaves the flag unset so a TryInitSupersonicSdk event can retry.
            if (!delayedInit.nativeCanInit()) {
                return;
            }
        }
        else {
            ZLog.debug(TAG, "Delayed initialisation disabled.");
        }

        // Set flag.
        m_initializationStarted = true;

        // The flag is already set when this task is queued, so no later attempt queues a second
        // init; the user id and segment are applied before IronSource.init within the same task.
        adContext.runOnAdThread(() -> {
            IronSource.setUserId(userId);
            setupSegmentDefinition();
            IronSource.init(ServiceLocator.getInstance().getActivity(), "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
            ZLog.debug(TAG, "Supersonic SDK initialized.");
        });

        // Posted right after queuing, so subscribers such as AndroidLevelPlayTestSuite may hear of
        // it before the ad-thread task has run IronSource.init.
        ServiceLocator.getInstance().getEventBus().post(new OnSupersonicInitialised());
    }
}
