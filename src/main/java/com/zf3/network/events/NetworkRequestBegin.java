package com.zf3.network.events;

/**
 * Indicates that a network call is currently executing.
 */
public class NetworkRequestBegin
{
}
