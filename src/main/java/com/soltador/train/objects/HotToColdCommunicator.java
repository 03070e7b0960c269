/*
 * A callback that hands a HotAndColdDataModel from the hot-measurement items to whoever implements
 * it.
 */
package com.soltador.train.objects;

public interface HotToColdCommunicator {
    void receiveDataFromHotMeasurementItems(HotAndColdDataModel hotAndColdDataModel);
}
