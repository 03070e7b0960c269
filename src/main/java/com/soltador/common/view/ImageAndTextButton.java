/*
 * Material-style rectangular button whose content is a horizontal row holding an optional icon and
 * a bold, centred, two-line label, placed in the middle of the button. The setAttributes override
 * builds that row and then fills it from the res-auto attributes text and iconImage in the layout
 * XML. The public setters write to the created views and do nothing while those views are still
 * null, so they take effect only after setAttributes has run.
 */
package com.soltador.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.utils.Utils;
import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.utilities.Log;

/**
 * Button like widget that shows Icon and Text to the end of it horizontally centered.
 */
public class ImageAndTextButton extends ButtonRectangle {
    private static final String TAG = ImageAndTextButton.class.getSimpleName();

    /**
     * Namespace for the custom attributes; text and iconImage are read from it, not from the
     * android namespace.
     */
    private static final String CUSTOM_XML = "http://schemas.android.com/apk/res-auto";
    private static final String TEXT_ATTRIBUTE = "text";
    private static final String ICON_ATTRIBUTE = "iconImage";

    private static final int ICON_MARGIN_END = 4;
    private static final int ICON_ID = 1;
    private static final int OUTER_MARGIN_LEFT = 4;
    private static final int OUTER_MARGIN_RIGHT = 4;

    private ImageView iconView;
    private TextView textView;

    private int mTextResource = -1;
    private int mIconResource = -1;

    public ImageAndTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setAttributes(AttributeSet attrs) {
        // createViews must run before the two attribute readers, because both write into textView
        // and iconView, which stay null until createViews assigns them.
        super.setAttributes(attrs);
        createViews();
        setTextAttributes(attrs);
        setIconAttributes(attrs);
    }

    private void createViews() {
        LinearLayout layout = new LinearLayout(getContext());
        int orientation = LinearLayout.HORIZONTAL;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins of 4 dp on the left and right, converted with Utils.dpToPx, keep the row off the
        // button edges, and CENTER_IN_PARENT centres the row in the button.
        layoutParams.setMargins(Utils.dpToPx(OUTER_MARGIN_LEFT, getResources()),
                0,
                Utils.dpToPx(OUTER_MARGIN_RIGHT, getResources()),
                0);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        layout.setOrientation(orientation);
        layout.setLayoutParams(layoutParams);
        addView(layout);

        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // Leaves a 4 dp gap between icon and label; setMarginEnd follows layout direction, so in
        // right-to-left layouts the gap falls on the left.
        iconLayoutParams.setMarginEnd(Utils.dpToPx(ICON_MARGIN_END, getResources()));

        iconView = new ImageView(getContext());
        iconView.setId(ICON_ID);
        iconView.setLayoutParams(iconLayoutParams);
        layout.addView(iconView);

        textView = new TextView(getContext());
        textView.setTypeface(null, Typeface.BOLD);
        textView.setGravity(Gravity.CENTER);
        // Fixed at two lines, so the label keeps the same height whether or not its text wraps.
        textView.setLines(2);

        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        textView.setLayoutParams(textLayoutParams);
        layout.addView(textView);
    }

    private void setTextAttributes(AttributeSet attrs) {
        // A resource reference is resolved through getResources; otherwise the literal attribute
        // string is used, and if the attribute is absent the label keeps its current text.
        mTextResource = attrs.getAttributeResourceValue(CUSTOM_XML, TEXT_ATTRIBUTE, -1);

        String textValue;
        if (mTextResource != -1) {
            textValue = getResources().getString(mTextResource);
        } else {
            textValue = attrs.getAttributeValue(CUSTOM_XML, TEXT_ATTRIBUTE);
        }

        if (textValue != null) {
            textView.setText(textValue);
        }
    }

    private void setIconAttributes(AttributeSet attrs) {

        // With no iconImage resource the icon is GONE, so the label sits alone in the centred row.
        mIconResource = attrs.getAttributeResourceValue(CUSTOM_XML, ICON_ATTRIBUTE, -1);
        Log.d(TAG, "iconResource: " + mIconResource);
        if (mIconResource != -1) {
            iconView.setVisibility(VISIBLE);
            iconView.setImageResource(mIconResource);
        } else {
            iconView.setVisibility(GONE);
        }
    }

    public void onCreateView() {

    }

    @Override
    public void setTextColor(int color) {
        if (textView == null) return;
        textView.setTextColor(color);
    }

    @Override
    public void setText(String text) {
        if (textView == null) return;
        textView.setText(text);
    }

    /**
     * The value -1 hides the icon, matching the default used when no iconImage attribute is given;
     * any other id is shown.
     */
    public void setIcon(int iconResource) {
        mIconResource = iconResource;
        if (iconView == null) return;
        if (-1 == iconResource) {
            iconView.setVisibility(GONE);
        } else {
            iconView.setVisibility(VISIBLE);
            iconView.setImageResource(mIconResource);
        }
    }

    public void setTypeface(Typeface typeface) {
        if (typeface == null) return;
        if (textView == null) return;
        textView.setTypeface(typeface);
    }

    public void setTextSize(float textSize) {
        if (textView == null) return;
        textView.setTextSize(textSize);
    }
}
