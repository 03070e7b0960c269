package com.soltador.common.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;

import com.soltador.common.R;
import com.soltador.common.view.ExpandingGridView;
import com.soltador.common.view.GridHelpView;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment display a list of movies, each click triggers a call to the {@link IVideoGridFragmentListener} method {@link IVideoGridFragmentListener#onVideoSelected(String, int, View)}.
 *
 */
public class VideoGridFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * The tag used to identify the class.
     */
    public static final String TAG = "VideoGridFragment";

    /**
     * Interface definition for a callback to be invoked when a video is selected.
     *
     */
    public interface IVideoGridFragmentListener
    {
        /**
         * Callback method to be invoked when a video is clicked.
         *
         * @param video Name of the video
         * @param titleId Resource identifier of the video's title
         * @param animImage Image view of the clicked grid item
         */
        void onVideoSelected(String video, int titleId, View animImage);
    }

    /**
     * Keep a reference to the grid view.
     */
    private ExpandingGridView mGridView;

    /**
     * Store a reference to the adapter.
     */
    private HelpAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // The adapter is kept here so it survives view recreation. The resource id 0 is never
        // inflated, because getView builds its own views.
        mAdapter = new HelpAdapter(getActivity(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_video_grid, container, false);

        mGridView = (ExpandingGridView)view.findViewById(R.id.videoGridView);

        // ArrayAdapter notifies the grid on addAll, so the items can be filled in after the
        // adapter is attached.
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(this);

        // The adapter is created in onCreate and outlives the view, so onCreateView can run again
        // on the same adapter. Clearing first stops the videos from being added twice.
        mAdapter.clear();
        List<VideoItem> items = addVideos();

        mAdapter.addAll(items);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // The position comes from this adapter's own grid, so it is within the item range.
        VideoItem item = mAdapter.getItem(position);

        item.execute(v);
    }

    /**
     * Initialize the video list.
     *
     * @return The list of videos to be displayed
     */
    private List<VideoItem> addVideos()
    {
        List<VideoItem> items = new ArrayList<VideoItem>();

        final TypedArray videoHeaders = getResources().obtainTypedArray(R.array.videoHeaders);
        final TypedArray videoTexts = getResources().obtainTypedArray(R.array.videoTexts);
        final TypedArray videoThumbnails = getResources().obtainTypedArray(R.array.videoThumbnails);
        final String[] videoNames = getResources().getStringArray(R.array.videoNames);

        // The four arrays are read by the same index, so their entries must be in the same order.
        // Each must have at least as many entries as videoHeaders; a shorter videoNames throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < videoHeaders.length(); i++)
        {
            // This gives -1 when the entry is not a resource reference.
            final int headerResId = videoHeaders.getResourceId(i, -1);
            final int textResId = videoTexts.getResourceId(i, -1);
            final int thumbResId = videoThumbnails.getResourceId(i, -1);
            // These locals are final so the anonymous item below can capture this entry's values.
            final String video = videoNames[i];

            items.add(new VideoItem()
            {
                @Override
                public void execute(View view)
                {
                    // This cast holds because getView only hands out GridHelpView instances. The
                    // hosting activity must implement IVideoGridFragmentListener, or the cast in
                    // the next line throws ClassCastException. The title text resource is what is
                    // passed as titleId.
                    View animImg = ((GridHelpView)view).getImageView();

                    ((IVideoGridFragmentListener)getActivity()).onVideoSelected(video, textResId, animImg);
                }

                @Override
                public int getOverlayResource()
                {
                    return R.drawable.ic_movie_overlay_play;
                }

                @Override
                public int getIconResource()
                {
                    return thumbResId;
                }

                @Override
                public int getHeaderTextResource()
                {
                    return headerResId;
                }

                @Override
                public int getTitleResource()
                {
                    return textResId;
                }
            });

        }

        videoHeaders.recycle();
        videoTexts.recycle();
        videoThumbnails.recycle();

        return items;
    }

    /**
     * Get notified when the configuration gets changed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()");
    }

    /**
     * A convenience function to calc how many columns should the expanding grid view use?
     */
    protected int getNumberOfColumns(int totalMeasuredWidth, int minItemWidth, int verticalSpaceWidth)
    {
        // The division is done on ints before Math.floor sees it, so it already truncates: 1000 /
        // (150 + 10) = 6. If minItemWidth + verticalSpaceWidth is 0, this throws
        // ArithmeticException.
        return (int)Math.floor(totalMeasuredWidth / (minItemWidth + verticalSpaceWidth));
    }

    /**
     * Internal item representation.
     *
     */
    private interface VideoItem
    {
        /**
         * Perform your action here!
         *
         * @param view the view associated with this item
         */
        void execute(View view);

        /**
         * Get the header text resource.
         *
         * @return The text resource identifier.
         */
        int getHeaderTextResource();

        /**
         * Get the text resource for the title.
         *
         * @return The text resource identifier.
         */
        int getTitleResource();

        /**
         * Gets the icon resource for this action.
         *
         * @return An icon resource identifier.
         */
        int getIconResource();

        /**
         * Gets the overlay icon resource for this action.
         *
         * @return An icon resource identifier.
         */
        int getOverlayResource();
    }

    /**
     * This Adapter provides views for items displayed in the ExpandingGridview.
     *
     */
    private class HelpAdapter extends ArrayAdapter<VideoItem>
    {
        /**
         * Context used to create the item views.
         */
        private final Context mContext;

        /**
         * Store the context.
         *
         * @param context
         * @param textViewResourceId
         */
        public HelpAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
            mContext = context;
        }

        /**
         * Returns a new/recycled view to represent an item from the data set at
         * position.
         *
         * @param position
         *            Position of the item whose data we want within the adapter's
         *            data set.
         *
         * @param convertView
         *            Old view to reuse, if possible. Note: You should check that
         *            this view is non-null and of an appropriate type before
         *            using. If it is not possible to convert this view to display
         *            the correct data, this method can create a new view.
         *            Heterogeneous lists can specify their number of view types, so
         *            that this View is always of the right type (see
         *            getViewTypeCount() and getItemViewType(int)).
         *
         * @param parent
         *            The parent that this view will eventually be attached to
         *
         * @return - A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Recycled views come only from this adapter, so they are always GridHelpView.
            GridHelpView gridHelp = (GridHelpView)convertView;

            VideoItem item = getItem(position);

            if (gridHelp == null)
            {
                gridHelp = new GridHelpView(mContext);
            }

            // Every field is set again on each call, because a recycled view still shows the
            // previous item's data.
            gridHelp.setImageResource(item.getIconResource());
            gridHelp.setOverlayImageResource(item.getOverlayResource());
            gridHelp.setHeader(item.getHeaderTextResource());
            gridHelp.setTitle(item.getTitleResource());

            return gridHelp;
        }

        /**
         * Get the ID for the Item as it is valuable for the adapter.
         *
         * @param position the position of the current item in the list.
         * @return A long representing the unique id (internal id).
         */
        @Override
        public long getItemId(int position)
        {
            // The id is the position, so it only names the same item while the list is unchanged.
            return position;
        }
    }
}
