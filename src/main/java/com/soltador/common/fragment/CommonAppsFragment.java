/*
 * Shows buttons for six related apps, each opening that app's store page. onViewCreated gives
 * every button its label and icon and routes all clicks to this fragment's onClick, which finds
 * the clicked view by identity among the six fields and passes the matching package name to
 * launchPackageOnPlay. The toolbar is set in onStart, with a Done action that finishes the
 * activity.
 */
package com.soltador.common.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.soltador.common.R;
import com.soltador.common.view.TitledButton;
import com.soltador.utilities.Log;

/**
 * One click listener serves all six app buttons.
 */
public class CommonAppsFragment extends ToolbarDialogFragment implements
		View.OnClickListener {
	
	public static final String TAG = CommonAppsFragment.class.getSimpleName();
	
	/**
	 * Package names are appended to the store URLs built in launchPackageOnPlay.
	 */
	private static final String SHAFT_ALIGNMENT_PACKAGE = "com.soltador.shaftalignment";
	
	private static final String SOFT_FOOT_PACKAGE = "com.soltador.softfoot";
	
	private static final String VALUES_PACKAGE = "com.soltador.values";
	
	private static final String VERTICAL_SHAFT_ALIGNMENT_PACKAGE = "com.soltador.vertical";
	
	private static final String SPACER_SHAFT_ALIGNMENT_PACKAGE = "com.soltador.spacershaft";
	
	private static final String MACHINE_TRAIN_SHAFT_ALIGNMENT_PACKAGE = "com.soltador.train";
	
	// Apps
	private TitledButton mShaftAlignmentView;
	
	private TitledButton mSoftfootAppView;
	
	private TitledButton mValuesAppView;

	private TitledButton mVerticalShaftAlignmentAppView;

	private TitledButton mSpacedShaftAligmentAppView;

	private TitledButton mMachineTrainShaftAlignmentAppView;

	public CommonAppsFragment() {
		// Required empty public constructor
	}

	/**
	 * Returns a new fragment with no arguments on each call.
	 */
	public static CommonAppsFragment getInstance() {

		return new CommonAppsFragment();

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.v(TAG, "onViewCreated()");
		
		// These IDs must exist in fragment_common_apps; a missing one leaves a null field and the
		// setData call below throws.
		mShaftAlignmentView = (TitledButton) view.findViewById(R.id.shaftAlignmentApp);
		
		mSoftfootAppView = (TitledButton) view.findViewById(R.id.softFootApp);
		
		mVerticalShaftAlignmentAppView = (TitledButton) view.findViewById(R.id.verticalShaftAlignmentApp);
		
		mSpacedShaftAligmentAppView = (TitledButton) view.findViewById(R.id.spacerShaftAlingmentApp);
		
		mMachineTrainShaftAlignmentAppView = (TitledButton) view.findViewById(R.id.machineTrainShaftAlignmentApp);

		mValuesAppView = (TitledButton) view.findViewById(R.id.valuesApp);
		
		mShaftAlignmentView.setData(
			R.string.AppShaftAlignment, 
			R.drawable.ic_launcher_shaft_alignment
		);
		mSoftfootAppView.setData(
			R.string.AppSoftFoot, 
			R.drawable.ic_launcher_soft_foot
		);
		mVerticalShaftAlignmentAppView.setData(
                R.string.AppVerticalShaftAlignment,
                R.drawable.ic_launcher_vertical_shaft_alignment
        );
		mSpacedShaftAligmentAppView.setData(
                R.string.AppSpacedShaftAlignment,
                R.drawable.ic_launcher_spacer_shaft_alignment
        );
		mMachineTrainShaftAlignmentAppView.setData(
                R.string.AppMachineTrainShaftAlignment,
                R.drawable.ic_launcher_machine_train_shaft_alignment
        );
		mValuesAppView.setData(
			R.string.AppValues, 
			R.drawable.ic_launcher_values
		);
		
		// All six buttons share this fragment as listener; onClick tells them apart.
		mShaftAlignmentView.setOnClickListener(this);
		
		mSoftfootAppView.setOnClickListener(this);

        mVerticalShaftAlignmentAppView.setOnClickListener(this);
		
		mSpacedShaftAligmentAppView.setOnClickListener(this);

        mMachineTrainShaftAlignmentAppView.setOnClickListener(this);
		
		mValuesAppView.setOnClickListener(this);

	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Set in onStart, so the toolbar is applied again each time the fragment becomes visible.
		setupToolbar();
	}
	
	/**
	 * Setup Toolbar navigation and menu  
	 * 
	 */
	private void setupToolbar() {
		
		Log.d(TAG, "setupToolbar()");
		
		setUp(
			getString(R.string.DoneKey), 
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			}
		);
		
		setTitle(getString(R.string.AppListTitleKey));
		setSubTitle(null);
		setNext(null);
		
	}

	@Override
	public int getLayout() {
		return R.layout.fragment_common_apps;
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick()");
		// Compared by reference; a view that is none of the six is ignored.
		if(mShaftAlignmentView == v) {
			launchPackageOnPlay(SHAFT_ALIGNMENT_PACKAGE);
		} else if(mSoftfootAppView == v){
			launchPackageOnPlay(SOFT_FOOT_PACKAGE);
		} else if(mVerticalShaftAlignmentAppView == v) {
            launchPackageOnPlay(VERTICAL_SHAFT_ALIGNMENT_PACKAGE);
		} else if(mSpacedShaftAligmentAppView == v) {
            launchPackageOnPlay(SPACER_SHAFT_ALIGNMENT_PACKAGE);
		} else if(mMachineTrainShaftAlignmentAppView == v) {
            launchPackageOnPlay(MACHINE_TRAIN_SHAFT_ALIGNMENT_PACKAGE);
		} else if(mValuesAppView == v){
			launchPackageOnPlay(VALUES_PACKAGE);
		}
	}
	
    /**
     * Opens the store page of the given package,
     * using the market:// intent if possible
     * 
     * @param appPackageName
     */
    private void launchPackageOnPlay(String appPackageName){
    	
    	Log.d(TAG, "launchPackageOnPlay() " + appPackageName);
    	
        try {
        	
            startActivity(new Intent(Intent.ACTION_VIEW, 
            	Uri.parse("market://details?id="+appPackageName))
           );
            
        } catch (ActivityNotFoundException anfe) {
        	
            // If no activity handles this URL either, the exception is not caught here.
            startActivity(new Intent(Intent.ACTION_VIEW, 
            	Uri.parse("https://play.google.com/store/apps/details?id="+appPackageName))
           );
            
        }
        
    }
    
}
