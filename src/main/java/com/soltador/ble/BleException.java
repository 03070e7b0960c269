/*
 * Checked exception raised when a GATT service or characteristic cannot be found.
 */
package com.soltador.ble;

public class BleException extends Exception
{
    //region Constructor
    public BleException(String message)
    {
        super(message);
    }
    //endregion
}
