/*
 * Callback for a change to one coupling's target values, with an int naming the kind of change.
 */
package com.soltador.train;

import com.soltador.train.objects.MachineCoupling;

/**
 * Provide a listener for TrainTargetValues
 */
public interface IOnTrainTargetValuesChangedListener {

    void onTrainTargetValuesUpdated(int changedType, MachineCoupling machineCoupling);
}
