/*
 * Tests AndroidKeyboardInputSession with its engine callbacks shadowed. A static flag can veto
 * shouldChangeText, and the other callbacks are logged as "pointer event value". Each test builds
 * a GameActivity and takes the session's EditText from the game layout. It then drives that field
 * both through the session's setters and through an InputConnection, as a soft keyboard would. The
 * log is cleared after the setup's setText("abc"), so each test sees only its own calls.
 */
package com.zf3.input;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zf3.GameActivity;
import com.zf3.LogRecorder;

import host.ShadowKeyboardInputSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The engine's keyboard session: an off-screen EditText in the game's layout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidKeyboardInputSessionTest.Engine.class, LogRecorder.class})
public class AndroidKeyboardInputSessionTest
{
    // Extends the host shadow, so accepted text still passes through its shouldChangeText; when
    // accept is false every edit is refused.
    @Implements(AndroidKeyboardInputSession.class)
    public static class Engine extends ShadowKeyboardInputSession
    {
        static final List<String> calls = new ArrayList<>();
        /**
         * Set back to true before each test; one test turns it off to check rejection.
         */
        static boolean accept;

        @Implementation
        protected boolean shouldChangeText(long p, String text)
        {
            return accept && super.shouldChangeText(p, text);
        }

        @Implementation protected void textChanged(long p, String text) { calls.add(p + " text " + text); }
        @Implementation protected void inputCompleted(long p) { calls.add(p + " completed"); }
        @Implementation protected void cursorPositionChanged(long p, int pos) { calls.add(p + " cursor " + pos); }
    }

    private ActivityController<GameActivity> game;
    private ViewGroup layout;
    private AndroidKeyboardInputSession session;
    private EditText edit;
    private InputConnection ime;

    @Before
    public void startSession()
    {
        Engine.accept = true;
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // The game's own layout is the first child of the content frame.
        layout = (ViewGroup) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        session = new AndroidKeyboardInputSession(4);
        // Once the session exists, its EditText sits at child index 1 of that layout.
        edit = (EditText) layout.getChildAt(1);
        // Commits made through this connection take the same path as input from an IME.
        ime = edit.onCreateInputConnection(new EditorInfo());
        session.setText("abc");
        Engine.calls.clear();
    }

    @After
    public void stop()
    {
        game.pause().stop().destroy();
    }

    @Test
    public void textTypingNewlineAndCleanup()
    {
        session.setText("abcd");
        ime.commitText("e", 1);
        ime.commitText("\n", 1);
        session.setCursorPosition(1);
        // Each text change is followed by a cursor report at the end of the new text: "abcd" gives
        // 4 and "abcde" gives 5. The committed newline is not added to the text; it ends input and
        // is reported as "completed".
        assertEquals(List.of("4 text abcd", "4 cursor 4", "4 text abcde", "4 cursor 5", "4 completed", "4 cursor 1"),
                Engine.calls);
        assertEquals("abcde", edit.getText().toString());

        session.cleanup();
        // Cleanup removes the EditText and leaves only the game's own view.
        assertEquals(1, layout.getChildCount());
    }

    @Test
    public void rejectedTextBadCursorAndKeyboard()
    {
        Engine.accept = false;
        ime.commitText("x", 1);
        session.setText("rejected");
        // With accept false, neither the IME commit nor setText changes the field, so it keeps
        // "abc".
        assertEquals("abc", edit.getText().toString());
        // Any text reports that still arrive must carry the unchanged "abc".
        assertTrue(Engine.calls.stream().filter(c -> c.contains(" text ")).allMatch("4 text abc"::equals));
        session.setCursorPosition(99);
        // A position past the end (99 in a three-character field) does not throw; the failure is
        // logged and picked up by LogRecorder.
        assertTrue(LogRecorder.lines.toString().contains("setCursorPosition failed"));

        InputMethodManager imm = game.get().getSystemService(InputMethodManager.class);
        session.showKeyboard();
        // showKeyboard focuses the field and opens the soft input; hideKeyboard then closes it.
        assertTrue(edit.hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        session.hideKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        session.cleanup();
    }
}
