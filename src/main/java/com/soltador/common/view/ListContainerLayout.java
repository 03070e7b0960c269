/*
 * FrameLayout subclass that adds no behaviour of its own. Its three constructors pass their
 * arguments straight to FrameLayout, so it can be created from code or inflated from XML.
 */
package com.soltador.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ListContainerLayout extends FrameLayout {

    private static int INFINITY = -9999;

    public ListContainerLayout(Context context) {
        super(context);
    }

    public ListContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
