/*
 * Each key of the inflated layout is wired to one click handler. That handler edits text through
 * the InputConnection given last to setInputConnection, and until one is given, clicks do nothing.
 * Delete, clear and enter get their own handling; any other key that is a TextView commits its own
 * label, so a digit key types the text shown on it.
 */
package com.soltador.common.view.cards;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import com.soltador.common.R;

/**
 * A number pad inside a card's layout (R.layout.my_keyboard): digits, decimal point, minus and
 * plus, delete, clear and enter. It types into the field whose input connection it was given
 * last. Enter ends the input (the field's Done action) and hides the pad.
 */
public class MyKeyboard extends LinearLayout implements View.OnClickListener {

    /**
     * Replaced on each setInputConnection call, so the pad targets only one field at a time.
     */
    private InputConnection mInputConnection;

    public MyKeyboard(Context context) {
        this(context, null);
    }

    public MyKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.my_keyboard, this, true);
        int[] keys = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
                R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9,
                R.id.button_decimal_point, R.id.button_minus, R.id.button_plus, R.id.button_delete,
                R.id.button_clear, R.id.button_enter};
        for (int key : keys) {
            View button = findViewById(key);
            // A key id missing from the layout is skipped instead of causing a
            // NullPointerException.
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    /** The field the keys type into from now on. */
    public void setInputConnection(InputConnection inputConnection) {
        mInputConnection = inputConnection;
    }

    @Override
    public void onClick(View v) {
        if (mInputConnection == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.button_delete) {
            // With a selection, committing empty text replaces it; without one, the character
            // before the cursor is removed.
            CharSequence selected = mInputConnection.getSelectedText(0);
            if (TextUtils.isEmpty(selected)) {
                mInputConnection.deleteSurroundingText(1, 0);
            } else {
                mInputConnection.commitText("", 1);
            }
        } else if (id == R.id.button_clear) {
            // A very large count asks for all the text on each side of the cursor. The two lengths
            // then delete the whole field, and a null answer counts as zero.
            CharSequence before = mInputConnection.getTextBeforeCursor(Integer.MAX_VALUE / 2, 0);
            CharSequence after = mInputConnection.getTextAfterCursor(Integer.MAX_VALUE / 2, 0);
            mInputConnection.deleteSurroundingText(before != null ? before.length() : 0,
                    after != null ? after.length() : 0);
        } else if (id == R.id.button_enter) {
            // Sends Done to the field as the soft keyboard would, then hides the pad until
            // something makes it visible again.
            mInputConnection.performEditorAction(EditorInfo.IME_ACTION_DONE);
            setVisibility(GONE);
        } else if (v instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) v).getText();
            mInputConnection.commitText(text, 1);
        }
    }
}
