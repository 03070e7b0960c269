/*
 * Hosts a single CalculateFeetValuesCard for a machine train taken from the fragment arguments,
 * under the title for target values from feet.
 */
package com.soltador.train.fragment;

import android.os.Bundle;
import android.view.View;

import com.soltador.common.fragment.CommonCalculationsFragment;
import com.soltador.train.R;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.views.cards.CalculateFeetValuesCard;

public class CalculateFeetValuesFragment<T extends MachineTrain>  extends CommonCalculationsFragment  {

    T mMachineTrain;

    public static CalculateFeetValuesFragment newInstance(MachineTrain machineTrain) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("ARG_MACHINE", machineTrain);

        CalculateFeetValuesFragment fragment = new CalculateFeetValuesFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    public CalculateFeetValuesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The train is read before super.onCreate, so mMachineTrain is already set for anything
        // the base class does during creation; the cast to T is unchecked.
        mMachineTrain = (T) getArguments().getParcelable("ARG_MACHINE");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.TargetValuesFromFeetKey);
    }

    @Override
    protected void updateCards(Object object) {

    }

    @Override
    protected void addCards() {
        // The card receives the same train that onCreate read from the arguments.
        addCardFragments(CalculateFeetValuesCard.newInstance(mMachineTrain));
    }

    @Override
    public Bundle getCalculatedResults() {
        return null;
    }
}
