package com.soltador.common.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.soltador.common.R;
import com.soltador.common.adapter.ReportGridViewAdapter;
import com.soltador.common.application.TksaApplication;
import com.soltador.objects.CommonReport;
import com.soltador.objects.Machine;
import com.soltador.persistence.contract.CommonMeasurementDetailsContract;
import com.soltador.utilities.Log;

import java.util.Date;
import java.util.List;

/**
 * Grid of report thumbnails mixed with fixed action tiles. The host activity must implement
 * IReportGridFragmentListener.
 */
public abstract class CommonReportGridFragment<T extends CommonReport<M>, M extends Machine> extends Fragment implements
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener
{

	/**
	 * Action ids are negative so they never clash with report ids, which onItemClick expects to be
	 * above 0. BLANK_ITEM matches no branch, so a click on it does nothing.
	 */
	public static final int ACTION_RESUME_MEASUREMENT = -1;
	public static final int ACTION_NEW_MEASUREMENT = -2;
	public static final int ACTION_SETTINGS = -3;
	public static final int ACTION_LIBRARY = -4;
	public static final int ACTION_HELP = -5;
	public static final int ACTION_APP_NEWS = -6;
	public static final int BLANK_ITEM = -1000;

	/**
	 * Column counts used only when the width-based calculation fails.
	 */
	private static final int COLUMNS_PORTRAIT = 4;
	private static final int COLUMNS_LANDSCAPE = 6;

	private static final String TAG = "CommonReportGridFragment";

	private ReportGridViewAdapter mAdapter;
	private GridView mGridView;
	private IReportGridFragmentListener mListener;

	protected int mReportThumbWidth;
	protected int mReportThumbHeight;
	protected int mReportThumbSpacing;

	/**
	 * Shared by all instances, and filled once when the class loads, so the timestamps are the
	 * load time. It holds new measurement, settings, library, help and app news, in that order.
	 * Resume is not in it.
	 */
	public static final MatrixCursor COMMON_ACTIONS_CURSOR = new MatrixCursor(CommonMeasurementDetailsContract.MINIMAL_COLUMNS);

	public interface IReportGridFragmentListener
	{

		public void onNewMeasurement(Machine machineInformation);

		public void onSettingsSelected();

		public void onHelpSelected();

		public void onLibrarySelected();

		public void onAppNewsSelected();

		public void onResumeMeasurement() throws ClassNotFoundException;

		public void onReportSelected(boolean isReportRead, long reportId);

		public void onReportMultiSelected(long reportId);


		public void onDeleteReport(long id);

		public void onDeleteSelectedReports();
	}

	// Fixed action items shown in the grid
	static
	{
		// Add new measurement
		COMMON_ACTIONS_CURSOR.addRow(new Object[]{
				ACTION_NEW_MEASUREMENT,
				0,
				0,
				0,
				false,
				new Date().getTime(),
				null,
				null,
		});

		// Add settings button
		COMMON_ACTIONS_CURSOR.addRow(new Object[]{
				ACTION_SETTINGS,
				0,
				0,
				0,
				false,
				new Date().getTime(),
				null,
				null,
		});

		// Add library button
		COMMON_ACTIONS_CURSOR.addRow(new Object[]{
				ACTION_LIBRARY,
				0,
				0,
				0,
				false,
				new Date().getTime(),
				null,
				null,
		});

		// Add help button
		COMMON_ACTIONS_CURSOR.addRow(new Object[]{
				ACTION_HELP,
				0,
				0,
				0,
				false,
				new Date().getTime(),
				null,
				null,
		});

		// Add app news button
		COMMON_ACTIONS_CURSOR.addRow(new Object[]{
				ACTION_APP_NEWS,
				0,
				0,
				0,
				false,
				new Date().getTime(),
				null,
				null,
		});
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate()");

		// Load the needed dimensions for the report thumbnails.
		mReportThumbWidth = getResources().getDimensionPixelSize(R.dimen.report_thumbnail_width);
		mReportThumbHeight = getResources().getDimensionPixelSize(R.dimen.report_thumbnail_height);
		mReportThumbSpacing = getResources().getDimensionPixelSize(R.dimen.report_grid_spacing);

		// Create an empty adapter we will use to display the loaded data.
		mAdapter = new ReportGridViewAdapter(getActivity(), null, false);
	}

	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Log.v(TAG, "onAttach()");

		// This makes sure that the container activity has implemented
		 // the callback interface. If not, it throws an exception
		try
		{
			mListener = (IReportGridFragmentListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreateView()");

		View v = inflater.inflate(R.layout.fragment_report_grid, container, false);

		mGridView = (GridView) v.findViewById(R.id.reportGridView);

		return v;
	}

	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Log.v(TAG, "onViewCreated()");

		// Set the grid view adapter
		mGridView.setAdapter(mAdapter);
		// .. and its listeners
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.v(TAG, "onConfigurationChanged()");

		// Force restart the loader
		mGridView.setVisibility(View.INVISIBLE);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				restartLoader();

			}
		}, 30);
	}

	protected void restartLoader()
	{

	}

	// Item click listener
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		Log.d(TAG, "onItemClick() " + id);

		if (id == ACTION_RESUME_MEASUREMENT)
		{

			try
			{
				mListener.onResumeMeasurement();
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			}

		}
		else if (id == ACTION_NEW_MEASUREMENT)
		{
			// A new measurement starts with no machine preselected.
			mListener.onNewMeasurement(null);

		}
		else if (id == ACTION_SETTINGS)
		{
			mListener.onSettingsSelected();

		}
		else if (id == ACTION_LIBRARY)
		{
			mListener.onLibrarySelected();

		}
		else if (id == ACTION_HELP)
		{
			mListener.onHelpSelected();
		}
		else if (id == ACTION_APP_NEWS)
		{
			mListener.onAppNewsSelected();
		}
		else if (id > 0)
		{
			try {
				// Needs an "edttext" argument. If the arguments or the key are missing, the
				// NullPointerException is caught and the click is ignored.
				String test = getArguments().get("edttext").toString();
				if (test.equalsIgnoreCase("multipleSelection")) {
					mListener.onReportMultiSelected(id);
				}
				else
				{
					// The item is the adapter cursor positioned at this row. An unread value of 0
					// means the report has been read.
					Cursor clickedItem = (Cursor) mAdapter.getItem(position);
					int unreadIndex = clickedItem.getColumnIndex("unread");
					long unreadInt = clickedItem.getInt(unreadIndex);
					boolean isReportRead = (0 == unreadInt);
					mListener.onReportSelected(isReportRead, id);
				}
			}catch (NullPointerException e)
			{e.printStackTrace();}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
	{
		// Long clicks are consumed and do nothing here.
		return true;
	}

	/**
	 * Force refreshes the number of columns of the grid.
	 */
	protected void refreshGridView()
	{
		Log.v(TAG, "refreshGridView()");
		int numberOfColumns = 1;
		int horizontalSpacing = mReportThumbSpacing;


		try
		{
			// In case we had it hidden before
			mGridView.setVisibility(View.VISIBLE);
			int gridViewWidth;

			int gridItemWidth = 0;

				// Calculate final gridItem size with the following formula:
				// horizontalSpacing * (columns + 1) + xColumns * gridItemWidth =
				// gridViewWidth
				// Where xColumns is the number of columns wanted
				// x = (gridViewWidth - horizontalSpacing) / (itemWidth + horizontalSpacing)
				gridViewWidth = getView().getWidth();

				// Example: width 1080, item 240, spacing 16 gives (1080-16)/(240+16) = 4 columns.
				// Each cell is then 1080/4 = 270 px, and the item width is 270-16 = 254 px.
				numberOfColumns = getNumberOfColumns(gridViewWidth, this.mReportThumbWidth, this.mReportThumbSpacing);
				// numberOfColumns is at least 1, so this cannot divide by zero. An
				// ArithmeticException can only come from getNumberOfColumns when itemWidth +
				// spacing is 0.
				int gridItemSize = gridViewWidth / numberOfColumns;

				// Now, add the spacing size. Since the spacing in a grid view has the
				// measure Spacing + itemSize + Spacing, and we already calculated the
				// size for itemSize we need to remove the spacing size that the
				// gridItemsize takes in consideration.
				gridItemWidth = gridItemSize - horizontalSpacing;

			// Item height is spacing + item width, which equals the cell size, so items are square
			// cells.
			mAdapter.setItemHeight(horizontalSpacing + gridItemWidth);

			mGridView.setNumColumns(numberOfColumns);

			Log.v(TAG, "refreshGridView()" +
					" columns: " + numberOfColumns +
					" columnWidth: " + gridItemWidth);
		}
		catch (ArithmeticException ae)
		{
			Log.e(TAG, "Failed to refresh the grid view, there was probably a division by zero", ae);
			// Something happened, refresh the grid using the decided number of columns
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				mGridView.setNumColumns(COLUMNS_LANDSCAPE);
			}
			else
			{
				mGridView.setNumColumns(COLUMNS_PORTRAIT);
			}
		}
	}

	protected int getNumberOfColumns(int width, int itemWidth, int spacing)
	{
		Log.v(TAG,"getNumberOfColumns()");
		// Integer division already truncates before floor runs. The result is clamped to at least
		// 1 column.
		int preColumns = (int)   Math.floor( (width - spacing) / (itemWidth + spacing));
		return Math.max(preColumns, 1);
	}

	protected LoaderManager getSupportLoaderManager()
	{
		if (getActivity() != null)
		{
			// Null when the fragment is detached.
			return getActivity().getSupportLoaderManager();
		}
		return null;
	}

	protected void swapCursor(Cursor reportsCursor)
	{
		Log.v(TAG,"swapCursor()");
		if (mAdapter != null)
		{
			mAdapter.swapCursor(reportsCursor);
			mAdapter.notifyDataSetInvalidated();
			// The grid width is only measured when resumed; otherwise the delayed restart path
			// refreshes it.
			if (isResumed())
			{
				// After the first load we do not need to go for the delay
				refreshGridView();
			}
		}
	}

	protected void changeCursor(Cursor reportsCursor)
	{
		Log.v(TAG,"changeCursor()");
		if (mAdapter != null)
		{
			mAdapter.changeCursor(reportsCursor);
		}
	}

	protected GridView getGridView()
	{
		return mGridView;
	}

	protected boolean isMeasurementOngoing()
	{
		// True only while the application holds an ongoing measurement.
		return ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement() != null;
	}

	protected Cursor getReport(int number)
	{
		Log.v(TAG,"getReport() " + number);
		Cursor c = mAdapter.getCursor();
		// Moves the adapter's own cursor, so every caller shares its position. An out-of-range
		// number leaves it before the first or after the last row.
		c.moveToPosition(number);
		return c;
	}

	protected Cursor getCursor()
	{
		Log.v(TAG,"getCursor()");
		Cursor c = mAdapter.getCursor();

		// Move to where we should be.
		c.moveToFirst();
		return c;
	}

	public void setSelectedReports(List<Long> reports)
	{
		Log.d(TAG, "setSelectedReports()");
		if (mAdapter != null)
		{
			mAdapter.setSelectedReports(reports);
		}
	}
}
