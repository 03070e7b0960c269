/*
 * Lets the user edit the target angles and offsets of a machine train's couplings without changing
 * the application's current machine until save. onCreate takes that machine as the original and a
 * parcel-made copy as the temporary machine. The offline target-values card reports each edited
 * coupling through updateTemporaryMachine, which changes only the copy. hasValuesChanged compares
 * the two coupling by coupling, and resetTargetValues hands the reset to the card.
 */
package com.soltador.train.fragment;

import android.os.Bundle;
import android.os.Parcel;

import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CommonEditTargetValuesFragment;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.views.cards.TrainOfflineTargetValuesCard;
import com.soltador.utilities.Log;

import java.util.List;

public class EditTargetValuesFragment<T extends MachineTrain>  extends
        CommonEditTargetValuesFragment<T> implements TrainOfflineTargetValuesCard.IUpdateTemporaryMachine {

    public static final String TAG = "EditTargetValuesFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        com.soltador.utilities.Log.d(TAG, "onCreate()");
        // The card is created before super.onCreate, so the field is already set when the
        // superclass's onCreate runs.
        mOffLineTargetValuesCard = TrainOfflineTargetValuesCard.newInstance();
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("ARG_MACHINE")) {
            // The parcelled train is only logged. The values come from the application's current
            // machine; the edits go into a copy of it, so hasValuesChanged can tell them apart.
            MachineTrain train = getArguments().getParcelable("ARG_MACHINE");
            com.soltador.utilities.Log.d(TAG, "MachineCouplings T " + train.getCouplings().size());
            mOriginalValues = (T) ((TksaApplication) getActivity().getApplication()).getMachine();
            mTemporaryValues = getMachineClone(mOriginalValues);
            com.soltador.utilities.Log.d(TAG, "mTemporaryValues " + String.valueOf(mTemporaryValues) + " mOriginalValues " + String.valueOf(mOriginalValues));
        }
    }

    @Override
    protected void updateOffLineTargetValuesCard(T machineOBject) {
    }

    /**
     * Public entry point for refreshing the cards with a given machine.
     */
    public void updateTargetCards(T machineOBject){
        updateCards(machineOBject);
    }

    @Override
    protected T getMachineClone(T src) {

        com.soltador.utilities.Log.d(TAG, "@GgetMachineClone");
        // Writing the machine to a parcel and reading it back from position 0 builds a new object
        // graph, so edits to the copy leave the source's couplings untouched; the parcel is
        // recycled afterwards.
        Parcel parcel = Parcel.obtain();
        src.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T couplingClone = (T) MachineTrain.fromParcel(parcel);
        parcel.recycle();

        com.soltador.utilities.Log.d(TAG, "@GgetMachineClone couplings " + couplingClone.getCouplings().size());
        return couplingClone;
    }

    @Override
    protected boolean hasValuesChanged() {
        Log.d(TAG, "hasValuesChanged");
        boolean changed = false;
        List<MachineCoupling> temporaryCouplings = ((MachineTrain) mTemporaryValues).getCouplings();
        List<MachineCoupling> originalCouplings = ((MachineTrain) mOriginalValues).getCouplings();
        // Walks the temporary couplings by index, so the original must have at least as many; the
        // first coupling with any of the four targets different, such as a vertical offset moved
        // from 0 to 0.5, returns true, and equal targets everywhere return false.
        for (int i = 0; i < temporaryCouplings.size(); i++) {

            MachineCoupling temporaryCoupling = temporaryCouplings.get(i);
            MachineCoupling originalCoupling = originalCouplings.get(i);
            if (temporaryCoupling.getTargetHorizontalAngle() != originalCoupling.getTargetHorizontalAngle() ||
                    temporaryCoupling.getTargetHorizontalOffset() != originalCoupling.getTargetHorizontalOffset()
                    || temporaryCoupling.getTargetVerticalAngle() != originalCoupling.getTargetVerticalAngle() ||
                    temporaryCoupling.getTargetVerticalOffset() != originalCoupling.getTargetVerticalOffset()) {
                changed = true;
                break;
            }
        }
        return changed;
    }

    @Override
    public void updateTemporaryMachine(int id, MachineCoupling machineCoupling) {

        // id is the index into the temporary machine's coupling list; only the four target values
        // are copied in, and the coupling's other fields keep their values.
        MachineCoupling oldCoupling = ((MachineTrain) mTemporaryValues).getCouplings().get(id);

        oldCoupling.setTargetVerticalAngle(machineCoupling.getTargetVerticalAngle());
        oldCoupling.setTargetVerticalOffset(machineCoupling.getTargetVerticalOffset());
        oldCoupling.setTargetHorizontalAngle(machineCoupling.getTargetHorizontalAngle());
        oldCoupling.setTargetHorizontalOffset(machineCoupling.getTargetHorizontalOffset());


    }

    @Override
    protected void resetTargetValues() {
        ((TrainOfflineTargetValuesCard)mOffLineTargetValuesCard).resetTargetValues();

    }
}
