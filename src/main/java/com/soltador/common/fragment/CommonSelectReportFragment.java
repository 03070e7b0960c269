/*
 * A dialog-style fragment that lists reports from a cursor and turns a tapped row into a report
 * object for a subclass to load. onCreate reads the optional machine UUID argument and builds the
 * adapter, onCreateView sets up the toolbar, and onViewCreated binds the list. Subclasses supply
 * getReport to read a row into T and loadResult to act on it, and feed rows through swapCursor.
 * The host must implement SelectReportListener. Row binding shows the name, a formatted date and a
 * thumbnail decoded on a background thread.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.helper.StringHelper;
import com.soltador.objects.CommonReport;
import com.soltador.objects.MeasurementResult;
import com.soltador.utilities.ImageHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class CommonSelectReportFragment<T extends CommonReport, C extends MeasurementResult>
        extends ToolbarDialogFragment {
    public static final String TAG = CommonSelectReportFragment.class.getSimpleName();

    /**
     * Argument keys: ARG_MACHINE_UUID is optional, and ARG_TITLE supplies the toolbar title.
     */
    protected static final String ARG_MACHINE_UUID = "ARG_MACHINE_UUID";
    protected static final String ARG_TITLE = "ARG_TITLE";

    private SelectReportListener mActivity;
    private SimpleCursorAdapter mAdapter;
    private ListView mList;
    protected String machineUuid = null;
    private SimpleDateFormat simpleDateFormat;

    @Override
    protected int getLayout() {
        return R.layout.fragment_select_report;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set on this fragment; without the UUID key, machineUuid stays null.
        if (getArguments().containsKey(ARG_MACHINE_UUID))
            machineUuid = getArguments().getString(ARG_MACHINE_UUID);

        simpleDateFormat = new SimpleDateFormat();
        final String from[] = {"name", "date", "thumbnail"};
        final int[] to = {R.id.title, R.id.date, R.id.image};

        // FLAG_REGISTER_CONTENT_OBSERVER has the adapter register a content observer on whatever
        // cursor it holds; it starts with none until swapCursor.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.report_list_item, null, from, to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, final Cursor cursor, final int columnIndex) {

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
                    long date = cursor.getLong(columnIndex);
                    dateTextView.setText(simpleDateFormat.format(new Date(date)));
                    return true;
                }

                if (columnIndex == cursor.getColumnIndex("thumbnail")) {
                    final ImageView imageView = (ImageView) view;
                    final int FROM_DPI = 160;
                    // The size is 50 scaled by densityDpi / 160 and truncated, so 320 dpi gives
                    // 100.
                    final int TO_DPI = (int) (((float) getResources().getDisplayMetrics().densityDpi / FROM_DPI) * 50);
                    final byte[] thumbnail = cursor.getBlob(columnIndex);
                    imageView.setTag(thumbnail);
                    // Clearing the image first keeps a recycled row from showing the previous
                    // report's thumbnail until the new one is ready; the tag identity check below
                    // drops results for rows rebound meanwhile.
                    imageView.setImageBitmap(null);

                    // Decode and scale the thumbnail off the UI thread
                    new Thread(new Runnable() {
                        public void run() {
                            final Bitmap resizedImage = ImageHelper.scaleBitmap(ImageHelper.getSubSampledImage(thumbnail, 8), TO_DPI);
                            // Skipped when the fragment has lost its activity before decoding
                            // finished.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (imageView.getTag() == thumbnail)
                                            imageView.setImageBitmap(resizedImage);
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

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            mActivity = (SelectReportListener) activity;
        } catch (ClassCastException ex) {
            // Attachment fails here if the host does not implement SelectReportListener.
            throw new ClassCastException(activity.toString() + " must implement SelectReportListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The title string is split on spaces and joined with newlines through StringHelper.join;
        // the click handler cancels by finishing the host activity with RESULT_CANCELED.
        setUp(StringHelper.join(getString(R.string.HotAlignmentCheckKey).split(" "), "\n"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });

        setTitle(getArguments().getString(ARG_TITLE));

        setSubTitle(null);

        setNext(null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mList = (ListView) view.findViewById(R.id.list);

        mList.setAdapter(mAdapter);

        mList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem moves the adapter's cursor to the tapped row, and getReport reads that
                // row into a T before loadResult receives it.
                loadResult(getReport((Cursor) mAdapter.getItem(position)));
            }
        });
    }

    protected abstract T getReport(Cursor report);

    protected abstract void loadResult(T report);

    protected void swapCursor(Cursor cursor) {
        // Ignored only if onCreate has not yet built the adapter; the old cursor is not closed
        // here.
        if (mAdapter != null)
            mAdapter.swapCursor(cursor);
    }

    public interface SelectReportListener {
        void selectReport(CommonReport report, MeasurementResult result);

        void cancelled();
    }
}
