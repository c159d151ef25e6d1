/*
 * Starts the AdQuality SDK once and holds its user id in static state, so setUserId may be called
 * before init. In that case the latest id is stored and applied as soon as init runs.
 */
package com.ixvotix.supersonic;

import android.app.Activity;

import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;

import services.ServiceLocator;

public class AndroidSupersonicAdQuality {

    private static boolean m_isInitialized = false;
    private static String m_pendingUserId = null;

    /**
     * Initialize AdQuality SDK.
     */
    public static void init() {
        // Later calls do nothing, so the SDK is initialised at most once while this class stays
        // loaded.
        if (!m_isInitialized) {
            Activity activity = ServiceLocator.getInstance().getActivity();
            IronSourceAdQuality.getInstance().initialize(activity, "YOUR_IRONSOURCE_APP_KEY");
            m_isInitialized = true;

            if (m_pendingUserId != null) {
                setUserIdInternal(m_pendingUserId);
                m_pendingUserId = null;
            }
        }
    }

    /**
     * Set userId for AdQuality SDK.
     */
    public static void setUserId(String userId) {
        if (m_isInitialized) {
            setUserIdInternal(userId);
        }
        else
        {
            // Only the last id set before init is kept; earlier ones are overwritten.
            m_pendingUserId = userId;
        }
    }

    /**
     * Set AdQuality userId.
     */
    private static void setUserIdInternal(String userId) {
        IronSourceAdQuality.getInstance().changeUserId(userId);
    }
}
