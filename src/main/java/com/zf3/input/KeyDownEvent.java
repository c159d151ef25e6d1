/*
 * Posted by GameActivity for each key press, with the key's code.
 */
package com.zf3.input;

public class KeyDownEvent
{
    private final int keyCode;

    public KeyDownEvent(int keyCode)
    {
        this.keyCode = keyCode;
    }

    public int getKeyCode()
    {
        return keyCode;
    }
}
