/*
 * Stand-in for com.gc.materialdesign.views.ButtonFlat of the "MaterialDesign" widget library
 * (com.github.navasmdc:MaterialDesign), which no registry here serves: a borderless text button
 * (see Button). Only what the app calls.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

public class ButtonFlat extends Button {

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
