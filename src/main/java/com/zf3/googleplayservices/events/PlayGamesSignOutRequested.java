/*
 * Bus event with no data that asks for a Play Games sign-out.
 */
package com.zf3.googleplayservices.events;

public class PlayGamesSignOutRequested
{
}
