/*
 * Shows a card that lists per-foot values for a machine train in a RecyclerView and hands the
 * edited train back to the hosting activity. newInstance stores the train as the "ARG_MACHINE"
 * argument. onCreateView reads it back, gives it to FeetValuesAdapter together with the scroll
 * view, and wires the calculate button. On click, getCalculatedResults has the adapter update the
 * train and bundles it under "MACHINE_TRAIN". The activity then finishes with that bundle as its
 * result.
 */
package com.soltador.train.views.cards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.train.FeetValuesAdapter;
import com.soltador.train.R;
import com.soltador.train.TargetValuesCouplingsAdapter;
import com.soltador.train.objects.MachineTrain;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

public class CalculateFeetValuesCard extends FontHandlingFragment
{
	private static final String MACHINE_TRAIN = "MACHINE_TRAIN";

	private FeetValuesAdapter mFeetValuesAdapter;
	private RecyclerView mRecyclerView;
	private ScrollView scrollView;
	MachineTrain machineTrain;

	/**
	 * The train goes in under "ARG_MACHINE", the key onCreateView reads back, so the fragment must
	 * be built here or given that argument before its view is created.
	 */
	public static CalculateFeetValuesCard newInstance(MachineTrain machineTrain)
	{
		Bundle args = new Bundle();
		args.putParcelable("ARG_MACHINE", machineTrain);
		CalculateFeetValuesCard fragment = new CalculateFeetValuesCard();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.calculate_feet_values_card, container, false);
		ButtonRectangle calculate_button = view.findViewById(R.id.calculate_button);

		calculate_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The returned bundle becomes the extras of the activity result, and the activity
				// is finished in both branches.
				Bundle result = getCalculatedResults();
				if (result != null)
				{
					Intent data = new Intent();
					data.putExtras(result);
					getActivity().setResult(Activity.RESULT_OK, data);
				}
				else
				{
					getActivity().setResult(Activity.RESULT_CANCELED);
				}
				getActivity().finish();
			}
		});
		scrollView = view.findViewById(R.id.feet_target_scrollview);
		mRecyclerView = view.findViewById(R.id.rvGrowthAtFeet);
		machineTrain = getArguments().getParcelable("ARG_MACHINE");

		// The adapter gets the same train reference that getCalculatedResults later bundles.
		mFeetValuesAdapter=new FeetValuesAdapter(machineTrain,scrollView);

		mRecyclerView.setAdapter(mFeetValuesAdapter);
		return view;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{

		super.onViewCreated(view, savedInstanceState);
		TextView title = (TextView) setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
		// The header string is formatted with the offset unit reported by ValueFormatter for this
		// activity.
		title.setText(getString(R.string.FeetValuesHeaderKey, ValueFormatter.getInstance(getActivity()).getOffsetUnit()));
		setFont(view.findViewById(R.id.hint), FontHelper.FontStyle.LIGHT);
	}

	//Pushes the adapter's values into the machine train and returns it in a bundle
	public Bundle getCalculatedResults()
	{
		// This must run before the bundle is built, so the returned train carries the adapter's
		// values.
		mFeetValuesAdapter.updateMachineTrainValues();
		// Sets a listener on TargetValuesCouplingsAdapter whose only action is logging the
		// origin-selected flag under the "Target" tag.
		TargetValuesCouplingsAdapter.setListener(new TargetValuesCouplingsAdapter.FeetValuesListener()
		{
			@Override
			public void isFeetValuesUpdated(boolean isOriginSelected)
			{
				Log.d("Target","@Feet "+ isOriginSelected);
			}
		});

		Bundle result = new Bundle();
		result.putParcelable("MACHINE_TRAIN", machineTrain);
		return result;
	}


}
