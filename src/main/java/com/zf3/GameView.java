package com.zf3;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.Display;

import services.ServiceLocator;

/**
 * The surface the game draws in; a GameRenderer passes its callbacks to the engine.
 */
public class GameView extends GLSurfaceView
{
    public GameView(Context context)
    {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(new GameRenderer());
    }

    /**
     * The id of the display the registered game view is on; the default display while there is
     * none or it is not attached.
     */
    public static int getCurrentDisplayId()
    {
        GLSurfaceView view = ServiceLocator.getInstance().get(GLSurfaceView.class);
        Display display = view != null ? view.getDisplay() : null;
        return display != null ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
    }
}
