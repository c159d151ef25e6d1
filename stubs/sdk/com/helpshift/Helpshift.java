/*
 * Stand-in for Helpshift SDK X's static entry points; the support desk is a service these machines
 * lack. install records the application, platform id and domain; as in the SDK, the show calls,
 * login and handlePush do nothing before it. It records what is shown, on which activity and with
 * which options, the logged-in user, the language, the push token and the pushes it handles. It
 * sends its events to the registered listener only when told: requestUnreadMessageCount answers
 * with the count of unread messages (none arrive here), and postEvent hands on an event the desk
 * would raise.
 */
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Helpshift
{
    public static volatile Application installedOn;
    public static volatile String platformId;
    public static volatile String domain;
    /** The last screen shown: "conversation", "faqs", "faqSection:ID" or "faq:ID". */
    public static volatile String shownScreen;
    public static volatile Activity shownOn;
    public static volatile Map<String, Object> shownOptions;
    /** The logged-in user's fields, or null when logged out. */
    public static volatile Map<String, String> user;
    public static volatile String language;
    public static volatile String pushToken;
    public static final List<Map<String, String>> handledPushes = new CopyOnWriteArrayList<>();

    private static volatile HelpshiftEventsListener listener;
    private static int unreadMessageCount = 0;

    private Helpshift()
    {
    }

    public static void install(Application application, String platformId, String domain, Map<String, Object> config)
    {
        installedOn = application;
        Helpshift.domain = domain;
        Helpshift.platformId = platformId;
    }

    public static void showConversation(Activity activity, Map<String, Object> config)
    {
        show(activity, "conversation", config);
    }

    public static void showFAQs(Activity activity, Map<String, Object> config)
    {
        show(activity, "faqs", config);
    }

    public static void showFAQSection(Activity activity, String sectionId, Map<String, Object> config)
    {
        show(activity, "faqSection:" + sectionId, config);
    }

    public static void showSingleFAQ(Activity activity, String faqId, Map<String, Object> config)
    {
        show(activity, "faq:" + faqId, config);
    }

    /** After install, accepts a user that has a user id or an email; the others are refused. */
    public static boolean login(Map<String, String> userData)
    {
        boolean accepted = platformId != null && (isSet(userData.get("userId")) || isSet(userData.get("userEmail")));
        if (accepted)
            user = new HashMap<>(userData);
        return accepted;
    }

    public static void logout()
    {
        user = null;
    }

    public static void setLanguage(String languageCode)
    {
        language = languageCode;
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener eventsListener)
    {
        listener = eventsListener;
    }

    /** Answers, on the main thread, with a "receivedUnreadMessageCount" event. */
    public static void requestUnreadMessageCount(boolean shouldFetchFromServer)
    {
        Map<String, Object> data = new HashMap<>();
        data.put("count", unreadMessageCount);
        data.put("fromCache", !shouldFetchFromServer);
        postEvent("receivedUnreadMessageCount", data);
    }

    public static void registerPushToken(String token)
    {
        pushToken = token;
    }

    public static void handlePush(Map<String, String> data)
    {
        if (platformId != null)
            handledPushes.add(data);
    }

    /** Hands an event of the desk to the registered listener, on the main thread. */
    public static void postEvent(String event, Map<String, Object> data)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            HelpshiftEventsListener current = listener;
            if (current != null)
                current.onEventOccurred(event, data);
        });
    }

    private static void show(Activity activity, String screen, Map<String, Object> config)
    {
        if (platformId == null)
            return;
        shownOn = activity;
        shownScreen = screen;
        shownOptions = config;
    }

    private static boolean isSet(String value)
    {
        return value != null && !value.isEmpty();
    }
}
