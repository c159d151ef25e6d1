/*
 * Relays Android input to a native object identified by nativePtr. The constructor subscribes the
 * instance to the default EventBus, and cleanup must be called to unsubscribe it. Key events other
 * than Back are logged and dropped. Each touch MotionEvent is split into per-pointer down, move,
 * up or cancel callbacks carrying the pointer id and coordinates. Clipboard writes are posted to
 * the UI thread. Clipboard reads block the caller until the UI thread has read the primary clip.
 */
package com.zf3.input;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.ConditionVariable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zf3.core.ZLog;

import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import services.ServiceLocator;

public class AndroidInputManager {

    /**
     * Opaque handle passed back on every native callback so the native side can find its receiver.
     */
    private final long nativePtr;

    enum TouchAction {
        Down,
        Move,
        Up,
        Cancel
    }

    /**
     * Registering here means events start arriving as soon as construction finishes.
     */
    public AndroidInputManager(long nativePtr) {
        this.nativePtr = nativePtr;
        EventBus.getDefault().register(this);
    }

    /**
     * Without this the EventBus keeps a reference to the instance and keeps delivering events with
     * a possibly stale nativePtr.
     */
    public void cleanup() {
        EventBus.getDefault().unregister(this);
    }


    /**
     * Only Back is forwarded; any other key code is logged as a warning and ignored.
     */
    @Subscribe
    public void onKeyDown(KeyDownEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            ZLog.warning("Input", "Unknown KeyCode: " + event.getKeyCode());
            return;
        }

        onBackPressed(nativePtr);
    }

    @Subscribe
    public void onKeyUp(KeyUpEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            ZLog.warning("Input", "Unknown KeyCode: " + event.getKeyCode());
            return;
        }

        onBackReleased(nativePtr);
    }

    @Subscribe
    public void onTouchEvent(TouchEvent event) {
        MotionEvent ev = event.getMotionEvent();

        // The masked action strips the pointer index bits, so pointer-down and pointer-up events
        // for secondary fingers match their cases.
        switch (ev.getActionMasked()) {
            // The first finger down is always at index 0.
            case MotionEvent.ACTION_DOWN: {
                dispatchPointerEvent(0, ev, TouchAction.Down);
            }
            break;

            // For extra fingers, getActionIndex picks the pointer that went down; the others are
            // unchanged.
            case MotionEvent.ACTION_POINTER_DOWN: {
                dispatchPointerEvent(ev.getActionIndex(), ev, TouchAction.Down);
            }
            break;

            // A move event carries every active pointer, so each one gets a move callback.
            case MotionEvent.ACTION_MOVE: {
                for(int i = 0; i < ev.getPointerCount(); ++i) {
                    dispatchPointerEvent(i, ev, TouchAction.Move);
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                dispatchPointerEvent(0, ev, TouchAction.Up);
            }
            break;

            // Only the lifted pointer gets an up; the remaining fingers stay down on the native
            // side.
            case MotionEvent.ACTION_POINTER_UP: {
                dispatchPointerEvent(ev.getActionIndex(), ev, TouchAction.Up);
            }
            break;

            // Cancel ends all pointers at once, so every one is reported.
            case MotionEvent.ACTION_CANCEL: {
                for(int i = 0; i < ev.getPointerCount(); ++i) {
                    dispatchPointerEvent(i, ev, TouchAction.Cancel);
                }
            }
            break;
        }
    }

    /**
     * Converts the per-event index into the stable pointer id that native code uses to track a
     * finger across events.
     */
    private void dispatchPointerEvent(int pointerIndex, MotionEvent event, TouchAction action) {
        int pointerId = event.getPointerId(pointerIndex);
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);

        switch (action) {
            case Down:
                onTouchDown(nativePtr, pointerId, x, y);
                break;
            case Move:
                onTouchMove(nativePtr, pointerId, x, y);
                break;
            case Up:
                onTouchUp(nativePtr, pointerId, x, y);
                break;
            case Cancel:
                onTouchCancel(nativePtr, pointerId, x, y);
                break;
        }
    }

    private native void onBackPressed(long nativePtr);
    private native void onBackReleased(long nativePtr);
    private native void onTouchDown(long nativePtr, int pointerId, float x, float y);
    private native void onTouchMove(long nativePtr, int pointerId, float x, float y);
    private native void onTouchUp(long nativePtr, int pointerId, float x, float y);
    private native void onTouchCancel(long nativePtr, int pointerId, float x, float y);

    /**
     * Runs on the UI thread and returns at once; the copy happens later. Nothing is copied if the
     * clipboard service is unavailable.
     */
    public void copyToClipboard(final String text) {
        ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) ServiceLocator.getInstance().getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                if (clipboard != null) {
                    // The text serves as both the clip label and its content.
                    ClipData clip = ClipData.newPlainText(text, text);
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
    }

    /**
     * Blocks the calling thread until the UI thread finishes. If called on the UI thread,
     * Activity.runOnUiThread runs the task immediately, so the wait ends at once.
     */
    public String readFromClipboard() {
        final ConditionVariable finished = new ConditionVariable();
        // Stays "" when the clipboard is empty, has no text, or reading fails.
        final AtomicReference<String> clipText = new AtomicReference<>("");

        // Closing guarantees that block waits for the UI task, not for an earlier open.
        finished.close();

        ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = ServiceLocator.getInstance().getActivity();

                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = clipboard.getPrimaryClip();

                    CharSequence text = null;

                    if (clipData != null && clipData.getItemCount() > 0) {
                        text = clipData.getItemAt(0).coerceToText(activity);
                    }

                    if (text != null) {
                        clipText.set(text.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Opening in finally releases the waiting caller even when reading throws.
                    finished.open();
                }
            }
        });

        finished.block();

        return clipText.get();
    }
}
