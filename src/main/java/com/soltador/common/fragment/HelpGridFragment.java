/*
 * Shows a grid of help tiles and hands each tap to the host activity through
 * IHelpGridFragmentListener. onAttach casts the host to the listener, onCreate creates the adapter
 * and reads two boolean resources that decide whether the two manual tiles appear, and
 * onCreateView wires the grid and defers filling it until the grid's first layout.
 * onConfigurationChanged repeats that deferred refill. Every tile is an anonymous HelpItem built
 * by initActionList, whose execute casts the tapped cell to GridHelpView and passes that cell's
 * image view to one listener callback. Because execute uses mListener, onAttach must have run
 * before any tile is tapped.
 */
package com.soltador.common.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

public class HelpGridFragment extends Fragment implements AdapterView.OnItemClickListener
{
    
    /**
     * Tag passed to Log.d in the lifecycle methods.
     */
    public static final String TAG = "HelpGridFragment";
    /**
     * Type returned by every tile in this grid except the apps tile.
     */
    public static final int ITEM_TYPE_INSTRUCTION = 0;
    /**
     * Type returned only by the apps tile.
     */
    public static final int ITEM_TYPE_APPS = 5;

    /**
     * Callbacks the host activity must implement; each receives the image view of the tapped grid
     * cell rather than the whole cell.
     */
    public interface IHelpGridFragmentListener 
    {
        /**
         * Called when the instructions for use menu item is selected.
         */
        void onIfuSelected(final View imageView);
        
        /**
         * Called when the knowledge base menu item is selected.
         */
         public void onKnowledgeBaseSelected(final View imageView);
        
        /**
         * Called when the request tech support menu item is selected.
         */
        public void onRequestSupportSelected(final View imageView);
        
        /**
         * Called when the find a distributor menu item is selected.
         */
        public void onFindDistributorSelected(final View imageView);
        
        /**
         * Called when the register menu item is selected.
         */
        public void onRegisterSelected(final View imageView);
     
        /**
         * Called when the give feedback menu item is selected.
         */
        public void onGiveFeedbackSelected(final View imageView);
        
        /**
         * Called when the legal menu item is selected.
         */
        public void onLegalSelected(final View imageView);

        /**
         * Called when the TKSA 51 manual menu item is selected.
         */
        public void onTKSA51ManualSelected(final View imageView);

        /**
         * Called when the TKSA 71 manual menu item is selected.
         */
        public void onTKSA71ManualSelected(final View imageView);

        /**
         * Called when the apps menu item is selected.
         */
        public void onAppsSelected(final View imageView);
    }
    
    /**
     * Host activity cast to the callback interface in onAttach; every tile's execute calls through
     * it.
     */
    private IHelpGridFragmentListener mListener;
    private HelpAdapter mAdapter;
    private ExpandingGridView mGridView;
    /**
     * Both flags start true but onCreate overwrites them from resources, and onCreate runs before
     * onCreateView, so the resource values are the ones initActionList sees.
     */
    private boolean mShow71Manual = true;
    private boolean mShow51Manual = true;
    
    public HelpGridFragment() 
    {
    }
    
    @Override
    public void onAttach(Context context) 
    {
        super.onAttach(context);
        try 
        {
            // A failed cast is rethrown with the context's description, so a host that lacks the
            // interface fails at attach time instead of on the first tap.
            mListener = (IHelpGridFragmentListener) context;
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(context.toString() + " must implement IHelpGridFragmentListener");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // Tiles are added only in the layout callbacks below, which clear the adapter first.
        mAdapter = new HelpAdapter(getContext(), 0);
        // These booleans can differ by resource qualifier, so which manual tiles appear depends on
        // the device configuration.
        mShow51Manual = getResources().getBoolean(R.bool.show51Manual);
        mShow71Manual = getResources().getBoolean(R.bool.show71Manual);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.fragment_help_grid, container, false);

        // The layout must hold an ExpandingGridView with this id, or the cast throws.
        mGridView = (ExpandingGridView) view.findViewById(R.id.helpGridView);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setVerticalScrollBarEnabled(false);
        // The adapter is filled only after the grid has been laid out once. Clearing before addAll
        // keeps a repeated run from doubling the tiles: with both manual flags true the grid ends
        // up with exactly 7 tiles, and with both false it has 5.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                List<HelpItem> mActionList = initActionList();
                mAdapter.clear();
                mAdapter.addAll(mActionList);
                // The listener removes itself, so later layout passes such as scrolling or
                // resizing do not rebuild the list.
                mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return view;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()");
        // Registers the same one-shot refill, so the tiles are rebuilt after the grid is laid out
        // in the new configuration. This relies on mGridView having been set by onCreateView.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                List<HelpItem> mActionList = initActionList();
                mAdapter.clear();
                mAdapter.addAll(mActionList);
                mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    {
        // The position indexes the list most recently added from initActionList, so it follows the
        // tile order built there.
        HelpItem item = mAdapter.getItem(position);
        if (item != null) 
        {
            // execute gets the clicked cell view; every tile casts it to GridHelpView, so the
            // grid's cells must be GridHelpView instances.
            item.execute(v);
        }
    }
    
    /**
     * Convenience method to build the list of actions to be displayed in the grid view.
     */
    private List<HelpItem> initActionList() 
    {
        // A fresh list is built on each call, and the order of adds is the display order:
        // instructions for use, the optional 51 and 71 manuals, apps, request support, find a
        // distributor, give feedback.
        List<HelpItem> actionList = new ArrayList<>();
        
        // The instructions-for-use tile is always first. Like every tile here, it returns 0 for
        // its overlay and header text resources.
        actionList.add(new HelpItem() {
            @Override
            public void execute(View v) {
                // The cast works only because the adapter's cells are GridHelpView; only the image
                // view is passed on to the listener.
                GridHelpView gridView = (GridHelpView) v;
                View imageView = gridView.getImageView();
                mListener.onIfuSelected(imageView);
            }

            @Override
            public int getTitleResource() {
                return R.string.HelpInstructionsForUseKey;
            }

            @Override
            public int getIconResource() {
                return R.drawable.ic_app_manual;
            }

            @Override
            public int getOverlayResource() {
                return 0;
            }

            @Override
            public int getType() {
                return ITEM_TYPE_INSTRUCTION;
            }

            @Override
            public int getHeaderTextResource() {
                return 0;
            }
        });

        // Added only when the show51Manual resource is true. Hiding a manual shifts the positions
        // of every later tile: with the 51 manual hidden and the 71 manual shown, the apps tile
        // moves from index 3 to index 2.
        if (mShow51Manual)
        {
            actionList.add(new HelpItem()
            {
                @Override
                public void execute(View v)
                {
                    GridHelpView gridView = (GridHelpView) v;
                    View imageView = gridView.getImageView();
                    mListener.onTKSA51ManualSelected(imageView);
                }

                @Override
                public int getTitleResource()
                {
                    return R.string.DeviceNameTksa51Key;
                }

                @Override
                public int getIconResource()
                {
                    return R.drawable.ic_tksa51_manual;
                }

                @Override
                public int getOverlayResource()
                {
                    return 0;
                }

                @Override
                public int getType()
                {
                    return ITEM_TYPE_INSTRUCTION;
                }

                @Override
                public int getHeaderTextResource()
                {
                    return 0;
                }
            });
        }

        // Added only when the show71Manual resource is true, and always after the 51 manual tile
        // when both are shown.
        if (mShow71Manual)
        {
            actionList.add(new HelpItem()
            {
                @Override
                public void execute(View v)
                {
                    GridHelpView gridView = (GridHelpView) v;
                    View imageView = gridView.getImageView();
                    mListener.onTKSA71ManualSelected(imageView);
                }

                @Override
                public int getTitleResource()
                {
                    return R.string.DeviceNameTksa71Key;
                }

                @Override
                public int getIconResource()
                {
                    return R.drawable.ic_tksa71_manual;
                }

                @Override
                public int getOverlayResource()
                {
                    return 0;
                }

                @Override
                public int getType()
                {
                    return ITEM_TYPE_INSTRUCTION;
                }


                @Override
                public int getHeaderTextResource()
                {
                    return 0;
                }
            });
        }

        // The apps tile is always present and is the only tile whose type is ITEM_TYPE_APPS.
        actionList.add(new HelpItem()
        {
            @Override
            public void execute(View v)
            {
                GridHelpView gridView = (GridHelpView) v;
                View imageView = gridView.getImageView();
                mListener.onAppsSelected(imageView);
            }

            @Override
            public int getTitleResource()
            {
                return R.string.AppListTitleKey;
            }

            @Override
            public int getIconResource()
            {
                return R.drawable.ic_skf_apps;
            }

            @Override
            public int getOverlayResource()
            {
                return 0;
            }

            @Override
            public int getType()
            {
                return ITEM_TYPE_APPS;
            }


            @Override
            public int getHeaderTextResource()
            {
                return 0;
            }
        });

        // Forwards a tap to onRequestSupportSelected.
        actionList.add(new HelpItem() 
        {
            @Override
            public void execute(View v) 
            {
                GridHelpView gridView = (GridHelpView) v;
                View imageView = gridView.getImageView();
                mListener.onRequestSupportSelected(imageView);
            }
            
            @Override
            public int getTitleResource() 
            {
                return R.string.HelpRequestSupportKey;
            }
            
            @Override
            public int getIconResource() 
            {
                return R.drawable.requestsupportlinkthumbnail;
            }

            @Override
            public int getOverlayResource() 
            {
                return 0;
            }

            @Override
            public int getType() 
            {
                return ITEM_TYPE_INSTRUCTION;
            }

            @Override
            public int getHeaderTextResource() 
            {
                return 0;
            }
        });

        // Forwards a tap to onFindDistributorSelected.
        actionList.add(new HelpItem() 
        {
            @Override
            public void execute(View v) 
            {
                GridHelpView gridView = (GridHelpView) v;
                View imageView = gridView.getImageView();
                mListener.onFindDistributorSelected(imageView);
            }

            @Override
            public int getTitleResource() 
            {
                return R.string.HelpFindADistributorKey;
            }

            @Override
            public int getIconResource() 
            {
                return R.drawable.ic_find_distributor;
            }

            @Override
            public int getOverlayResource() 
            {
                return 0;
            }

            @Override
            public int getType() 
            {
                return ITEM_TYPE_INSTRUCTION;
            }

            @Override
            public int getHeaderTextResource() 
            {
                return 0;
            }
        });

        // Last tile in the grid; forwards a tap to onGiveFeedbackSelected.
        actionList.add(new HelpItem() 
        {
            @Override
            public void execute(View v) 
            {
                GridHelpView gridView = (GridHelpView) v;
                View imageView = gridView.getImageView();
                mListener.onGiveFeedbackSelected(imageView);
            }

            @Override
            public int getTitleResource() 
            {
                return R.string.FeedbackFormKey;
            }

            @Override
            public int getIconResource() 
            {
                return R.drawable.ic_give_feedback;
            }

            @Override
            public int getOverlayResource() 
            {
                return 0;
            }

            @Override
            public int getType() 
            {
                return ITEM_TYPE_INSTRUCTION;
            }

            @Override
            public int getHeaderTextResource() 
            {
                return 0;
            }
        });

        // Callers clear the adapter before adding this list, so the tiles it holds replace the
        // previous ones.
        return actionList;
    }
}
