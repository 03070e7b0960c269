package com.soltador.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * This class implement auto-save and reset functionality for {@link EditText}. If a view displays a default value and if the user tries to clear
 * it. Or say if the user clear content of a view before pressing back button, it will be reset with the default value.
 */
public class AutoResettingEditText extends EditText {

    private String defaultText;
    private AutomaticSaveListener mAutomaticSaveListener;

    public interface AutomaticSaveListener {
        void onPerformSave(String text);
    }

    /**
     * On focus loss, blank or whitespace-only text is restored to the default before the save
     * check, so a restored default is never saved.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            boolean isDefaultTextValid = !TextUtils.isEmpty(defaultText);
            boolean isTextEmpty = TextUtils.isEmpty(getText().toString().trim());

            if (!hasFocus && isDefaultTextValid) {
                if (isTextEmpty) {
                    setText(defaultText);
                }
            }

            boolean isForSaving = false;
            // With a default, save only text that is non-blank and differs from it after trimming;
            // without one, any non-blank text.
            if (isDefaultTextValid) {// there is a default text
                // text box contains default text, no save event on focus change
                if (TextUtils.isEmpty(getText().toString().trim()) || TextUtils.equals(getText().toString().trim(), defaultText))
                    isForSaving = false;
                else
                    isForSaving = true;
            } else {
                if (!TextUtils.isEmpty(getText().toString().trim())) {// user has entered something
                    isForSaving = true;
                } else {// user has entered nothing
                    isForSaving = false;
                }
            }

            if (!hasFocus) {
                if (isForSaving)// if field is not blank, save changed value
                    callSave();
            }
        }
    };

    public AutoResettingEditText(Context context) {
        super(context);
        setOnFocusChangeListener(focusListener);
    }

    public AutoResettingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnFocusChangeListener(focusListener);
    }

    public AutoResettingEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnFocusChangeListener(focusListener);
    }

    public void setDefaultText(String text) {
        this.defaultText = text;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public AutomaticSaveListener getAutomaticSaveListener() {
        return mAutomaticSaveListener;
    }

    public void setAutomaticSaveListener(AutomaticSaveListener automaticSaveListener) {
        this.mAutomaticSaveListener = automaticSaveListener;
    }

    /**
     * Sees the back key before the keyboard does. Without a default text nothing is saved here.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        boolean isBackPressed = (keyCode == KeyEvent.KEYCODE_BACK);

        // check if automatic save should be performed
        boolean isAutoSaveCondition = false;
        boolean isDefaultTextValid = !TextUtils.isEmpty(defaultText);
        boolean isTextEmpty = TextUtils.isEmpty(getText().toString().trim());
        if (isDefaultTextValid) {// there is a default text
            // text box contains default text, no save event
            if (TextUtils.isEmpty(getText().toString().trim()) || TextUtils.equals(getText().toString().trim(), defaultText))
                isAutoSaveCondition = false;
            else
                isAutoSaveCondition = true;
        } else {
            if (!TextUtils.isEmpty(getText().toString().trim())) {// user has entered something
                isAutoSaveCondition = true;
            } else {// user has entered nothing
                isAutoSaveCondition = false;
            }
        }
        if (isDefaultTextValid && isBackPressed && !isTextEmpty && isAutoSaveCondition) {
            callSave();
        }

        // reset with default text
        if (isDefaultTextValid && isBackPressed && isTextEmpty) {
            setText(defaultText);
            // Returning false leaves the back key unconsumed, so the keyboard still handles it
            // after the reset.
            return false;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    // make sure there is considerable time gap between any two call
    private static final long RATE_LIMIT = 800;// milliseconds

    long lastCall = 0;

    /**
     * Drops a save within 800 ms of the last one, so saves at t and t+500 give one call. lastCall
     * starts at 0, so the first passes; without a listener nothing is recorded.
     */
    private void callSave() {
        if (mAutomaticSaveListener != null) {
            long now = System.currentTimeMillis();
            if (Math.abs(lastCall - now) > RATE_LIMIT) {
                // Trimmed text is passed, matching the blank and default checks.
                mAutomaticSaveListener.onPerformSave(getText().toString().trim());
                lastCall = now;
            }
        }
    }

}
