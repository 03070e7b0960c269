/*
 * Compound view that inflates grid_help_view into itself and passes images to its button and
 * overlay image views and text to a description view. setHeader and setTitle each store a string
 * looked up from a resource id and then rebuild the description from both stored strings. The two
 * calls may therefore come in either order, and each one shows the current combination.
 */
package com.soltador.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.soltador.common.R;

public class GridHelpView extends LinearLayout {

    private ImageView mOverlayView;
    private ImageView mButtonView;
    private SKFTextView mDescriptionView;

    /**
     * Null when no header or title is set; setHeader and setTitle store null for resource id 0.
     */
    private String mHeader;
    private String mTitle;

    public GridHelpView(Context context) {
        super(context, null);
        init(context);
    }

    public GridHelpView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    public GridHelpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.grid_help_view, this,
                true);
        mOverlayView = (ImageView) findViewById(R.id.overlay);
        mButtonView = (ImageView) findViewById(R.id.button);
        mDescriptionView = (SKFTextView) findViewById(R.id.description);
    }

    /**
     * Joins the two strings. With header "Tips" and title "Tap here" the text becomes two lines;
     * when only one is set it is shown alone, and when neither is set the view gets null text.
     */
    private void updateDescription() {
        String text;
        if (mHeader == null) {
            text = mTitle;
        } else if (mTitle == null) {
            text = mHeader;
        } else if (mHeader != null && mTitle != null) {
            text = mHeader + '\n' + mTitle;
        } else {
            text = "";
        }
        mDescriptionView.setText(text);
    }

    public void setImageResource(int imageResId) {
        mButtonView.setImageResource(imageResId);
    }

    /**
     * Returns the button image view field itself, typed as View.
     */
    public View getImageView() {
        return mButtonView;
    }

    public void setOverlayImageResource(int overlayImageResId) {
        mOverlayView.setImageResource(overlayImageResId);
    }

    public void setHeader(int headerResId) {
        if (headerResId == 0) {
            mHeader = null;
        } else {
            mHeader = getContext().getResources().getString(headerResId);
        }
        updateDescription();
    }

    public void setTitle(int titleResId) {
        if (titleResId == 0) {
            mTitle = null;
        } else {
            mTitle =  getContext().getResources().getString(titleResId);
        }
        updateDescription();
    }
}
