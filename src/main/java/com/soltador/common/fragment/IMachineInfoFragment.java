package com.soltador.common.fragment;

import android.app.Fragment;

import com.soltador.objects.Machine;

/**
 * The machine information screens (the measurement's machine info and the library's details).
 */
public interface IMachineInfoFragment {

    /**
     * Implemented by the activity that hosts a machine information fragment. The fragment reports
     * the user's requests and the edited machine through it.
     */
    interface IMachineInformationFragmentListener extends IPhotoRequester {

        /**
         * The machine entered on the screen, handed back when the user is done.
         */
        void onMachineInformation(Machine machine);

        /**
         * Asks for the tolerances of the coupling with the given index to be edited.
         */
        void onEditTolerances(int couplingIndex);

        void onEditThermalGrowthCompensation();

        void onEditTargetValues();

        /**
         * A distance of the machine was changed.
         */
        void onUpdateDistances();

        /**
         * The vertical adjustment method (live shims or chocks) was changed.
         */
        void onUpdateLiveChocks();

        /**
         * The coupling diameter was changed.
         */
        void onUpdateCouplingDiameter();

        /**
         * Asks to scan a QR tag and load the machine that carries it.
         */
        void onScanQrCode();

        /**
         * Asks to scan a QR tag for the current machine; hasTag tells whether it already has one,
         * which can then be removed.
         */
        void onLaunchQrReader(boolean hasTag);

        void onFragmentOnCreateOptionsMenu(Fragment fragment);
    }
}
