/*
 * Describes the standard Device Information service and five of its text characteristics,
 * registering all five at construction. The model, serial, hardware and firmware entries each pair
 * a static read, which only requests the value on a live BluetoothGatt, with a static getter that
 * turns the characteristic's cached bytes into a String. The manufacturer entry has neither. The
 * serial number getter also strips every character that is not an ASCII letter or digit.
 */
package com.soltador.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class BleDeviceInformationService extends BleService
{
    //region Constants
    private static final String NAME = "Device Information";

    /**
     * The 16-bit Device Information UUID 0x180A expanded onto the Bluetooth base UUID.
     */
    public static final UUID UUID = java.util.UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    //endregion

    //region Constructor
    public BleDeviceInformationService()
    {
        super(UUID, NAME);

        addCharacteristic(new ManufacturerCharacteristic(this));
        addCharacteristic(new ModelNumberCharacteristic(this));
        addCharacteristic(new SerialNumberCharacteristic(this));
        addCharacteristic(new HardwareRevisionCharacteristic(this));
        addCharacteristic(new FirmwareRevisionCharacteristic(this));
    }
    //endregion

    protected static String byteArrayToString(byte[] value)
    {
        String result = null;
        if (null != value)
        {
            // Uses the platform default charset; a null value gives null, and an empty array gives
            // an empty string.
            result = new String(value);
        }
        return result;
    }

    protected static String onlyAlphaNumeric(String str)
    {
        String result = null;
        if (null != str)
        {
            // Example: "SN-0042 7" becomes "SN00427". Spaces, punctuation, control characters such
            // as a trailing NUL, and non-ASCII letters are all removed, and null stays null.
            result = str.replaceAll("[^a-zA-Z0-9]", "");
        }
        return result;
    }


    public static class ManufacturerCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "Manufacturer Name";

        /**
         * Private UUID: the entry exists only in the service's lookup map.
         */
        private static final UUID UUID = java.util.UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

        public ManufacturerCharacteristic(BleService service)
        {
            super(service, UUID, NAME);
        }
    }

    public static class ModelNumberCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "Model Number";

        public static final UUID UUID = java.util.UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

        public ModelNumberCharacteristic(BleService service)
        {
            super(service, UUID, NAME);
        }

        /**
         * Returns null for a null characteristic or a null cached value; otherwise it returns the
         * bytes as decoded text, with no trimming.
         */
        public static String getModelNo(BluetoothGattCharacteristic characteristic)
        {
            String result = null;
            if (null != characteristic)
            {
                result = byteArrayToString(characteristic.getValue());
            }
            return result;
        }
        /**
         * Issues an asynchronous read; a missing service or characteristic throws BleException
         * through the shared BleCharacteristic.read.
         */
        public static void read(BluetoothGatt gatt) throws BleException
        {
            read(gatt, BleDeviceInformationService.UUID, ModelNumberCharacteristic.UUID);
        }
    }

    public static class SerialNumberCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "Serial Number";

        public static final UUID UUID = java.util.UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

        public SerialNumberCharacteristic(BleService service)
        {
            super(service, UUID, NAME);
        }

        public static String getSerialNo(BluetoothGattCharacteristic characteristic)
        {
            String result = null;
            if (null != characteristic)
            {
                // The decoded text passes through onlyAlphaNumeric, so both null cases still end
                // in null.
                result = onlyAlphaNumeric(byteArrayToString(characteristic.getValue()));
            }
            return result;
        }

        public static void read(BluetoothGatt gatt) throws BleException
        {
            read(gatt, BleDeviceInformationService.UUID, SerialNumberCharacteristic.UUID);
        }
    }

    public static class HardwareRevisionCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "Hardware Revision";

        public static final UUID UUID = java.util.UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

        public HardwareRevisionCharacteristic(BleService service)
        {
            super(service, UUID, NAME);
        }

        /**
         * Same decoding as the model number: raw bytes to text, and null in gives null out.
         */
        public static String getHardwareRevision(BluetoothGattCharacteristic characteristic)
        {
            String result = null;
            if (null != characteristic)
            {
                result = byteArrayToString(characteristic.getValue());
            }
            return result;
        }
        public static void read(BluetoothGatt gatt) throws BleException
        {
            // Fails with BleException when the connected device lacks the service or this
            // characteristic.
            read(gatt, BleDeviceInformationService.UUID, HardwareRevisionCharacteristic.UUID);
        }
    }

    public static class FirmwareRevisionCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "Firmware Revision";

        public static final UUID UUID = java.util.UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

        public FirmwareRevisionCharacteristic(BleService service)
        {
            super(service, UUID, NAME);
        }

        /**
         * Decodes the cached value without filtering, unlike getSerialNo.
         */
        public static String getFirmwareRevision(BluetoothGattCharacteristic characteristic)
        {
            String result = null;
            if (null != characteristic)
            {
                result = byteArrayToString(characteristic.getValue());
            }
            return result;
        }
        public static void read(BluetoothGatt gatt) throws BleException
        {
            // Only requests the value; the decoded text is available once the GATT callback has
            // filled the characteristic.
            read(gatt, BleDeviceInformationService.UUID, FirmwareRevisionCharacteristic.UUID);
        }
    }

}
