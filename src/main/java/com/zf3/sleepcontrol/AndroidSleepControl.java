/*
 * Turns the keep-screen-on flag of the registered GLSurfaceView on or off, posting the change to
 * the UI thread because view state must be modified there.
 */
package com.zf3.sleepcontrol;

import android.opengl.GLSurfaceView;

import services.ServiceLocator;

public class AndroidSleepControl
{
    static public void setKeepScreenOn(final boolean keepScreenOn)
    {
        ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                ServiceLocator.getInstance().get(GLSurfaceView.class).setKeepScreenOn(keepScreenOn);
            }
        });
    }
}
