/*
 * Bus event with a Play Games sign-in outcome; success tells whether it worked.
 */
package com.zf3.googleplayservices.events;

public class PlayGamesSignInCompleted
{
    public final boolean success;

    public PlayGamesSignInCompleted(boolean success)
    {
        this.success = success;
    }
}
