/*
 * Table cell that shows a value at its left edge and a pass or fail mark at its right edge. init
 * builds both text views in code and takes the initial value from android:text; when XML
 * attributes are present it also applies one shared text size and colour to both views. setValue
 * replaces the value, and its two-argument form also sets the mark and its colour from a tolerance
 * flag.
 */
package com.soltador.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltador.common.R;

public class ResultTableItemView extends RelativeLayout {

    private static final String TAG = ResultTableItemView.class.getSimpleName();
    /**
     * Marks shown in mInsideTolerance: OK in green_mid when the value is inside tolerance, FAIL in
     * red otherwise.
     */
    private static final String OK = "\u2713";
    private static final String FAIL = "\u2717";
    private static final float MARGIN_RIGHT_DP = 5.0f;

    private TextView mValue;
    private TextView mInsideTolerance;

    public ResultTableItemView(Context context) {
        super(context);
        init(context, null);
    }

    public ResultTableItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public ResultTableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        int textAttr = android.R.attr.text;
        // Reads only android:text here; the array is recycled at once because the value has
        // already been copied out.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {textAttr});
        CharSequence value = a.getText(0);
        a.recycle();
        LayoutParams valLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        valLp.addRule(ALIGN_PARENT_LEFT);
        mValue = new TextView(context);
        mValue.setText(value);
        addView(mValue, valLp);
        LayoutParams checkLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        checkLp.addRule(ALIGN_PARENT_RIGHT);
        // Converts the 5 dp right margin to pixels using screen density, so it becomes 10 px at
        // density 2.0.
        checkLp.rightMargin = (int)(MARGIN_RIGHT_DP * getResources().getDisplayMetrics().density);
        mInsideTolerance= new TextView(context);
        addView(mInsideTolerance, checkLp);

        if (attrs != null) {
            TypedArray arr  = context.obtainStyledAttributes(attrs, R.styleable.ResultTableItemView,0,0);
            float textSize = 14f;
            ColorStateList color = null;
            try {
                // android:textSize is read as a raw string, and only values ending in sp are
                // parsed: "18sp" becomes 18f, while dp or px values leave the 14 sp default.
                String szTextSize = arr.getString(R.styleable.ResultTableItemView_android_textSize);
                if (!TextUtils.isEmpty(szTextSize) &&
                        szTextSize.endsWith("sp")) {
                    textSize = Float.parseFloat(szTextSize.substring(0,szTextSize.length()-2));
                }
                color = arr.getColorStateList(R.styleable.ResultTableItemView_android_textColor);
            } finally {
                arr.recycle();
            }

            // Both views get the same size, and they get the colour only when one was given.
            mValue.setTextSize(textSize);
            mInsideTolerance.setTextSize(textSize);
            if (color != null) {
                mValue.setTextColor(color);
                mInsideTolerance.setTextColor(color);
            }
        }
    }

    public void setValue(String value, boolean isInsideTolerance) {
        mValue.setText(value);
        if (isInsideTolerance) {
            mInsideTolerance.setTextColor(getResources().getColor(R.color.green_mid));
            mInsideTolerance.setText(OK);
        } else {
            mInsideTolerance.setTextColor(getResources().getColor(R.color.red));
            mInsideTolerance.setText(FAIL);
        }
    }

    public void setValue(String value) {
        mValue.setText(value);
    }

    public void setTypeface(Typeface typeface) { mValue.setTypeface(typeface); }
}
