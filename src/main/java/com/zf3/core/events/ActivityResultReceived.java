/*
 * Carries onActivityResult's three arguments to bus subscribers as final fields; data may be null
 * when no intent came back.
 */
package com.zf3.core.events;

import android.content.Intent;

import androidx.annotation.Nullable;

public class ActivityResultReceived
{
    public final int requestCode;
    public final int resultCode;
    @Nullable public final Intent data;

    public ActivityResultReceived(int requestCode, int resultCode, @Nullable Intent data)
    {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
