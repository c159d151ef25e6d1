/*
 * Hosts the game in a single activity and turns each lifecycle callback, intent, result, key and
 * touch into an event object on the default EventBus. onCreate records the activity in
 * ServiceLocator, builds a full-screen GameView and registers it as the GLSurfaceView. Teardown
 * undoes this, clearing the activity only if no newer activity has replaced it.
 */
package com.zf3;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zf3.core.events.ActivityResultReceived;
import com.zf3.core.events.GameActivityOnCreateCalled;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.core.events.GameActivityOnStartCalled;
import com.zf3.core.events.GameActivityOnStopCalled;
import com.zf3.core.events.NewIntentReceived;
import com.zf3.core.events.PermissionsResultReceived;
import com.zf3.crashes.appcenter.AppCenterProxy;
import com.zf3.input.KeyDownEvent;
import com.zf3.input.KeyUpEvent;
import com.zf3.input.TouchEvent;

import org.greenrobot.eventbus.EventBus;

import services.ServiceLocator;

/**
 * The game's one activity: loads the engine, shows the GameView in a RelativeLayout and posts its
 * lifecycle and input to the EventBus.
 */
public class GameActivity extends Activity
{
    static
    {
        // Runs once when the class initializes, before any instance's onCreate.
        System.loadLibrary("game");
    }

    private GameView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ServiceLocator.getInstance().setActivity(this);
        AppCenterProxy.initAppcenter();

        gameView = new GameView(this);
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(gameView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        // Registered after setContentView, so GameView.getCurrentDisplayId looks up a view that is
        // already in the layout.
        ServiceLocator.getInstance().register(GLSurfaceView.class, gameView);

        // Posted last, so subscribers find the view and registrations already in place.
        post(new GameActivityOnCreateCalled());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        post(new GameActivityOnStartCalled());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The view resumes before the event is posted, so subscribers reacting to resume find
        // rendering running again.
        gameView.onResume();
        post(new GameActivityOnResumeCalled());
    }

    @Override
    protected void onPause()
    {
        // Pause and stop post before calling super, the reverse of start and resume, so
        // subscribers still see a running activity and view.
        post(new GameActivityOnPauseCalled());
        gameView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        post(new GameActivityOnStopCalled());
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        post(new GameActivityOnDestroyCalled());
        ServiceLocator.getInstance().setService(GLSurfaceView.class, null);
        // A newer activity may have called setActivity before this onDestroy; its registration
        // must stay.
        if (ServiceLocator.getInstance().getActivity() == this)
            ServiceLocator.getInstance().setActivity(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent comes first, so subscribers also get the new intent from getIntent().
        setIntent(intent);
        post(new NewIntentReceived(intent));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        post(new ActivityResultReceived(requestCode, resultCode, data));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        post(new PermissionsResultReceived(requestCode, permissions, grantResults));
    }

    /** The engine handles the back key; other keys keep their default handling too. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        post(new KeyDownEvent(keyCode));
        // Returning true for back skips the default back handling; for other keys, super decides.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        post(new KeyUpEvent(keyCode));
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        post(new TouchEvent(event));
        return true;
    }

    private static void post(Object event)
    {
        EventBus.getDefault().post(event);
    }
}
