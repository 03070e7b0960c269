package com.soltador.common.fragment.sensorstatus;

import android.view.View;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.object.ShaftWarning;
import com.soltador.common.service.SensorState;

/**
 * What the sensor status dialog needs from its host activity: the units, their connection state,
 * the shaft warning, and the hardware selection and information screens.
 */
public interface SensorStatusFragmentListener {
    MeasuringUnit getUnitS();

    MeasuringUnit getUnitM();

    SensorState getSensorState();

    ShaftWarning getShaftWarning();

    void requestSelectHardware(View v);

    void requestShowInformation(View v);
}
