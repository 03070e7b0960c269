/*
 * Provides an abstract dialog fragment whose subclass supplies a layout id through getLayout().
 * onCreateView inflates that layout and, if it contains a fragment_toolbar view, keeps references
 * to the toolbar's Up, title, subtitle, Next, progress and refresh views. The public setters
 * change those views afterwards. Each setter except changeUpState returns early when no toolbar
 * was found, so a layout without a toolbar ignores them. Each int-resource overload resolves its
 * string and calls the String version, where null text hides the matching view.
 */
package com.soltador.common.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.soltador.common.R;
import com.soltador.common.helper.FontHelper;

/**
 * Base dialog fragment with a toolbar. Subclasses provide their layout through
 * {@link ToolbarDialogFragment#getLayout()}.
 */

public abstract class ToolbarDialogFragment extends FontHandlingDialogFragment {

    private static final String TAG = ToolbarDialogFragment.class.getSimpleName();

    private FrameLayout mFrame;
    private TextView mUp;
    private TextView mTitle;
    private TextView mSubTitle;
    private TextView mNext;
    private ProgressBar mProgress;
    private FrameLayout mRefresh;
    private AppCompatImageView mImageView;

    /**
     * Stored as the tag of the Up view, so changeUpState can tell whether a change is needed.
     */
    protected enum State {
        DISABLED, ENABLED
    }

    /**
     * Inflates a layout and stores it's views
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The parent's onCreateView runs for its side effects. Its returned view is discarded, and
        // only the layout inflated below is used.
        super.onCreateView(inflater, container, savedInstanceState);

        // Set before inflating, so vector drawables referenced from resources can load through
        // AppCompat on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // -1 is the value that marks "no layout defined"; any other value is passed straight to
        // the inflater.
        if (-1 == getLayout())
            throw new NullPointerException("Need to define a layout first in onCreateView() for all " +
                    "fragments extending ToolbarDialogFragment");

        View view = inflater.inflate(getLayout(), container, false);

        // All toolbar fields stay null unless the layout has this view. mFrame is the field the
        // setters check before they touch any other toolbar field.
        if (null != view.findViewById(R.id.fragment_toolbar)) {

            mFrame = (FrameLayout) view.findViewById(R.id.fragment_toolbar);

            mUp = (TextView) setFont(getActivity(), view.findViewById(R.id.fragment_up),
                    FontHelper.FontStyle.LIGHT);

            // Relative compound drawables exist only from API 17, so on older versions the Up view
            // gets no arrow icon.
            Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_arrow_back_white);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                mUp.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);

            mTitle = (TextView) setFont(getActivity(), view.findViewById(R.id.fragment_title),
                    FontHelper.FontStyle.MEDIUM);

            mSubTitle = (TextView) setFont(getActivity(), view.findViewById(R.id.fragment_sub_title),
                    FontHelper.FontStyle.MEDIUM);

            mNext = (TextView) setFont(getActivity(), view.findViewById(R.id.fragment_next),
                    FontHelper.FontStyle.LIGHT);

            mProgress = (ProgressBar) view.findViewById(R.id.fragment_progress);

            mRefresh = (FrameLayout) view.findViewById(R.id.fragment_refresh);

            mImageView = (AppCompatImageView) view.findViewById(R.id.fragment_refresh_icon);
            mImageView.setImageResource(R.drawable.ic_refresh_white);
            // SRC_IN with opaque white makes every visible pixel of the icon solid white while
            // keeping its shape.
            mImageView.setColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_IN);
        }

        return view;
    }

    /**
     * Layout resource of the fragment, -1 if none is defined
     */
    protected abstract int getLayout();

    // region Toolbar Related UI Manipulation methods
    public void setUp(int resId) {
        // Each resId overload resolves its string with getString, so it needs the fragment
        // attached, and then calls the String variant.
        setUp(getString(resId));
    }

    /**
     * Sets up Navigation button which takes the user to the previous page
     */
    public void setUp(String text) {
        setUp(text, null);
    }

    public void setUp(int resId,
                      View.OnClickListener onClickListener) {
        setUp(getString(resId), onClickListener);
    }

    public void setUp(String text,
                      View.OnClickListener onClickListener) {
        // This runs when no toolbar was inflated, or before onCreateView. Null text hides the Up
        // view; otherwise the view is shown, and its tag is reset to ENABLED whatever state it had
        // before.
        if (null == mFrame) return;

        if (null == text)
            mUp.setVisibility(View.GONE);
        else {
            mUp.setText(text);
            mUp.setTag(State.ENABLED);
            mUp.setOnClickListener(onClickListener);
            mUp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes the enabled / disabled state of Up Navigation
     */
    public void changeUpState(State newState) {

        // Reads the tag set by setUp, so setUp must first have run with non-null text. Index 0 is
        // the start drawable set in onCreateView. The tag is updated only after the colour and
        // clickability change, so repeating the same state does nothing.
        if (!((State) mUp.getTag()).equals(newState)) {
            if (newState == State.DISABLED) {
                mUp.setTextColor(getResources().getColor(R.color.light_grey));
                mUp.getCompoundDrawablesRelative()[0].setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.light_grey),
                        PorterDuff.Mode.SRC_IN));
                mUp.setClickable(false);
                mUp.setFocusable(false);
            } else if (newState == State.ENABLED) {
                mUp.setTextColor(getResources().getColor(R.color.white));
                mUp.getCompoundDrawablesRelative()[0].setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.white),
                        PorterDuff.Mode.SRC_IN));
                mUp.setClickable(true);
                mUp.setFocusable(true);
            }
            mUp.setTag(newState);
        }

    }

    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    /**
     * Sets the toolbar title
     */
    public void setTitle(String text) {
        if (null == mFrame) return;

        if (null == text)
            mTitle.setVisibility(View.GONE);
        else {
            mTitle.setText(text);
            mTitle.setVisibility(View.VISIBLE);
        }
    }

    public void setSubTitle(int resId) {
        setSubTitle(getString(resId));
    }

    /**
     * Sets the toolbar sub title
     */
    public void setSubTitle(String text) {

        if (null == mFrame) return;

        if (null == text)
            mSubTitle.setVisibility(View.GONE);
        else {
            mSubTitle.setText(text);
            mSubTitle.setVisibility(View.VISIBLE);
        }
    }

    public void setNext(int resId) {
        setNext(getString(resId));
    }

    /**
     * Sets a textual button to perform an action on click
     */
    public void setNext(String text) {
        setNext(text, null);
    }

    public void setNext(int resId,
                        View.OnClickListener onClickListener) {
        setNext(getString(resId), onClickListener);
    }

    public void setNext(String text,
                        View.OnClickListener onClickListener) {
        // Passes four nulls, so the Next view shows text with no drawables.
        setNext(text, onClickListener, null, null, null, null);
    }

    public void setNext(int resId,
                        View.OnClickListener onClickListener,
                        Drawable... drawables) {
        setNext(getString(resId), onClickListener, drawables);
    }

    public void setNext(String text,
                        View.OnClickListener onClickListener,
                        Drawable... drawables) {

        if (null == mFrame) return;


        if (null == text)
            mNext.setVisibility(View.GONE);
        else {
            mNext.setText(text);

            // Drawables fill the start, top, end and bottom slots in that order. Slots not given
            // stay null, and a fifth drawable would overflow the four-element array.
            Drawable[] finalDrawables = new Drawable[4];

            for (int i = 0; i < drawables.length; i++) {
                finalDrawables[i] = drawables[i];
                // Bounds are set by hand because setCompoundDrawablesRelative, unlike the
                // WithIntrinsicBounds variant, draws with each drawable's current bounds.
                if (null != finalDrawables[i])
                    finalDrawables[i].setBounds(0, 0, finalDrawables[i].getIntrinsicWidth(), finalDrawables[i].getIntrinsicHeight());
            }

            mNext.setCompoundDrawablesRelative(
                    finalDrawables[0],
                    finalDrawables[1],
                    finalDrawables[2],
                    finalDrawables[3]);

            mNext.setOnClickListener(onClickListener);
            mNext.setVisibility(View.VISIBLE);
        }
    }

    public void setProgress(int percentage) {

        if (null == mFrame) return;

        // Negative hides the bar. For example, 40 shows 40 as determinate progress, 150 switches
        // to indeterminate, and -1 hides the bar.
        if (percentage < 0) {
            mProgress.setVisibility(View.GONE);
        } else if (percentage >= 0 && percentage <= 100) { // 0 to 100 percentage
            mProgress.setIndeterminate(false);
            mProgress.setProgress(percentage);
            mProgress.setVisibility(View.VISIBLE);
        } else if (percentage > 100) { // >100 will be treated as indeterminate mode
            mProgress.setIndeterminate(true);
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    public void setRefreshButton(View.OnClickListener onClickListener) {

        if (null == mFrame) return;

        // A null listener hides the refresh button; any other listener shows it and handles its
        // clicks.
        if (null != onClickListener) {
            mRefresh.setOnClickListener(onClickListener);
            mRefresh.setVisibility(View.VISIBLE);
        } else
            mRefresh.setVisibility(View.GONE);
    }

    // endregion
}
