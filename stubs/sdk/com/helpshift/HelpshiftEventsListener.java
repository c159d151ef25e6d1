/*
 * Stand-in for Helpshift SDK X's events listener (the support desk is a service these machines
 * lack): the desk hands its events, by name with their data, and authentication failures to it.
 */
package com.helpshift;

import java.util.Map;

public interface HelpshiftEventsListener
{
    void onEventOccurred(String event, Map<String, Object> data);

    void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason reason);
}
