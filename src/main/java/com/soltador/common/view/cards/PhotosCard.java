/*
 * Fragment that shows a grid of report pictures and turns taps on each grid item into add or
 * delete requests that carry the item position. mPhotos is the list the adapter was built over, so
 * updateList refreshes the grid by refilling that same list in place and then notifying the
 * adapter. Photo and text taps both map to onAddPhoto, the item's button to onDeletePhoto, and a
 * tap on the card itself to onCardClicked. updateList needs onViewCreated to have created the
 * adapter first.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.soltador.common.R;
import com.soltador.common.adapter.ExtraPhotosAdapter;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.AdapterTableView;
import com.soltador.objects.ReportPicture;

import java.util.ArrayList;
import java.util.List;

public class PhotosCard extends FontHandlingFragment
{
    public static final String TAG = "PhotosCard";
    public interface OnPhotosCardChangedInterface
    {
        void onCardClicked(PhotosCard card);
        void onAddPhoto(int position);
        void onDeletePhoto(int position);
    }
    
    private OnPhotosCardChangedInterface mOnPhotosCardChangedInterface;
    /**
     * Handed to ExtraPhotosAdapter at construction; updateList refills it in place rather than
     * replacing it, then notifies the adapter.
     */
    private List<ReportPicture> mPhotos = new ArrayList<ReportPicture>();
    private AdapterTableView<ReportPicture> mPhotosGrid;
    private ExtraPhotosAdapter mExtraPhotosAdapter;
    
    public PhotosCard()
    {
    }
    
    public void setListener(OnPhotosCardChangedInterface listener)
    {
        mOnPhotosCardChangedInterface = listener;
    }
    
    public static PhotosCard newInstance()
    {
        final PhotosCard fragment = new PhotosCard();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.photos_card, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        /* Title */
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);

        /* Photos grid */
        mPhotosGrid = (AdapterTableView<ReportPicture>)view.findViewById(R.id.photos_grid);
        // The column count comes from an integer resource, so it can differ between device
        // configurations.
        mPhotosGrid.setPhotosPerRow(getResources().getInteger(R.integer.extra_reports_per_row));
        
        mExtraPhotosAdapter = new ExtraPhotosAdapter(getActivity(), mPhotos);
        // Each of the three item listeners forwards the adapter's position unchanged, and photo
        // and text taps both mean add.
        mExtraPhotosAdapter.setOnPhotoClickedListener(new ExtraPhotosAdapter.OnPhotoClickedListener() 
        {
            @Override
            public void onPhotoClicked(AdapterView<?> adapter, View view, int position, long id) 
            {
                if (mOnPhotosCardChangedInterface != null)
                {
                    mOnPhotosCardChangedInterface.onAddPhoto(position);
                }
            }
        });
        
        mExtraPhotosAdapter.setOnButtonClickedListener(new ExtraPhotosAdapter.OnButtonClickedListener()
        {
            @Override
            public void onButtonClicked(AdapterView<?> adapter, View view, int position, long id)
            {
                if (mOnPhotosCardChangedInterface != null)
                {
                    mOnPhotosCardChangedInterface.onDeletePhoto(position);
                }
            }
        });

        mExtraPhotosAdapter.setOnTextClickedListener(new ExtraPhotosAdapter.OnTextClickedListener()
        {
            @Override
            public void onTextClicked(AdapterView<?> adapter, View view, int position, long id)
            {
                if (mOnPhotosCardChangedInterface != null)
                {
                    mOnPhotosCardChangedInterface.onAddPhoto(position);
                }
            }
        });

        mPhotosGrid.setAdapter(mExtraPhotosAdapter);

        /* Top level view */
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mOnPhotosCardChangedInterface != null)
                {
                    mOnPhotosCardChangedInterface.onCardClicked(PhotosCard.this);
                }
            }
        });
    }

    /**
     * Clears and refills mPhotos, so a list of 3 pictures replacing 5 leaves exactly those 3, and
     * notifyDataSetChanged then makes the grid rebind. A null list throws in addAll, and a call
     * before onViewCreated fails on the null adapter.
     */
    public void updateList(List<ReportPicture> updatedList)
    {
        mPhotos.clear();
        mPhotos.addAll(updatedList);
        mExtraPhotosAdapter.notifyDataSetChanged();
    }
}
