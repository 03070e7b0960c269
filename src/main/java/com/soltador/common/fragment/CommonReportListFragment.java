/*
 * Shows a list of reports from a cursor and passes the user's choices to the host activity, which
 * onAttach requires to implement OnReportListListener. The adapter is built in onCreateView with
 * no cursor and attached to the ListView in onViewCreated, so rows appear only after a subclass
 * calls swapCursor. A tapped row reports its read state and id, and the back control asks the host
 * to close the list. Each row is bound with a title, a formatted date and a thumbnail that is
 * decoded on a background thread and applied on the UI thread.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.soltador.common.R;
import com.soltador.utilities.ImageHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is the fragment for displaying the report list
 */
public abstract class CommonReportListFragment extends CommonMachineLibraryFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = CommonReportListFragment.class.getSimpleName();
    private ListView list;
    private SimpleCursorAdapter adapter;
    private OnReportListListener onReportListListener;
    private SimpleDateFormat simpleDateFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with no pattern, so dates use the default locale's default style; the view binder
        // reuses this one instance for every row on the UI thread.
        simpleDateFormat = new SimpleDateFormat();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_list, container, false);
        final String from[] = {"name", "date", "thumbnail"};
        final int[] to = {R.id.title, R.id.date, R.id.image};

        // Starts with a null cursor and flags 0, so no content observer is registered; rows arrive
        // later through swapCursor.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.report_list_item, null, from, to, 0);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, final Cursor cursor, final int columnIndex) {

                // Each branch matches the bound column by index and returns true to mark it
                // handled; any other column returns false and falls back to the adapter's default
                // binding.
                if (columnIndex == cursor.getColumnIndex("name")) {
                    TextView titleTextView = (TextView) view;
                    if (cursor.isNull(columnIndex)) {
                        titleTextView.setText(getString(R.string.ReportKey));
                    } else {
                        titleTextView.setText(cursor.getString(columnIndex));
                    }
                    return true;
                }

                if (columnIndex == cursor.getColumnIndex("date")) {
                    TextView dateTextView = (TextView) view;
                    // The column is read as milliseconds since the epoch, as Date(long) expects.
                    long date = cursor.getLong(columnIndex);
                    dateTextView.setText(simpleDateFormat.format(new Date(date)));
                    return true;
                }

                if (columnIndex == cursor.getColumnIndex("thumbnail")) {
                    final ImageView imageView = (ImageView) view;
                    final int FROM_DPI = 160;
                    // The target size scales 50 by the screen density relative to 160 dpi and
                    // truncates to int: 480 dpi gives 3.0 × 50 = 150, and 213 dpi gives 66.56,
                    // stored as 66.
                    final int TO_DPI = (int) (((float) getResources().getDisplayMetrics().densityDpi / FROM_DPI) * 50);
                    final byte[] thumbnail = cursor.getBlob(columnIndex);

                    // Decode and scale the thumbnail off the UI thread
                    imageView.setTag(thumbnail);
                    // Each bind starts its own thread. Because the tag holds this blob array, a
                    // row recycled and rebound meanwhile carries a different array, and the
                    // identity check on the UI thread drops the stale bitmap.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap resizedImage = ImageHelper.scaleBitmap(ImageHelper.getSubSampledImage(thumbnail, 8), TO_DPI);
                            // A null activity means the fragment was detached during decoding, and
                            // the bitmap is discarded.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (imageView.getTag() == thumbnail) {
                                            imageView.setImageBitmap(resizedImage);
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    private void toggleSelected(int selectedIndex) {
        list.setItemChecked(selectedIndex, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatTextView backTextView = view.findViewById(R.id.back);
        Drawable d = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_chevron_left_white_24px);
        // API 17 and later use start-relative drawables so the chevron follows layout direction;
        // older versions load the vector through VectorDrawableCompat. Index 0 of either array is
        // that leading drawable, which is then tinted with SRC_IN.
        if (Build.VERSION.SDK_INT >= 17)
            backTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(d, null, null, null);
        else
            backTextView.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_chevron_left_white_24px, null), null, null, null);
        (Build.VERSION.SDK_INT >= 17 ? backTextView.getCompoundDrawablesRelative() : backTextView.getCompoundDrawables())[0].setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.skf_blue), PorterDuff.Mode.SRC_IN));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onReportListListener != null) {
                    onReportListListener.onCloseReportsList();
                }
            }
        });
        list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    public abstract void loadArguments(Bundle extras);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails attachment with a
            // ClassCastException naming the activity.
            onReportListListener = (OnReportListListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement OnReportListListener");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (onReportListListener != null) {
            Cursor cursor = (Cursor) adapter.getItem(position);
            // The unread column holds 0 for a read report, so isRead is true only for that value;
            // getItem has already moved the cursor to the clicked row.
            boolean isRead = cursor.getInt(cursor.getColumnIndex("unread")) == 0;
            onReportListListener.onReportSelected(isRead, id);
        }
        // The row is marked checked even when no listener is set.
        toggleSelected(position);
    }

    /**
     * Does nothing until onCreateView has built the adapter; the replaced cursor is not closed
     * here.
     */
    protected void swapCursor(Cursor cursor) {
        if (adapter != null) {
            adapter.swapCursor(cursor);
        }
    }

    public interface OnReportListListener {
        void onReportSelected(boolean isRead, final long reportId);

        void onCloseReportsList();
    }
}
