/*
 * Describes the standard Battery service and its Battery Level characteristic, and gives static
 * helpers that act on a live BluetoothGatt: turning level notifications on or off, requesting a
 * read, and decoding a received value into an int. The constructor registers the characteristic
 * with the service so it can be looked up by UUID. The helpers look up the service and
 * characteristic on the connection on each call and throw BleException when either is absent.
 */
package com.soltador.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BleBatteryService extends BleService
{
    //region Constants

    private static final String NAME = "Battery";

    public static final UUID UUID = java.util.UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    //endregion

    //region Constructor
    public BleBatteryService()
    {
        super(UUID, NAME);
        addCharacteristic(new BatteryLevelCharacteristic(this));
    }
    //endregion

    public static class BatteryLevelCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "Battery Level";

        public static final UUID UUID = java.util.UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
        /**
         * Client Characteristic Configuration descriptor; writing to it is what asks the device to
         * start or stop sending notifications.
         */
        public static final UUID NOTIFICATION_UUID = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        public BatteryLevelCharacteristic(BleService service)
        {
            super(service, UUID, NAME);
        }

        public static void startListening(BluetoothGatt gatt) throws BleException
        {
            enableListening(gatt, true);
        }

        public static void stopListening(BluetoothGatt gatt) throws BleException
        {
            enableListening(gatt, false);
        }

        private static void enableListening(BluetoothGatt gatt, boolean enable) throws BleException
        {
            // A null connection is ignored silently instead of throwing.
            if (null == gatt)
            {
                return;
            }
            BluetoothGattService serviceContainingCharacteristic = gatt.getService(BleBatteryService.UUID);
            if (null == serviceContainingCharacteristic)
            {
                throw new BleException("BLE Service did not contain the given service with UUID " + BleBatteryService.UUID);
            }
            BluetoothGattCharacteristic characteristic =
                    serviceContainingCharacteristic.getCharacteristic(BatteryLevelCharacteristic.UUID);
            if (null == characteristic)
            {
                throw new BleException("BLE Service did not contain the given characteristic with UUID " + BatteryLevelCharacteristic.UUID);
            }

            // Enables local delivery of notifications to the callback; the device is asked to send
            // them only by the descriptor write below.
            gatt.setCharacteristicNotification(characteristic, enable);

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BatteryLevelCharacteristic.NOTIFICATION_UUID);

            if (enable)
            {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            else
            {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }

            gatt.writeDescriptor(descriptor);
        }


        /**
         * Reads the level from the first byte as unsigned: 0x64 gives 100 and 0xFF gives 255
         * rather than -1; null or empty input gives 0.
         */
        public static int getLevel(byte[] value)
        {
            int result = 0;
            if (null != value)
            {
                if (value.length != 0)
                {
                    result = value[0] & 0xff;
                }
            }
            return result;
        }

        public static void read(BluetoothGatt gatt) throws BleException
        {
            // Only issues the request; the value arrives later in the connection callback and can
            // then be decoded with getLevel.
            read(gatt, BleBatteryService.UUID, BatteryLevelCharacteristic.UUID);
        }
    }
}
