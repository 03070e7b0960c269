package com.soltador.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Hands out the app's typefaces by index: 0 light, 1 bold, 2 medium (the index of a
 * {@link com.soltador.common.helper.FontHelper.FontStyle}); so Typeface.NORMAL (0) gives the light
 * and Typeface.BOLD (1) the bold face. No font file ships with the app: the platform's sans-serif
 * families serve. Any other index gives the default typeface.
 */
public final class FontLoader {

    private static final Typeface[] sTypefaces = new Typeface[3];

    private FontLoader() {
    }

    public static synchronized Typeface getTypeface(Context context, int index) {
        if (index < 0 || index >= sTypefaces.length) {
            return Typeface.DEFAULT;
        }
        if (sTypefaces[index] == null) {
            switch (index) {
                case 0:
                    sTypefaces[index] = Typeface.create("sans-serif-light", Typeface.NORMAL);
                    break;
                case 1:
                    sTypefaces[index] = Typeface.DEFAULT_BOLD;
                    break;
                default:
                    sTypefaces[index] = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                    break;
            }
        }
        return sTypefaces[index];
    }

    /**
     * The TextView under the parent (a Toolbar, say) that shows the given text, or null when none
     * does or the text is null.
     */
    public static TextView getTextViewBasedOnText(CharSequence text, View parent) {
        if (text == null || parent == null) {
            return null;
        }
        if (parent instanceof TextView) {
            return text.toString().equals(String.valueOf(((TextView) parent).getText())) ? (TextView) parent : null;
        }
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = getTextViewBasedOnText(text, group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
