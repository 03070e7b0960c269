package com.soltador.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A GridView that is as tall as all its rows, so that it can sit inside a ScrollView and scroll
 * with the rest of the screen instead of on its own.
 */
public class ExpandingGridView extends GridView {

    public ExpandingGridView(Context context) {
        super(context);
    }

    public ExpandingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandingGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest height a measure spec can carry: the grid measures all its rows.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
        if (getLayoutParams() != null) {
            getLayoutParams().height = getMeasuredHeight();
        }
    }
}
