/*
 * Deprecated compound view that inflates grid_news_view into itself. It applies the FontLoader
 * typeface at index 0 to its banner text and its description text, and lets callers show or hide a
 * three-part new banner as one unit.
 */
package com.soltador.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.utilities.FontLoader;

@Deprecated
public class GridNewsView extends RelativeLayout {

    private ImageView mNewBanner;
    private ImageView mNewBannerOverlay;
    private TextView mNewBannerText;

    public GridNewsView(Context context) {
        super(context, null);
        init(context);
    }

    public GridNewsView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    public GridNewsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor calls init, so the banner fields are assigned before showNewsIcon can be
     * called.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.grid_news_view, this,
                true);

        mNewBanner = (ImageView) findViewById(R.id.new_banner);
        mNewBannerOverlay = (ImageView) findViewById(R.id.new_banner_overlay);
        mNewBannerText = (TextView) findViewById(R.id.new_banner_text);
        mNewBannerText.setTypeface(FontLoader.getTypeface(context, 0));

        TextView description = (TextView) findViewById(R.id.text);
        description.setTypeface(FontLoader.getTypeface(context, 0));
    }

    /**
     * True makes the banner image, its overlay and its text visible together; false sets all three
     * to GONE, so they take no layout space instead of merely being invisible.
     */
    public void showNewsIcon(boolean state) {
        if (state) {
            mNewBanner.setVisibility(View.VISIBLE);
            mNewBannerOverlay.setVisibility(View.VISIBLE);
            mNewBannerText.setVisibility(View.VISIBLE);
        } else {
            mNewBanner.setVisibility(View.GONE);
            mNewBannerOverlay.setVisibility(View.GONE);
            mNewBannerText.setVisibility(View.GONE);
        }
    }
}
