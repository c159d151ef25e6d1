package com.zf3.helpshift;

import com.helpshift.HSDebugLog;
import com.helpshift.Helpshift;

import java.util.HashMap;
import java.util.Map;

import services.ServiceLocator;

public class AndroidHelpshift {

    /**
     * Builds a map of options to pass to the Helpshift SDK from the given parameters
     */
    private Map buildOptions(final boolean enableContactUsAlways, final boolean fullPrivacy, final HashMap customMeta, final String[] tags)
    {
        Map options = new HashMap();

        // false does not disable contact; it maps to AFTER_VIEWING_FAQS.
        options.put("enableContactUs", enableContactUsAlways ? "ALWAYS" : "AFTER_VIEWING_FAQS");
        options.put("fullPrivacy", fullPrivacy);
        // The caller's map and array go in as given, including null.
        options.put("customMetadata", customMeta);
        options.put("tags", tags);

        return options;
    }

    /**
     * Sends a string with new line characters, each line is separately sent to the Helpshift
     * logger
     */
    public void attachLogs(String logs) {
        // split drops trailing empty lines and leaves any "\r" at line ends. An empty string still
        // yields one empty line. logs must not be null.
        for (String line : logs.split("\n")) {
            // Every line is sent with an empty first argument.
            HSDebugLog.i("", line);
        }
    }

    public void requestUnreadMessagesCount(boolean shouldTriggerDelegate) {
        Helpshift.requestUnreadMessageCount(shouldTriggerDelegate);
    }

    public void setLanguage(String language)
    {
        Helpshift.setLanguage(language);
    }

    /**
     * Sets the user to login to Helpshift.
     * An empty user id logs the current user out instead and returns false.
     */
    public boolean setUserId(String userId, String userName, String userAuthToken, String userEmail)
    {
        // All four arguments must be non-null, because isEmpty is called on each. An empty string
        // means the field is left out.
        if (userId.isEmpty()) {
            Helpshift.logout();
            return false;
        }

        Map config = new HashMap();

        // This is always true here, since an empty userId returned above.
        if (!userId.isEmpty()) {
            config.put("userId", userId);
        }

        if (!userName.isEmpty()) {
            config.put("userName", userName);
        }

        if (!userAuthToken.isEmpty()) {
            config.put("userAuthToken", userAuthToken);
        }

        if (!userEmail.isEmpty()) {
            config.put("userEmail", userEmail);
        }

        // The result of this call is the method's result.
        return Helpshift.login(config);
    }

    /**
     * Opens conversation screen with the user, where the user can start a new conversation or
     * read old ones.
     */
    public void showConversation(final boolean enableContactUsAlways, final boolean fullPrivacy, final HashMap<String, String> customMeta, final String[] tags)
    {
        Helpshift.showConversation(ServiceLocator.getInstance().getActivity(), buildOptions(enableContactUsAlways, fullPrivacy, customMeta, tags));
    }

    /**
     * Shows a single FAQ page.
     */
    public void showFaqPage(boolean enableContactUsAlways, boolean fullPrivacy, HashMap<String, String> customMeta, String[] tags, String faqPageId)
    {
        Helpshift.showSingleFAQ(ServiceLocator.getInstance().getActivity(), faqPageId, buildOptions(enableContactUsAlways, fullPrivacy, customMeta, tags));
    }

    /**
     * Shows a single FAQ section.
     */
    public void showFaqSection(boolean enableContactUsAlways, boolean fullPrivacy, HashMap<String, String> customMeta, String[] tags, String sectionId)
    {
        Helpshift.showFAQSection(ServiceLocator.getInstance().getActivity(), sectionId, buildOptions(enableContactUsAlways, fullPrivacy, customMeta, tags));
    }

    /**
     * Open up the FAQ.
     */
    public void showFaqs(boolean enableContactUsAlways, boolean fullPrivacy, HashMap<String, String> customMeta, String[] tags)
    {
        Helpshift.showFAQs(ServiceLocator.getInstance().getActivity(), buildOptions(enableContactUsAlways, fullPrivacy, customMeta, tags));
    }
}
