/*
 * Turns a report cursor into grid cells of three kinds, chosen from each row's _ID: report tiles
 * for positive ids, a hidden blank cell for -1000, and action tiles for every other id. newView
 * and bindView both branch through resolveViewType, and getViewTypeCount lets the grid recycle
 * each kind separately. Holders stored as view tags keep the child views and the last bound
 * values, so rebinding skips work when nothing changed. Report thumbnails come from the
 * application's bitmap cache or are decoded by a background task. setItemHeight and
 * setSelectedReports change shared state and then ask the grid to rebind.
 */
package com.soltador.common.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cursoradapter.widget.CursorAdapter;

import com.soltador.common.R;
import com.soltador.common.activity.AbstractGridActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class ReportGridViewAdapter extends CursorAdapter {

    private static final String TAG = ReportGridViewAdapter.class.getSimpleName();

    /**
     * These values are the view type ids given to the grid. They must stay in the range 0 to
     * TYPE_COUNT - 1, because recycling keeps one scrap list per type.
     */
    private static final int TYPE_BLANK = 0;
    private static final int TYPE_REPORT = 1;
    private static final int TYPE_ACTION = 2;
    private static final int TYPE_COUNT = 3;

    /**
     * File name passed to ImageHelper.generateFullPath to find the preview image shown on the -1
     * tile.
     */
    public static final String MEASUREMENT_MINIATURE = "measurement_miniature";

    /**
     * When the app's package name matches this value, ignoring case, the -2 tile uses a different
     * title string.
     */
    private static final String valuesPackageName = "com.soltador.values";
    private Context mContext;
    /**
     * Last height given to setItemHeight. It starts at 0, so the first call with a nonzero height
     * rebuilds the action layout params.
     */
    private int mItemHeight;
    private DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    /**
     * Template copied for every blank and action cell. It fills the parent in both directions
     * until setItemHeight gives it a fixed height.
     */
    private AbsListView.LayoutParams mActionLayoutParams;
    /**
     * Ids of the reports drawn with a yellow frame; null means none. The list is kept as passed
     * in, so later changes to it only show after the next rebind.
     */
    private List<Long> mSelectedReportIds;


    public ReportGridViewAdapter(Context context, Cursor c) {
        super(context, c);
        initView(context);
    }

    public ReportGridViewAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        initView(context);
    }

    public ReportGridViewAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        initView(context);
    }

    @Override
    public int getItemViewType(int position) {
        // getItem moves the adapter's cursor to this position and returns it, so resolveViewType
        // reads that row's _ID.
        Cursor item = (Cursor) getItem(position);
        return resolveViewType(item);
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Both this switch and the one in newView use resolveViewType, so a row is always bound by
        // the method that expects the holder type its view was built with.
        switch (resolveViewType(cursor)) {
            case TYPE_REPORT:
                bindReportView(view, context, cursor);
                break;

            case TYPE_ACTION:
                bindActionView(view, context, cursor);
                break;

            case TYPE_BLANK:
            default:
                bindBlankView(view);
                break;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        switch (resolveViewType(cursor)) {
            case TYPE_REPORT:
                return newReportView(parent);

            case TYPE_ACTION:
                return newActionView(parent);

            case TYPE_BLANK:
            default:
                return newBlankView(parent);
        }
    }

    /**
     * Every constructor calls this. The stored context is later cast to AbstractGridActivity for
     * thumbnail caching, so the adapter must be built with such an activity.
     */
    private void initView(Context context) {

        Log.v(TAG, "initView()");
        mContext = context;
        mActionLayoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * The _ID column must be present. Example: _ID 57 gives TYPE_REPORT, -1000 gives TYPE_BLANK,
     * and -3 or 0 give TYPE_ACTION. The positive test runs first, so only ids of 0 or below reach
     * the other checks.
     */
    private int resolveViewType(final Cursor cursor) {

        int viewType = TYPE_BLANK;
        long itemId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

        if (itemId > 0) {
            viewType = TYPE_REPORT;
        } else if (itemId == -1000) {
            viewType = TYPE_BLANK;
        } else {
            viewType = TYPE_ACTION;
        }

        return viewType;
    }


    /**
     * Handling 3 different viewtype, blank view, action view and report view
     */
    private View newBlankView(ViewGroup parent) {

        Log.v(TAG, "newBlankView()");
        // The blank cell inflates the same layout as action tiles. BlankViewHolder hides it, and
        // it still gets the shared cell params.
        View blankView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_action_view, parent, false);

        BlankViewHolder blankViewHolder = new BlankViewHolder(blankView);
        blankView.setTag(blankViewHolder);
        blankView.setLayoutParams(new AbsListView.LayoutParams(mActionLayoutParams));

        return blankView;

    }


    private View newReportView(ViewGroup parent) {

        Log.v(TAG, "newReportView()");
        // Report cells keep the layout's own params. Only blank and action cells get the
        // fixed-height params.
        View reportView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_report_view, parent, false);
        ReportViewHolder reportViewHolder = new ReportViewHolder(reportView);
        reportView.setTag(reportViewHolder);

        return reportView;

    }

    private View newActionView(ViewGroup parent) {

        Log.v(TAG, "newActionView()");
        View actionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_action_view, parent, false);

        ActionViewHolder actionViewHolder = new ActionViewHolder(actionView);
        actionView.setTag(actionViewHolder);
        actionView.setLayoutParams(new AbsListView.LayoutParams(mActionLayoutParams));

        return actionView;

    }


    private void bindActionView(View view, Context context, Cursor cursor) {

        // Params are set again on every bind because a recycled view may carry params from before
        // the last setItemHeight call.
        final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(mActionLayoutParams);
        view.setLayoutParams(layoutParams);

        ActionViewHolder actionViewHolder = (ActionViewHolder) view.getTag();

        // Each negative id picks one tile: -1 current alignment, -2 new measurement, -3 settings,
        // -4 machine library, -5 help, -6 news. Any other action id leaves the recycled holder's
        // content as it was.
        long position = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        if (position == -1L) {
            // The preview is read from storage on this thread at every bind. When readBitmap gives
            // null, the button keeps whatever image the recycled view already had.
            Bitmap thumbnail = ImageHelper.readBitmap(ImageHelper.generateFullPath(context, MEASUREMENT_MINIATURE));

            if (thumbnail != null) {
                actionViewHolder.mButtonView.setImageBitmap(thumbnail);
            }

            // Resource 0 clears the icon, since this view may have been recycled from a tile that
            // showed a plus or gear.
            actionViewHolder.mIconView.setImageResource(0);
            actionViewHolder.mTitleView.setText(R.string.ViewCurrentAlignmentKey);

            // Each tile other than news hides the banner, because a recycled view may come from
            // the news tile that showed it.
            if (actionViewHolder.mNewBannerView.getVisibility() != View.GONE) {
                actionViewHolder.mNewBannerView.setVisibility(View.GONE);
            }

        } else if (position == -2L) {

            actionViewHolder.mButtonView.setImageResource(R.drawable.square);
            actionViewHolder.mIconView.setImageResource(R.drawable.ic_plus_white_48dp);

            if (context.getPackageName().equalsIgnoreCase(valuesPackageName)) {
                actionViewHolder.mTitleView.setText(R.string.NewMeasurementKey);
            } else {
                actionViewHolder.mTitleView.setText(R.string.MenuNewMeasurementKey);
            }

            if (actionViewHolder.mNewBannerView.getVisibility() != View.GONE) {
                actionViewHolder.mNewBannerView.setVisibility(View.GONE);
            }

        } else if (position == -3L) {

            actionViewHolder.mButtonView.setImageResource(R.drawable.square);
            actionViewHolder.mIconView.setImageResource(R.drawable.ic_gear_white_48dp);
            actionViewHolder.mTitleView.setText(R.string.SettingsKey);

            if (actionViewHolder.mNewBannerView.getVisibility() != View.GONE) {
                actionViewHolder.mNewBannerView.setVisibility(View.GONE);
            }

        } else if (position == -4L) {

            actionViewHolder.mButtonView.setImageResource(R.drawable.square);
            actionViewHolder.mIconView.setImageResource(R.drawable.ic_machine_library_white_48dp);
            actionViewHolder.mTitleView.setText(R.string.MachineLibraryKey);

            if (actionViewHolder.mNewBannerView.getVisibility() != View.GONE) {
                actionViewHolder.mNewBannerView.setVisibility(View.GONE);
            }

        } else if (position == -5L) {

            actionViewHolder.mButtonView.setImageResource(R.drawable.square);
            actionViewHolder.mIconView.setImageResource(R.drawable.ic_question_mark_white_48dp);
            actionViewHolder.mTitleView.setText(R.string.HelpKey);

            if (actionViewHolder.mNewBannerView.getVisibility() != View.GONE) {
                actionViewHolder.mNewBannerView.setVisibility(View.GONE);
            }

        } else if (position == -6L) {

            // The banner stays visible until the "NewsViewed" preference is true; a missing key
            // counts as not viewed.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            boolean isViewed = sharedPreferences.getBoolean("NewsViewed", false);

            actionViewHolder.mButtonView.setImageResource(R.drawable.square);
            actionViewHolder.mIconView.setImageResource(R.drawable.ic_announcement_white_48dp);
            actionViewHolder.mTitleView.setText(R.string.NewsKey);

            if (!isViewed && actionViewHolder.mNewBannerView.getVisibility() != View.VISIBLE) {
                actionViewHolder.mNewBannerView.setVisibility(View.VISIBLE);
            } else if (isViewed && actionViewHolder.mNewBannerView.getVisibility() != View.GONE) {
                actionViewHolder.mNewBannerView.setVisibility(View.GONE);
            }
        }

    }

    private void bindBlankView(View view) {

        Log.v(TAG, "bindBlankView()");
        // Blank cells have no content, so only the current size params are set again.
        final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(mActionLayoutParams);
        view.setLayoutParams(layoutParams);

    }


    private void bindReportView(View view, Context context, final Cursor cursor) {

        Log.v(TAG, "bindReportView()");
        final ReportViewHolder reportViewHolder = (ReportViewHolder) view.getTag();

        long tempId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        long tempCreatedAt = cursor.getLong(cursor.getColumnIndex("created_at"));
        long tempUpdatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));

        // A null selection list means nothing is selected.
        Boolean isSelected = mSelectedReportIds != null && mSelectedReportIds.contains(tempId);

        // The holder starts with id and times set to -1, and report ids are positive, so a fresh
        // holder always gets a full bind. After that, a rebind with the same id, both timestamps
        // and the same selection does nothing. A changed name or date is therefore only redrawn if
        // updated_at or created_at changes too.
        boolean idChanged = Long.compare(tempId, reportViewHolder.mId) != 0;
        boolean timeChanged = Long.compare(tempCreatedAt, reportViewHolder.mCreatedAt) != 0 ||
                Long.compare(tempUpdatedAt, reportViewHolder.mUpdatedAt) != 0;
        boolean stateChanged = reportViewHolder.mIsSelected != isSelected;

        if (idChanged || timeChanged || stateChanged) {
            reportViewHolder.mId = tempId;
            reportViewHolder.mCreatedAt = tempCreatedAt;
            reportViewHolder.mUpdatedAt = tempUpdatedAt;
            reportViewHolder.mIsSelected = isSelected;

            int nameColumnIndex = cursor.getColumnIndex("name");
            // A missing or NULL name column falls back to the ReportKey string.
            if (nameColumnIndex != -1 && !cursor.isNull(nameColumnIndex)) {
                String reportTitle = cursor.getString(nameColumnIndex);
                if (!TextUtils.equals(reportViewHolder.mName.toString().trim(), reportTitle)) {
                    reportViewHolder.mName.setText(reportTitle);
                }
            } else {
                String unnamedString = context.getString(R.string.ReportKey);
                if (!TextUtils.equals(reportViewHolder.mName.toString().trim(), unnamedString)) {
                    reportViewHolder.mName.setText(unnamedString);
                }
            }

            int dateColumnIndex = cursor.getColumnIndex("date");
            if (dateColumnIndex != -1) {

                long timeInMillis = cursor.getLong(dateColumnIndex);

                // The date view's tag holds the millis it last formatted. Example: tag 1000 and
                // cursor 1000 skip the update; cursor 2000 is reformatted as a medium date with a
                // short time in the default locale.
                if (reportViewHolder.mDate.getTag() == null || timeInMillis != (long) reportViewHolder.mDate.getTag()) {
                    reportViewHolder.mDate.setTag((Long) timeInMillis);
                    reportViewHolder.mDate.setText(mDateFormat.format(new Date(timeInMillis)));
                }
            }

            int thumbnailColumnIndex = cursor.getColumnIndex("thumbnail");
            // Without a thumbnail blob the image view keeps whatever the recycled view showed
            // before.
            if (thumbnailColumnIndex != -1 && !cursor.isNull(thumbnailColumnIndex)) {
                final String imageKey = String.valueOf(tempId);
                // The cache stamp is updated_at unless that is 0. Example: updated_at 0 and
                // created_at 1500 give 1500.
                long updatedAt = tempUpdatedAt != 0 ? tempUpdatedAt : tempCreatedAt;
                loadBitmap(imageKey, updatedAt, cursor.getBlob(thumbnailColumnIndex), reportViewHolder.mThumbnail);
            }

            if (reportViewHolder.mIsSelected) {
                reportViewHolder.mSelectedFrame.setBackgroundColor(Color.YELLOW);
            } else {
                reportViewHolder.mSelectedFrame.setBackgroundColor(Color.TRANSPARENT);
            }

            int isNewColumnIndex = cursor.getColumnIndex("unread");
            if (isNewColumnIndex != -1) {

                // A row counts as new only when unread is exactly 1.
                boolean isNew = 1 == cursor.getInt(isNewColumnIndex);
                // The banner's tag holds the Boolean last applied. It is null on the first bind,
                // so visibility is always set then; after that it only changes when the unread
                // state flips.
                if (null == reportViewHolder.newBanner.getTag()) {
                    if (isNew) {
                        reportViewHolder.newBanner.setVisibility(View.VISIBLE);
                        reportViewHolder.newBanner.setTag((Boolean) true);
                    } else {
                        reportViewHolder.newBanner.setVisibility(View.GONE);
                        reportViewHolder.newBanner.setTag((Boolean) false);
                    }

                } else if (isNew && !((Boolean) reportViewHolder.newBanner.getTag())) {

                    reportViewHolder.newBanner.setVisibility(View.VISIBLE);
                    reportViewHolder.newBanner.setTag((Boolean) true);

                } else if (!isNew && ((Boolean) reportViewHolder.newBanner.getTag())) {

                    reportViewHolder.newBanner.setVisibility(View.GONE);
                    reportViewHolder.newBanner.setTag((Boolean) false);

                }
            }
        }
    }

    private void loadBitmap(String key, long updatedAt, byte[] data, ImageView imageView) {

        // The key is the report id as text. On a cache hit the tag is cleared, so a task started
        // for an earlier row on this recycled view will not overwrite the image.
        final Bitmap bitmap = ((TksaApplication) ((AbstractGridActivity) mContext).getApplication()).getBitmapFromMemCache(key);

        if (bitmap != null) {
            imageView.setTag(null);
            imageView.setImageBitmap(bitmap);
        } else {
            // On a miss the default image shows first. The view is tagged with the new task, so
            // only that task may replace the image.
            imageView.setImageResource(R.drawable.ic_default_report);
            BitmapWorkerTask task = new BitmapWorkerTask(key, updatedAt, imageView);
            imageView.setTag(task);
            // execute runs the task on AsyncTask's shared serial executor, so thumbnails decode
            // one at a time in the order they were bound.
            task.execute(data);
        }
    }


    public void setItemHeight(int height) {

        Log.v(TAG, "setItemHeight(" + height + ")");
        // A repeated height returns early, which avoids a full rebind. Example: setItemHeight(300)
        // makes every blank and action cell fill the width and be 300 pixels high.
        if (height == mItemHeight) {
            return;
        }
        mItemHeight = height;
        mActionLayoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, mItemHeight);

        this.notifyDataSetChanged();
    }

    /**
     * Set the selected reports in the adapter.
     *
     * @param selectedReportIds the selected reports.
     */
    public void setSelectedReports(List<Long> selectedReportIds) {

        Log.v(TAG, "setSelectedReports()");
        // Rebinding makes each report compare its selection again, which recolors only the frames
        // whose state changed.
        this.mSelectedReportIds = selectedReportIds;
        this.notifyDataSetChanged();
    }

    /**
     * Maps a view type to a label; any other value gives "not defined".
     */
    private String viewTypeToString(int viewType) {

        String stringViewType = "not defined";

        switch (viewType) {
            case TYPE_BLANK:
                stringViewType = "blank";
                break;

            case TYPE_REPORT:
                stringViewType = "report";
                break;

            case TYPE_ACTION:
                stringViewType = "action";
                break;
        }

        return stringViewType;
    }

    /**
     * Decodes a report thumbnail in the background and stores it in the application cache under
     * the report id and stamp, then shows it in the ImageView captured at start, provided that
     * view is still tagged with this task.
     */
    private class BitmapWorkerTask extends AsyncTask<byte[], Void, Bitmap> {

        private final String mKey;
        private final ImageView mImageView;
        private final long mUpdatedAt;

        private BitmapWorkerTask(String key, long updatedAt, ImageView imageView) {
            mKey = key;
            mImageView = imageView;
            mUpdatedAt = updatedAt;
        }

        @Override
        protected Bitmap doInBackground(byte[]... data) {

            int sampleSize = 1;    // no subsampling, original size
            // data[0] is the blob passed to execute. The bitmap is put into the application cache
            // under the key and stamp on the background thread, so later binds can take it from
            // the cache even if this view was recycled.
            Bitmap bitmap = ImageHelper.getSubSampledImage(data[0], sampleSize);

            ((TksaApplication) ((AbstractGridActivity) mContext).getApplication()).addBitmapToMemoryCache(mKey, mUpdatedAt, bitmap);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Comparing identity with the view's tag drops results for views that were rebound to
            // another row, or that got a cache hit, after this task started.
            if (mImageView.getTag() == this) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }

    private static class ActionViewHolder {

        private TextView mTitleView;
        private AppCompatImageView mButtonView;
        private AppCompatImageView mIconView;
        private View mNewBannerView;

        private ActionViewHolder(View convertView) {

            // The value setFont returns is used as the title view. The banner text is only styled,
            // not kept.
            mTitleView = (TextView) FontHelper.setFont(convertView.getContext(), convertView.findViewById(R.id.text), FontHelper.FontStyle.BOLD);
            mButtonView = (AppCompatImageView) convertView.findViewById(R.id.button);
            mIconView = (AppCompatImageView) convertView.findViewById(R.id.icon);
            FontHelper.setFont(convertView.getContext(), convertView.findViewById(R.id.new_banner_text), FontHelper.FontStyle.BOLD);
            mNewBannerView = convertView.findViewById(R.id.new_banner);

            // Action and blank cells inflate the same layout. This holder forces it visible, while
            // BlankViewHolder forces it hidden.
            if (convertView.getVisibility() != View.VISIBLE) {
                convertView.setVisibility(View.VISIBLE);
            }
        }
    }

    private static class ReportViewHolder {

        /**
         * The -1 starting values never equal a real report's id, so the first bind always fills
         * the view.
         */
        private long mId = -1L;
        private TextView mName;
        private TextView mDate;
        private long mCreatedAt = -1L;
        private long mUpdatedAt = -1l;
        private View newBanner;
        private ImageView mThumbnail;
        private RelativeLayout mSelectedFrame;
        private boolean mIsSelected = false;


        private ReportViewHolder(View convertView) {

            mName = (TextView) FontHelper.setFont(convertView.getContext(), convertView.findViewById(R.id.name), FontHelper.FontStyle.BOLD);
            mDate = (TextView) FontHelper.setFont(convertView.getContext(), convertView.findViewById(R.id.date_and_time), FontHelper.FontStyle.MEDIUM);
            FontHelper.setFont(convertView.getContext(), convertView.findViewById(R.id.new_banner_text), FontHelper.FontStyle.BOLD);
            newBanner = convertView.findViewById(R.id.new_banner);
            mThumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            mSelectedFrame = (RelativeLayout) convertView.findViewById(R.id.selectedFrame);
            if (convertView.getVisibility() != View.VISIBLE) {
                convertView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores nothing; it only hides the cell, so the blank cell takes space but shows no content.
     */
    private static class BlankViewHolder {
        private BlankViewHolder(View convertView) {
            if (convertView.getVisibility() != View.GONE) {
                convertView.setVisibility(View.GONE);
            }
        }
    }

}
