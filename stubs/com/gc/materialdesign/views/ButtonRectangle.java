/*
 * Stand-in for com.gc.materialdesign.views.ButtonRectangle of the "MaterialDesign" widget library
 * (com.github.navasmdc:MaterialDesign), which no registry here serves: a filled rectangular button
 * (see Button). Only what the app calls.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class ButtonRectangle extends Button {

    public ButtonRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Blue with white text unless the layout gives its own.
        if (getBackground() == null) {
            setBackgroundColor(Color.parseColor("#1E88E5"));
        }
        if (attrs == null || attrs.getAttributeValue(ANDROIDXML, "textColor") == null) {
            textButton.setTextColor(Color.WHITE);
        }
    }
}
