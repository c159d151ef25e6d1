/*
 * Lets the LevelPlay test suite be opened once the Supersonic SDK reports initialisation. The
 * constructor subscribes to the event bus. OnSupersonicInitialised sets a flag, and activity
 * destruction unsubscribes. launch checks that flag and then isEnabled before opening the suite
 * for the current activity.
 */
package com.ixvotix.supersonic;

import com.ironsource.mediationsdk.IronSource;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;

import org.greenrobot.eventbus.Subscribe;

import services.ServiceLocator;

import org.json.JSONException;

public class AndroidLevelPlayTestSuite {

    private static final String Tag = "AndroidLevelPlayTestSuite";

    /**
     * Set only by onSupersonicInitialised and never reset.
     */
    private boolean m_supersonicInitialized = false;

    public AndroidLevelPlayTestSuite() {
        ServiceLocator.getInstance().getEventBus().register(this);
    }

    public void cleanup() {
        ServiceLocator.getInstance().getEventBus().unregister(this);
    }

    public void launch() throws JSONException {
        if (!m_supersonicInitialized) {
            ZLog.warning(Tag, "Trying to launch Test Suite, but Supersonic SDK is not initialized yet");
            return;
        }

        if (!isEnabled()) {
            ZLog.warning(Tag, "Trying to launch Test Suite, but it's not enabled in the ZBuildConfig");
            return;
        }

        IronSource.launchTestSuite(ServiceLocator.getInstance().getActivity());
    }

    //region Events

    @Subscribe
    public void onMainActivityDestroyed(GameActivityOnDestroyCalled event) {
        ServiceLocator.getInstance().getEventBus().unregister(this);
    }

    @Subscribe
    public void onSupersonicInitialised(OnSupersonicInitialised event) {

        m_supersonicInitialized = true;
    }

    //endregion Events

    public boolean isEnabled() {

        // Returns false as written, so launch always stops at this check with a warning, after the
        // initialisation check.
        return false;
    }
}
