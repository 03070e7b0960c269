package com.soltador.common.fragment;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.soltador.common.helper.FontHelper;

/**
 * Base fragment (the cards and the status rows) that sets the app's typefaces on its views.
 */
public abstract class FontHandlingFragment extends Fragment {

    /** Sets the style's typeface on the view (see FontHelper.setFont) and returns the view. */
    protected View setFont(View view, FontHelper.FontStyle style) {
        return FontHelper.setFont(view != null ? view.getContext() : getActivity(), view, style);
    }

    protected View setFont(Context context, View view, FontHelper.FontStyle style) {
        return FontHelper.setFont(context, view, style);
    }
}
