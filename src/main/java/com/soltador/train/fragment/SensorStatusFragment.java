package com.soltador.train.fragment;

import com.soltador.common.fragment.sensorstatus.AbstractSensorStatusFragment;

/**
 * The machine train app's sensor status dialog; all rows come from AbstractSensorStatusFragment.
 */
public class SensorStatusFragment extends AbstractSensorStatusFragment {

    public static SensorStatusFragment newInstance() {
        return new SensorStatusFragment();
    }
}
