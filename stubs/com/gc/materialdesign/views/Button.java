/*
 * Stand-in for com.gc.materialdesign.views.Button of the "MaterialDesign" widget library
 * (com.github.navasmdc:MaterialDesign), which no registry here serves: the common base of
 * ButtonRectangle and ButtonFlat, a RelativeLayout holding one centred TextView. It reads
 * android:text and android:textColor from the layout (the background is the view's own); the ripple is not drawn
 * (setRippleSpeed only keeps the value). Only what the app calls.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class Button extends RelativeLayout {

    static final String ANDROIDXML = "http://schemas.android.com/apk/res/android";

    protected TextView textButton;
    protected float rippleSpeed = 10f;

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        setAttributes(attrs);
    }

    /** Builds the label from the layout's attributes; subclasses add their own views here. */
    protected void setAttributes(AttributeSet attrs) {
        textButton = new TextView(getContext());
        textButton.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        textButton.setPadding(2 * padding, padding, 2 * padding, padding);
        textButton.setDuplicateParentStateEnabled(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        textButton.setLayoutParams(params);
        addView(textButton);
        if (attrs == null) {
            return;
        }
        int textRes = attrs.getAttributeResourceValue(ANDROIDXML, "text", -1);
        String text = textRes != -1 ? getResources().getString(textRes) : attrs.getAttributeValue(ANDROIDXML, "text");
        if (text != null) {
            textButton.setText(text);
        }
        int colorRes = attrs.getAttributeResourceValue(ANDROIDXML, "textColor", -1);
        if (colorRes != -1) {
            ColorStateList colors = getResources().getColorStateList(colorRes, getContext().getTheme());
            textButton.setTextColor(colors);
        } else {
            String color = attrs.getAttributeValue(ANDROIDXML, "textColor");
            if (color != null && color.startsWith("#")) {
                textButton.setTextColor(android.graphics.Color.parseColor(color));
            }
        }
    }

    public TextView getTextView() {
        return textButton;
    }

    public void setText(String text) {
        textButton.setText(text);
    }

    public void setTextColor(int color) {
        textButton.setTextColor(color);
    }

    public void setRippleSpeed(float rippleSpeed) {
        this.rippleSpeed = rippleSpeed;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}
