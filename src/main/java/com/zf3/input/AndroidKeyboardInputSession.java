/*
 * Captures soft-keyboard input with an invisible 1x1 EditText placed off-screen and reports edits
 * to a native object identified by nativePtr. Every view operation is posted to the UI thread.
 * Calls made from another thread therefore run in the order they were made, after the setup posted
 * by the constructor. An input filter asks the native side whether each proposed text is allowed
 * and treats a newline as completion. A text watcher reports the final text after each change, and
 * cursor moves and the Back key are also forwarded. cleanup hides the keyboard, detaches the view
 * and zeroes nativePtr.
 */
package com.zf3.input;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zf3.core.ZLog;

import services.ServiceLocator;

public class AndroidKeyboardInputSession {

    /**
     * Not final because cleanup sets it to 0; callbacks read it at call time.
     */
    private long nativePtr;
    /**
     * Created on the UI thread by setupEditText; other methods dereference it only inside posted
     * UI tasks.
     */
    private KeyboardEditText editText;

    /**
     * The view cannot be built here because views must be created on the UI thread, so setup is
     * queued.
     */
    AndroidKeyboardInputSession(long nativePtr) {
        this.nativePtr = nativePtr;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupEditText();
            }
        });
    }

    private void setupEditText() {
        Activity activity = ServiceLocator.getInstance().getActivity();
        // Keeps the keyboard from opening by itself; showKeyboard opens it explicitly.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        editText = new KeyboardEditText(ServiceLocator.getInstance().getActivity());
        // text         | multi line entry | no suggestions
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // no fullscreen extract UI
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Focus is required for the IME to send text to this view.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);

        // Runs before every insert or replace, including the programmatic replace in setText.
        final InputFilter enterFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // This is for handling the "enter" behaviour.
                if (source.toString().contains("\n")) {
                    // Returning the replaced range unchanged rejects the edit, so the newline
                    // never enters the text; native only learns that input finished.
                    inputCompleted(nativePtr);
                    return dest.subSequence(dstart, dend);
                }

                // Ask the *native* side if the text is valid
                StringBuilder sb = new StringBuilder(dest.subSequence(0, dstart));
                sb.append(source.subSequence(start, end));
                sb.append(dest.subSequence(dend, dest.length()));
                String text = sb.toString();

                // Builds the full text as it would look after the edit. For example, dest "abc",
                // dstart=dend=3, source "d" gives "abcd", which native accepts or refuses.
                boolean result = shouldChangeText(nativePtr, text);

                // InputFilter returns null to allow the input, and dest.subSequence to reject it.
                if (!result) {
                    // Returning the original replaced slice keeps dest as it was.
                    return dest.subSequence(dstart, dend);
                }

                return null;
            }
        };

        editText.setFilters(new InputFilter[]{enterFilter});

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reports the whole current text after each accepted change, not just the delta.
                textChanged(nativePtr, editable.toString());
            }
        });

        // A 1x1 size keeps the view attached and focusable while taking no visible space.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);

        // set edit text to top left corner
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Negative margins push the view off-screen.
        params.setMargins(-1000, -1000, 0, 0);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Casts the first child of the content view to RelativeLayout; a different root layout
        // would throw a ClassCastException here.
        RelativeLayout layout = (RelativeLayout)content.getChildAt(0);
        layout.addView(editText, params);

        // Invisible edit text
        editText.setBackgroundColor(Color.TRANSPARENT);
        // Together with the transparent background and text, this leaves nothing of the view on
        // screen.
        editText.setCursorVisible(false);
        editText.setTextColor(Color.TRANSPARENT);
    }


    /**
     * Always posts through the current activity, so tasks keep their call order.
     */
    private void runOnUiThread(Runnable r) {
        ServiceLocator.getInstance().getActivity().runOnUiThread(r);
    }


    /**
     * Overrides let Back and cursor changes reach native code as well as text edits.
     */
    private class KeyboardEditText extends EditText {
        public KeyboardEditText(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Back drops focus and tells native about it. The event still goes to super, so the
            // IME can handle it as usual.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                clearFocus();
                dropFocus(nativePtr);
            }
            return super.onKeyPreIme(keyCode, event);
        }

        /**
         * Reports only selEnd as the cursor; selection ranges are not supported.
         */
        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            // This only supports cursor position, *not* selection
            cursorPositionChanged(nativePtr, selEnd);
        }
    }

    native void textChanged(long nativePtr, String currentText);
    native boolean shouldChangeText(long nativePtr, String currentText);
    native void inputCompleted(long nativePtr);
    native void dropFocus(long nativePtr);
    native void cursorPositionChanged(long nativePtr, int cursorPos);


    /**
     * Hiding is queued before removal, so it still uses the window token of the attached view.
     */
    public void cleanup() {
        hideKeyboard();

        runOnUiThread(new Runnable() {
           @Override
            public void run() {
               ViewGroup parentView = (ViewGroup)(editText.getParent());
               parentView.removeView(editText);
           }
        });
        // Set on the calling thread before the queued removal runs, so callbacks fired in between
        // receive 0.
        nativePtr = 0;
    }

    public void hideKeyboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Hide soft keyboard
                    InputMethodManager inputManager = (InputMethodManager)ServiceLocator.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Flags 0 requests a plain hide; errors are logged, not thrown.
                    inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                } catch (Throwable t) {
                    ZLog.errorWithException("Input", "Unable to hide keyboard.", t);
                }
            }
        });
    }

    /**
     * A position past the text length throws IndexOutOfBoundsException, which is logged instead of
     * propagated.
     */
    public void setCursorPosition(final int cursorPos) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    editText.setSelection(cursorPos);
                } catch (IndexOutOfBoundsException e) {
                    ZLog.errorWithException("Input", "setCursorPosition failed: ", e);
                }
            }
        });
    }

    public void setText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Don't set the text if it's the same as the current value.
                // Otherwise we lose the current cursor position.
                if (text.equals(editText.getText().toString())) {
                    return;
                }
                // The replace goes through the input filter, so native may refuse it. The cursor
                // is then clamped to min(text length, actual length): "hello" refused over "hi"
                // puts the cursor at 2.
                editText.getText().replace(0, editText.getText().length(), text);

                // Setting text won't move the cursor properly - fix that manually
                editText.setSelection(Math.min(text.length(), editText.getText().length()));
            }
        });
    }

    public void showKeyboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Focus is requested first so that showSoftInput targets a view that can
                    // receive input.
                    editText.requestFocus();

                    InputMethodManager inputManager = (InputMethodManager)ServiceLocator.getInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(editText, 0);
                } catch (Throwable t) {
                    ZLog.errorWithException("Input", "Unable to show keyboard.", t);
                }
            }
        });
    }
}
