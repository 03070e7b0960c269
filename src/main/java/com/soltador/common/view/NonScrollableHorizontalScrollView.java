package com.soltador.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that the user can't scroll: it takes no touch for itself, so its
 * children get them all. The code scrolls it with scrollTo/smoothScrollTo.
 */
public class NonScrollableHorizontalScrollView extends HorizontalScrollView {

    public NonScrollableHorizontalScrollView(Context context) {
        super(context);
    }

    public NonScrollableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
