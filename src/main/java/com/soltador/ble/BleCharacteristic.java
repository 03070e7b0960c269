/*
 * Base for one GATT characteristic entry, holding its owning service, UUID and display name, plus
 * the shared static read used by the per-characteristic read helpers. That read finds the service,
 * then the characteristic, on the connection and asks it to read.
 */
package com.soltador.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

abstract public class BleCharacteristic
{
    //region Private member variables
    private final BleService mService;
    private final UUID mUuid;
    private final String mName;
    //endregion

    //region Constructor
    public BleCharacteristic(BleService service, UUID characteristic, String name)
    {
        mService = service;
        mUuid = characteristic;
        mName = name;
    }
    //endregion

    //region Getters and Setters
    public BleService getService()
    {
        return mService;
    }

    public UUID getUuid()
    {
        return mUuid;
    }

    public String getName()
    {
        return mName;
    }
    //endregion

    //region Shared code for all characteristics and services
    public static void read(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) throws BleException
    {
        // A missing service or characteristic is reported as BleException with the UUID in the
        // message; unlike the listening helpers, gatt must not be null here.
        BluetoothGattService serviceContainingCharacteristic = gatt.getService(serviceUuid);
        if (null == serviceContainingCharacteristic)
        {
            throw new BleException("BLE Service did not contain the given service with UUID " + serviceUuid);
        }
        BluetoothGattCharacteristic characteristic =
                serviceContainingCharacteristic.getCharacteristic(characteristicUuid);
        if (null == characteristic)
        {
            throw new BleException("BLE Service did not contain the given characteristic with UUID " + characteristicUuid);
        }
        // The read completes asynchronously; the value is delivered to the connection's callback,
        // not returned.
        gatt.readCharacteristic(characteristic);
    }
    //endregion
}
