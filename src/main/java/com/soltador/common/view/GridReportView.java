/*
 * Deprecated compound view that shows one CommonReport as a grid cell, with a name, a
 * date-and-time stamp and a new banner. init inflates grid_report_view and looks up the child
 * views once. setReport then copies the report's fields into those views, and it can be called
 * again to rebind the cell to another report.
 */
package com.soltador.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.objects.CommonReport;
import com.soltador.utilities.FontLoader;

import java.text.DateFormat;

@Deprecated
public class GridReportView extends RelativeLayout {

    /**
     * Text shown when a report has no name, read from R.string.ReportKey in init.
     */
    private String mDefaultName;
    private ImageView mThumbnail;
    private TextView mName;
    private TextView mDateTime;
    private ImageView mNewBanner;
    private ImageView mNewBannerOverlay;
    private TextView mNewBannerText;

    private CommonReport mReport;

    /**
     * One formatter per view, in the default locale, with the date at MEDIUM length and the time
     * at SHORT length.
     */
    private DateFormat mDateFormat = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.SHORT);

    public GridReportView(Context context) {
        super(context, null);
        init(context);
    }

    public GridReportView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    public GridReportView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.grid_report_view, this,
                true);
        mDefaultName = context.getResources().getString(R.string.ReportKey);
        mThumbnail = (ImageView) findViewById(R.id.thumbnail);
        mName = (TextView) findViewById(R.id.name);
        mName.setTypeface(FontLoader.getTypeface(context, 0));
        mDateTime = (TextView) findViewById(R.id.date_and_time);
        mDateTime.setTypeface(FontLoader.getTypeface(context, 1));

        mNewBanner = (ImageView) findViewById(R.id.new_banner);
        mNewBannerOverlay = (ImageView) findViewById(R.id.new_banner_overlay);
        mNewBannerText = (TextView) findViewById(R.id.new_banner_text);
        mNewBannerText.setTypeface(FontLoader.getTypeface(context, 0));
    }

    /**
     * Expects a non-null report, because its getters are called straight away; an empty or null
     * name falls back to mDefaultName through TextUtils.isEmpty.
     */
    public void setReport(CommonReport report) {
        mReport = report;

        mName.setText(report.getName());

        if (TextUtils.isEmpty(report.getName())) {
            mName.setText(mDefaultName);
        } else {
            mName.setText(report.getName());
        }

        mDateTime.setText(mDateFormat.format(report.getDate()));

        // The banner image, overlay and text are shown only for unread reports; otherwise all
        // three are set to GONE.
        if (report.isUnread()) {
            mNewBanner.setVisibility(View.VISIBLE);
            mNewBannerOverlay.setVisibility(View.VISIBLE);
            mNewBannerText.setVisibility(View.VISIBLE);
        } else {
            mNewBanner.setVisibility(View.GONE);
            mNewBannerOverlay.setVisibility(View.GONE);
            mNewBannerText.setVisibility(View.GONE);
        }
        ((RelativeLayout)mThumbnail.getParent()).setId((int)mReport.getId());
    }
}
