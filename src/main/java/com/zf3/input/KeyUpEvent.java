/*
 * Posted by GameActivity for each key release, with the key's code.
 */
package com.zf3.input;

public class KeyUpEvent
{
    private final int keyCode;

    public KeyUpEvent(int keyCode)
    {
        this.keyCode = keyCode;
    }

    public int getKeyCode()
    {
        return keyCode;
    }
}
