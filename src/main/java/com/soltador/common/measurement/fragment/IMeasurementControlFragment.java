package com.soltador.common.measurement.fragment;

import android.view.View;

import com.soltador.common.measurement.listener.ICalculationsListener;
import com.soltador.common.measurement.listener.IDeviceDistanceListener;
import com.soltador.common.measurement.listener.IDeviceRotationListener;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.listener.IToleranceLimitListener;

/**
 * The control bar of the measurement screen: it follows the states, the units' rotation, laser
 * position and tolerance, and the calculated values, and tells its IFragmentListeners of the
 * user's buttons.
 */
public interface IMeasurementControlFragment extends View.OnClickListener, IMeasureStateListener,
        IDeviceRotationListener, IDeviceDistanceListener, IToleranceLimitListener,
        ICalculationsListener {

    void addMeasureButtonListener(IFragmentListener fragmentListener);

    /**
     * Told of the buttons of the control bar.
     */
    interface IFragmentListener {
        /**
         * A recording has been made (Record pressed and the measuring time passed).
         */
        void onMeasureButtonClicked();

        void onMeasurementDone();

        void onStartAlignment();

        void onRemeasure();

        void openSensorStatus();
    }
}
