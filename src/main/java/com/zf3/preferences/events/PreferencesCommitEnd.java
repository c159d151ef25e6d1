package com.zf3.preferences.events;

/**
 * Dispatched at the end of commit on the AndroidPreferences object, after the changes are applied.
 */
public class PreferencesCommitEnd
{
}
