/*
 * Posted by GameActivity for each touch; it holds the MotionEvent object the activity received,
 * not a copy.
 */
package com.zf3.input;

import android.view.MotionEvent;

public class TouchEvent
{
    private final MotionEvent motionEvent;

    public TouchEvent(MotionEvent motionEvent)
    {
        this.motionEvent = motionEvent;
    }

    public MotionEvent getMotionEvent()
    {
        return motionEvent;
    }
}
