/*
 * Carries one key string, fixed at construction and returned by getKey.
 */
package com.zf3.cloud.events;

import androidx.annotation.Keep;

@Keep
public class CloudStorageEventEnd
{
    private String key;

    public String getKey()
    {
        return key;
    }

    public CloudStorageEventEnd(String key)
    {
        this.key = key;
    }
}
