/*
 * Builds the Bluetooth measuring unit that matches the advertised name of a discovered device. It
 * returns null when the name is not one of the three known names.
 */
package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

public class MeasuringUnitFactory {
    private static final String TAG = MeasuringUnitFactory.class.getSimpleName();

    public static BleMeasuringUnit construct(Context context, BluetoothDevice bluetoothDevice) {
        // The name may be null. Calling equals on the literal handles this, so a null name falls
        // through to the unknown branch.
        String deviceName = bluetoothDevice.getName();
        BleMeasuringUnit measuringUnit;

        if ("TKSA 51".equals(deviceName))
            measuringUnit = new Tksa51(bluetoothDevice);
        else if ("TKSA 71".equals(deviceName))
            measuringUnit = new Tksa71(bluetoothDevice);
        else if ("ShaftLaser".equals(deviceName))
            measuringUnit = new ShaftLaser(bluetoothDevice);
        else {
            // The caller receives null and must check for it.
            Log.w(TAG, "Unknown device type");
            measuringUnit = null;
        }


        return measuringUnit;
    }
}
