package com.soltador.common.measurement;

import com.soltador.calculation.ICalculation;
import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.common.measurement.helper.DeviceDistanceHelper;
import com.soltador.common.measurement.helper.DeviceRotationHelper;
import com.soltador.common.measurement.listener.ICalculationsListener;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measurement.state.IStateMachine;
import com.soltador.common.service.DeviceType;
import com.soltador.objects.Machine;

/**
 * Runs a measurement: holds the units' rotation and distance helpers and the state machine, feeds
 * the recorded values into the calculation and broadcasts its results.
 */
public interface IMeasurementManager {
    void onResume();

    void onPause();

    void addListener(ICalculationsListener listener);

    void removeListener(ICalculationsListener listener);

    /**
     * Records the units' current values as the next position.
     *
     * @return true if the values were saved
     */
    boolean saveMeasuredValues();

    void setLiveValues();

    void broadcastValuesForShaftAlignment(double hAngle, double hOffset, double frontFootMove,
            double backFootMove, double vAngle, double vOffset, double frontFootShims,
            double backFootShims, double hRatio, double vRatio);

    void broadcastValues();

    void broadcastLiveValues();

    DeviceDistanceHelper getDeviceDistanceHelper(DeviceType type);

    DeviceRotationHelper getDeviceRotationHelper(DeviceType type);

    void setCalibrationData(DeviceType deviceType, CalibrationData calibrationData);

    void setFilterLength(float filterLength);

    void startMeasuring(boolean protractorMode);

    ICalculation getCalculations();

    void applyMachineSettings(Machine machine);

    IStateMachine getStateMachine();

    IMeasureState getCurrentMeasureState();
}
