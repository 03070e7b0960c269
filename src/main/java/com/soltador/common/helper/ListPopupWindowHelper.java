/*
 * Measures how wide a list popup must be to fit its widest item. Each adapter item view is built
 * and measured with unspecified width and height, and the largest measured width is returned.
 */
package com.soltador.common.helper;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

public class ListPopupWindowHelper {
    public static int measureContentWidth(Context mContext, ArrayAdapter listAdapter) {
        int maxWidth = 0;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int itemType = 0;
        FrameLayout mMeasureParent = null;
        View itemView = null;
        final int itemCount = listAdapter.getCount();
        // An empty adapter skips the loop and the method returns 0.
        for (int i = 0; i < itemCount; i++) {
            final int positionType = listAdapter.getItemViewType(i);
            // A view is reused only between consecutive items of the same view type; a type change
            // drops it so the adapter builds a matching one.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            // The parent is created lazily, once, and only serves as the ViewGroup argument so the
            // adapter can inflate item views with layout params.
            if (mMeasureParent == null) {
                mMeasureParent = new FrameLayout(mContext);
            }

            itemView = listAdapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }

}
