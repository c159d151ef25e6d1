/*
 * Stand-in for the native engine's side of AndroidKeyboardInputSession: the engine accepts every
 * text it is asked about, so typed text is kept. Tests that record the other callbacks extend it.
 */
package host;

import com.zf3.input.AndroidKeyboardInputSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidKeyboardInputSession.class)
public class ShadowKeyboardInputSession
{
    @Implementation
    protected boolean shouldChangeText(long nativePtr, String currentText)
    {
        return true;
    }
}
