package com.zf3.preferences.events;

/**
 * Dispatched at the start of commit on the AndroidPreferences object, before the changes are applied.
 */
public class PreferencesCommitBegin
{
}
