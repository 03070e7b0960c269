/*
 * Stand-in for com.gc.materialdesign.views.CheckBox of the "MaterialDesign" widget library
 * (com.github.navasmdc:MaterialDesign), which no registry here serves: a platform CheckBox that
 * reports its changes to an OnCheckListener. Only what the app calls.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class CheckBox extends android.widget.CheckBox {

    public interface OnCheckListener {
        void onCheck(boolean check);
    }

    private OnCheckListener onCheckListener;

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (onCheckListener != null) {
                    onCheckListener.onCheck(isChecked);
                }
            }
        });
    }

    public boolean isCheck() {
        return isChecked();
    }

    public void setOncheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }
}
