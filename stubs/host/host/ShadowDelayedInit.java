/*
 * Stand-in for the native engine's side of AndroidDelayedInit: the engine lets the ad SDK start,
 * so nativeCanInit answers true. Tests that record it extend this.
 */
package host;

import com.ixvotix.supersonic.AndroidDelayedInit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidDelayedInit.class)
public class ShadowDelayedInit
{
    @Implementation
    protected boolean nativeCanInit()
    {
        return true;
    }
}
