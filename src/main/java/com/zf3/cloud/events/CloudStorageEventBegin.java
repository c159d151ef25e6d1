/*
 * Holds a single key string, set once at construction and read through getKey.
 */
package com.zf3.cloud.events;

import androidx.annotation.Keep;

@Keep
public class CloudStorageEventBegin
{
    private String key;

    public String getKey()
    {
        return key;
    }

    public CloudStorageEventBegin(String key)
    {
        this.key = key;
    }
}
