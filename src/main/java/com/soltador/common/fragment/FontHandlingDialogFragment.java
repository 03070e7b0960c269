package com.soltador.common.fragment;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.soltador.common.helper.FontHelper;

/**
 * Base dialog fragment that sets the app's typefaces on its views.
 */
public abstract class FontHandlingDialogFragment extends DialogFragment {

    /** Sets the style's typeface on the view (see FontHelper.setFont) and returns the view. */
    protected View setFont(View view, FontHelper.FontStyle style) {
        return FontHelper.setFont(view != null ? view.getContext() : getActivity(), view, style);
    }

    protected View setFont(Context context, View view, FontHelper.FontStyle style) {
        return FontHelper.setFont(context, view, style);
    }
}
