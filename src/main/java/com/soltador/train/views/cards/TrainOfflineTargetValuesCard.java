/*
 * Offline card that lists a machine train's couplings so their target values can be edited. In
 * onResume it takes the machine from the hosting EditTargetValuesActivity and the parent fragment
 * as the receiver of edits. It then builds a TargetValuesCouplingsAdapter with this card as
 * listener. Each coupling change the adapter reports is passed on, with its index, to the parent
 * fragment. onCreateView has to run before onResume so the list exists, and reset or focus calls
 * need the adapter that onResume creates.
 */
package com.soltador.train.views.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soltador.common.application.TksaApplication;
import com.soltador.common.view.cards.OffLineTargetValuesCard;
import com.soltador.train.EditTargetValuesActivity;
import com.soltador.train.IOnTrainTargetValuesChangedListener;
import com.soltador.train.R;
import com.soltador.train.TargetValuesCouplingsAdapter;
import com.soltador.train.fragment.EditTargetValuesFragment;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.utilities.Log;

/****************************************************************************/
/**
 * Offline Target Values Card
 */
/****************************************************************************/
public class TrainOfflineTargetValuesCard extends OffLineTargetValuesCard implements IOnTrainTargetValuesChangedListener {

    public final static String TAG = "TrainOfflineTargetValuesCard";
    /**
     * Set in onCreateView and given a fresh adapter on every resume.
     */
    RecyclerView rvCouplings;
    private TargetValuesCouplingsAdapter mAdapter;
    private IUpdateTemporaryMachine updateTemporaryMachine;

    /**********************************************************************//**
     * Instantiates a new offline target values card
     *
     */
    public static TrainOfflineTargetValuesCard newInstance() {
        Bundle args = new Bundle();
        TrainOfflineTargetValuesCard fragment = new TrainOfflineTargetValuesCard();
        fragment.setArguments(args);
        return fragment;
    }

    /**********************************************************************//**
     * Override to inflate the card and its couplings list
     *
     * @return the view
     *
     * @remarks Specialization for offline target values
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.off_line_target_values_card_machine_train,
                container, false);
        rvCouplings = (RecyclerView) rootView.findViewById(R.id.couplings);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The parent fragment must be an EditTargetValuesFragment, or this cast throws.
        this.updateTemporaryMachine = (EditTargetValuesFragment) getParentFragment();
        // mPaperMachine is inherited, and the casts below require the activity's machine to be a
        // MachineTrain.
        this.mPaperMachine = ((EditTargetValuesActivity) getActivity()).getMachine();
        Log.d(TAG, "MachineCouplings " + ((MachineTrain) mPaperMachine).getCouplings().size());
        for (MachineCoupling coupling : ((MachineTrain) mPaperMachine).getCouplings()) {
            Log.d(TAG, " Angle " + coupling.getTargetHorizontalAngle());
            Log.d(TAG, "Offset " + coupling.getTargetHorizontalOffset());


        }

        // The list shows the activity's machine couplings, and the adapter also receives the
        // machine held by the application. Rebuilding the adapter on each resume picks up the
        // activity's current couplings.
        mAdapter = new TargetValuesCouplingsAdapter(((MachineTrain) mPaperMachine).getCouplings(), this, getContext(), getMachineTrain());
        rvCouplings.setAdapter(mAdapter);
    }

    private MachineTrain getMachineTrain() {
        return (MachineTrain) getTksaApplication().getMachine();
    }

    private TksaApplication getTksaApplication() {
        return (TksaApplication) getActivity().getApplication();
    }

    /**
     * Left empty without calling super, so the base class's onViewCreated does not run for this
     * card.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onTrainTargetValuesUpdated(int index, MachineCoupling machineCoupling) {
        Log.d(TAG, "onTrainTargetValuesUpdated");

        // Hands the edited coupling and its position to the parent fragment.
        this.updateTemporaryMachine.updateTemporaryMachine(index, machineCoupling);

    }

    /**
     * Needs onResume to have run first, since mAdapter is only created there.
     */
    public void resetTargetValues() {
        mAdapter.resetTargetValues();
        clearAllFocus();
    }

    @Override
    public void clearAllFocus() {
        Log.d(TAG, "clearAllFocus ");
        mAdapter.clearFocus();
    }

    /**
     * Implemented by the parent fragment to receive each coupling edit together with its index in
     * the train.
     */
    public interface IUpdateTemporaryMachine {
        void updateTemporaryMachine(int index, MachineCoupling machineCoupling);
    }
}
