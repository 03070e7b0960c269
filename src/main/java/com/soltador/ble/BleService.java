/*
 * Base for a described GATT service: holds its UUID and name, and a map from characteristic UUID
 * to the BleCharacteristic objects that subclasses register in their constructors.
 */
package com.soltador.ble;

import java.util.HashMap;
import java.util.UUID;

public abstract class BleService
{
    //region Private member variables
    private final UUID mUuid;
    private final String mName;
    private HashMap<UUID, BleCharacteristic> mCharacteristics = new HashMap<>();
    //endregion

    //region Constructor
    public BleService(UUID service, String name)
    {
        mUuid = service;
        mName = name;
    }
    //endregion

    //region Getters and Setters
    public UUID getUuid()
    {
        return mUuid;
    }

    public String getName()
    {
        return mName;
    }
    //endregion

    //region Characteristic access
    protected void addCharacteristic(BleCharacteristic characteristic)
    {
        // Adding a second characteristic with the same UUID replaces the first.
        mCharacteristics.put(characteristic.getUuid(), characteristic);
    }

    public BleCharacteristic getCharacteristicBasedOnUuid(UUID uuid)
    {
        // Returns null for a UUID that was never registered.
        return mCharacteristics.get(uuid);
    }
    //endregion
}
