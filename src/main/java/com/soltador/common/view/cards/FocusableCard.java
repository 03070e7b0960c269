/*
 * Abstract base for card fragments whose root view must be a CardView and which track whether any
 * focusable view inside the card has focus. onViewCreated attaches a FocusListener to each
 * focusable found at that moment. Each focus change rescans the card and notifies the
 * OnCardFocusChangedListener only when the combined state flips.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.soltador.common.fragment.FontHandlingFragment;

import java.util.ArrayList;

public abstract class FocusableCard extends FontHandlingFragment {
    private static final String TAG = FocusableCard.class.getSimpleName();

    private boolean mHasFocus;
    private CardView mCard;
    private FocusableCard.OnCardFocusChangedListener mOnCardFocusChangedListener;

    public void setListener(FocusableCard.OnCardFocusChangedListener listener) {
        mOnCardFocusChangedListener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A root that is not a CardView stops creation with an exception, because the focus scan
        // below relies on it.
        if (!(view instanceof CardView)) {
            throw new RuntimeException("You cannot have a card that is NOT an instance of CardView");
        }
        mCard = (CardView) view;
        // Only the focusables present now get listeners; views added later are not tracked.
        ArrayList<View> focusables = mCard.getFocusables(View.FOCUS_DOWN);
        for (int i = 0; i < focusables.size(); i++) {
            focusables.get(i).setOnFocusChangeListener(new FocusListener());
        }
    }


    public boolean hasFocus() {
        return mHasFocus;
    }

    public class FocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {

            // The whole card is rescanned because the callback only tells about one view, and a
            // sibling may still hold focus.
            ArrayList<View> focusables = mCard.getFocusables(View.FOCUS_DOWN);
            boolean anyFocus = false;
            for (int i = 0; i < focusables.size(); i++) {
                if (focusables.get(i).hasFocus()) {
                    anyFocus = true;
                    break;
                }
            }
            if (anyFocus != hasFocus()) {
                mHasFocus = anyFocus;
                if (mOnCardFocusChangedListener != null) {
                    mOnCardFocusChangedListener.onFocusChanged(mHasFocus);
                }
            }
        }
    }

    public interface OnCardFocusChangedListener {
        void onFocusChanged(boolean hasFocus);
    }
}
