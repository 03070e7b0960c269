package com.soltador.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * An EditText that gives up its focus when the user is done with it: when the soft keyboard is
 * closed with the back key, or when the keyboard's action key (Done, Next...) is pressed. Losing
 * the focus is what tells the cards' focus listeners that a new value was typed.
 */
public class AutoUnfocusableEditText extends EditText {

    public AutoUnfocusableEditText(Context context) {
        super(context);
    }

    public AutoUnfocusableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoUnfocusableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        if (actionCode != EditorInfo.IME_ACTION_NONE && actionCode != EditorInfo.IME_ACTION_UNSPECIFIED) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            clearFocus();
        }
    }
}
