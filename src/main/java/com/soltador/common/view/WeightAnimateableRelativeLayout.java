/*
 * RelativeLayout whose LinearLayout weight can be read and written as a float property, so it can
 * be animated while the view sits in a LinearLayout.
 */
package com.soltador.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class WeightAnimateableRelativeLayout extends RelativeLayout {

    public WeightAnimateableRelativeLayout(Context context) {
        super(context);
    }

    public WeightAnimateableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeightAnimateableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setWeight(float weight) {

        // Does nothing unless the layout params are LinearLayout params; calling setLayoutParams
        // with them makes the parent lay out again with the new weight.
        if(getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();

            params.weight = weight;
            setLayoutParams(params);
        }
    }

    public float getWeight() {
        // Reports 1 when the params are not LinearLayout params.
        if(!(getLayoutParams() instanceof LinearLayout.LayoutParams)) {
            return 1;
        }
        return ((LinearLayout.LayoutParams)getLayoutParams()).weight;
    }
 }
