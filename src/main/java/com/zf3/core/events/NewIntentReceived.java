package com.zf3.core.events;

import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * The activity received a new intent; getIntent() already returns it.
 */
public class NewIntentReceived
{
    @NonNull public final Intent intent;

    public NewIntentReceived(@NonNull Intent intent)
    {
        this.intent = intent;
    }
}
