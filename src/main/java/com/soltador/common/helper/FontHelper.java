package com.soltador.common.helper;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.soltador.utilities.FontLoader;

/**
 * Gives text views the app's typefaces by style.
 */
public class FontHelper {

    /** The app's three text weights. */
    public enum FontStyle {
        LIGHT(0), BOLD(1), MEDIUM(2);

        private final int mIndex;

        FontStyle(int index) {
            mIndex = index;
        }

        /** The FontLoader index of this style. */
        public int getIndex() {
            return mIndex;
        }
    }

    /**
     * Sets the typeface of the style on the view when it is a TextView (Buttons and EditTexts
     * included) or a view that holds one (a ButtonRectangle/ButtonFlat). Returns the view passed
     * in, so calls can be chained with a cast; null stays null.
     */
    public static View setFont(Context context, View view, FontStyle style) {
        if (view == null || context == null || style == null) {
            return view;
        }
        TextView textView = null;
        if (view instanceof TextView) {
            textView = (TextView) view;
        } else if (view instanceof com.gc.materialdesign.views.Button) {
            textView = ((com.gc.materialdesign.views.Button) view).getTextView();
        }
        if (textView != null) {
            textView.setTypeface(FontLoader.getTypeface(context, style.getIndex()));
        }
        return view;
    }
}
