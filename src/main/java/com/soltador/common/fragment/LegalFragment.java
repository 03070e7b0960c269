/*
 * Shows a grid with a single legal tile, using the same layout and HelpAdapter as the help grid,
 * and forwards a tap on that tile to the host activity's onLegalSelected. The adapter is created
 * in onCreate and filled by a one-shot global-layout listener registered in onCreateView. No
 * listener is stored: the host activity is cast to HelpGridFragment.IHelpGridFragmentListener at
 * the moment the tile is tapped.
 */
package com.soltador.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.soltador.common.R;
import com.soltador.common.adapter.HelpAdapter;
import com.soltador.common.adapter.HelpItem;
import com.soltador.common.view.ExpandingGridView;
import com.soltador.common.view.GridHelpView;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class LegalFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * Tag passed to Log.d in onCreate.
     */
    public static final String TAG = "LegalFragment";
    /**
     * Type returned by the single legal tile, distinct from the types used by the help grid's
     * tiles.
     */
    public static final int ITEM_TYPE_LEGAL = 2;
    
    private HelpAdapter mAdapter;
    private ExpandingGridView mGridView;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // Built from the activity rather than the fragment's context; it stays empty until the
        // layout callback fills it.
        mAdapter = new HelpAdapter(getActivity(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Reuses the help grid layout, so it must hold an ExpandingGridView with the id
        // helpGridView.
        View view = inflater.inflate(R.layout.fragment_help_grid, container, false);
        
        mGridView = (ExpandingGridView) view.findViewById(R.id.helpGridView);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);        
        
        mGridView.setVerticalScrollBarEnabled(false);
        
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) 
            {
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
            {
            }
        });
        
        // Fills the adapter after the first layout, then removes itself so later layout passes do
        // not rebuild the tile.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                
                List<HelpItem> actionList = new ArrayList<HelpItem>();
                
                actionList.add(new HelpItem() {
                    @Override
                    public void execute(View v) {
                        GridHelpView gridView = (GridHelpView) v;
                        View imageView = gridView.getImageView();
                        // The cast happens at tap time, so a host that lacks the interface throws
                        // ClassCastException here rather than when the fragment is attached.
                        HelpGridFragment.IHelpGridFragmentListener listener =
                                (HelpGridFragment.IHelpGridFragmentListener) getActivity();
                        listener.onLegalSelected(imageView);
                    }

                    @Override
                    public int getTitleResource() {
                        return R.string.HelpLegalKey;
                    }

                    @Override
                    public int getIconResource() {
                        return R.drawable.ic_legal_notice;
                    }

                    @Override
                    public int getOverlayResource() {
                        return 0;
                    }

                    @Override
                    public int getType() {
                        return ITEM_TYPE_LEGAL;
                    }

                    @Override
                    public int getHeaderTextResource() {
                        return 0;
                    }
                });
                
                // Clearing first leaves exactly one tile even if this runs again.
                mAdapter.clear();
                mAdapter.addAll(actionList);
                mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } });
        
        return view;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    {
        // The grid holds only the legal tile, so in practice the position is 0.
        HelpItem item = mAdapter.getItem(position);
        item.execute(v);
    }
}
