/*
 * Stand-in for the native engine's side of AndroidAdSettings: the player has given consent, so
 * nativeIsConsentGiven answers true. Tests that record it extend this.
 */
package host;

import com.ixvotix.core.AndroidAdSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidAdSettings.class)
public class ShadowAdSettings
{
    @Implementation
    protected boolean nativeIsConsentGiven()
    {
        return true;
    }
}
