/*
 * Receives callbacks through HelpshiftEventsListener and forwards the recognised ones to native
 * methods. The constructor passes this object to Helpshift.setHelpshiftEventsListener, and cleanup
 * passes null to the same call. Event names
 * must match exactly; any other event is logged and ignored. An authentication failure is logged
 * with the error's string form, and the native side gets no details.
 */
package com.zf3.helpshift;

import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;

import com.zf3.core.ZLog;

import java.util.Map;

public class AndroidHelpshiftDelegate implements HelpshiftEventsListener
{
    public AndroidHelpshiftDelegate() {
        Helpshift.setHelpshiftEventsListener(this);
    }

    public void cleanup() {
        Helpshift.setHelpshiftEventsListener(null);
    }

    @Override
    public void onEventOccurred(String event, Map<String, Object> data) {
        ZLog.debug("Helpshift", "Event: " + event);
        switch (event) {
            case "helpshiftSessionStarted":
                onSessionStarted();
                break;
            case "receivedUnreadMessageCount":
                // The count is forwarded only when the key exists. The cast requires an Integer,
                // so any other type throws ClassCastException before the native call; the value is
                // then unboxed to int.
                Object count = data.get("count");
                if (count != null) {
                    onUnreadMessageCount((Integer) count);
                }
                break;
            case "conversationEnd":
                onConversationEnded();
                break;
            case "helpshiftSessionEnded":
                onSessionEnded();
                break;
            case "conversationStart":
                onConversationStarted();
                break;
            default:
                break;
        }
    }

    @Override
    public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason error) {
        ZLog.error("Helpshift", "Authentication failed: " + error);
        onAuthenticationFailed();
    }

    private native void onSessionStarted();
    private native void onSessionEnded();
    private native void onConversationStarted();
    private native void onConversationEnded();
    private native void onAuthenticationFailed();
    private native void onUnreadMessageCount(int count);
}
