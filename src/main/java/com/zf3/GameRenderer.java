/*
 * Passes GLSurfaceView renderer callbacks to native code. Surface creation and size changes are
 * forwarded directly, and each frame passes the time elapsed since the previous frame, in seconds.
 */
package com.zf3;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {

    private long lastFrameTimeMillis = 0;

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = System.currentTimeMillis();
        // The first frame has no previous one, so its delta is 0.
        long deltaTimeMillis = lastFrameTimeMillis == 0 ? 0 : Math.max(0, now - lastFrameTimeMillis); // guard against negative time
        lastFrameTimeMillis = now;

        // Converts milliseconds to seconds; for example, 16 ms between frames gives dt = 0.016.
        float dt = deltaTimeMillis * 0.001f;
        nativeDrawFrame(dt);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        nativeSurfaceChanged(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The id of the display the game view is on is passed unchanged as displayId.
        int displayId = GameView.getCurrentDisplayId();
        nativeSurfaceCreated(displayId);
    }

    private native void nativeSurfaceCreated(int displayId);
    private native void nativeSurfaceChanged(int width, int height);
    private native void nativeDrawFrame(float deltaTimeSeconds);
}
