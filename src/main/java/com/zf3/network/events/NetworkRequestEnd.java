package com.zf3.network.events;

/**
 * Indicates that a network call has finished.
 */
public class NetworkRequestEnd
{
}
