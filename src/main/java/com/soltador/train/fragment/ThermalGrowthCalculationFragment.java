/*
 * Shows the thermal growth calculation for one machine train. The train arrives as a Parcelable
 * argument and is restored in onCreate. It is then handed to the single
 * ThermalGrowthCalculationCard, which also produces the Bundle that getCalculatedResults returns.
 */
package com.soltador.train.fragment;

import android.os.Bundle;
import android.view.View;

import com.soltador.common.fragment.CommonCalculationsFragment;
import com.soltador.train.R;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.views.cards.ThermalGrowthCalculationCard;

/**
 * The thermal growth screen of a machine train: one ThermalGrowthCalculationCard, whose
 * calculate button returns the train with its target values.
 */
public class ThermalGrowthCalculationFragment<T extends MachineTrain> extends CommonCalculationsFragment {

    /**
     * Filled by an unchecked cast in onCreate; the argument holds a MachineTrain, so a narrower T
     * is not checked at that point.
     */
    T mMachineTrain;

    public static ThermalGrowthCalculationFragment newInstance(MachineTrain machineTrain) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_MACHINE, machineTrain);

        ThermalGrowthCalculationFragment fragment = new ThermalGrowthCalculationFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    public ThermalGrowthCalculationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the train is already set for anything that the
        // base class's onCreate calls.
        mMachineTrain = (T) getArguments().getParcelable(ARG_MACHINE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.ThermalGrowthKey);
    }

    @Override
    protected void updateCards(Object object) {
    }

    @Override
    protected void addCards() {
        addCardFragments(ThermalGrowthCalculationCard.newInstance(mMachineTrain));
    }

    @Override
    public Bundle getCalculatedResults() {
        ThermalGrowthCalculationCard card = (ThermalGrowthCalculationCard) getCard(ThermalGrowthCalculationCard.class);
        // Returns null when no card of this class is attached, so callers must allow for a missing
        // result.
        return card != null ? card.getCalculatedResults() : null;
    }
}
