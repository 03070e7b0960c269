/*
 * Models a custom 128-bit control service whose characteristic UUIDs differ only in the first
 * group (F0BA0001 to F0BA0008), registering all eight at construction. Only some carry static
 * helpers: charging status can be subscribed to and read, external power can be written and
 * decoded, and the two subsystem versions can be read and decoded as text. The helpers act on a
 * live BluetoothGatt, look up the service and characteristic on each call, and throw BleException
 * when either is missing. The decoders work on the value held by the characteristic.
 */
package com.soltador.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BleControlService extends BleService
{
    //region Constants
    private static final String NAME = "Control";

    /**
     * The characteristics below reuse this UUID's tail and increment its leading group.
     */
    public static final UUID UUID = java.util.UUID.fromString("F0BA0000-C6B5-11E2-8B8B-0800200C9A66");
    //endregion

    //region Constructor
    public BleControlService()
    {
        super(UUID, NAME);

        // Each entry is keyed by its UUID, so getCharacteristicBasedOnUuid can map a callback's
        // characteristic back to one of these objects.
        addCharacteristic(new IdleTimeoutCharacteristic(this));
        addCharacteristic(new ChargingStatusCharacteristic(this));
        addCharacteristic(new ExternalPowerCharacteristic(this));
        addCharacteristic(new SoftwareShutdownCharacteristic(this));
        addCharacteristic(new BatteryMinLevelStartupBleCharacteristic(this));
        addCharacteristic(new BatteryLevelShutdownCharacteristic(this));
        addCharacteristic(new SubsystemHwVersionCharacteristic(this));
        addCharacteristic(new SubsystemSwVersionCharacteristic(this));
    }
    //endregion

    protected static String byteArrayToString(byte[] value)
    {
        // Decodes with the platform default charset; null input yields null rather than an empty
        // string.
        String result = null;
        if (null != value)
        {
            result = new String(value);
        }
        return result;
    }


    /**
     * Registered for lookup only; its UUID is private and it offers no read or write helper.
     */
    public static class IdleTimeoutCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "Idle Timeout";

        private static final UUID UUID = java.util.UUID.fromString("F0BA0001-C6B5-11E2-8B8B-0800200C9A66");

        public IdleTimeoutCharacteristic(BleService service)
        {
            super(service, UUID, NAME);
        }
    }

    public static class ChargingStatusCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "Charging Status";

        public static final UUID UUID = java.util.UUID.fromString("F0BA0002-C6B5-11E2-8B8B-0800200C9A66");
        /**
         * Client Characteristic Configuration descriptor used to switch device notifications on
         * and off.
         */
        public static final UUID NOTIFICATION_UUID = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        /**
         * Only bit 0 of the first byte is read as the charging flag; other bits are ignored.
         */
        private static final int CHARGING_BITMASK = 0x01;

        public ChargingStatusCharacteristic(BleService service)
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

        /**
         * Returns quietly for a null connection. Otherwise local notification delivery is set
         * first, and then the descriptor is written so the device is asked to start or stop
         * sending.
         */
        public static void enableListening(BluetoothGatt gatt, boolean enable) throws BleException
        {
            if (null == gatt)
            {
                return;
            }
            BluetoothGattService serviceContainingCharacteristic = gatt.getService(BleControlService.UUID);
            if (null == serviceContainingCharacteristic)
            {
                throw new BleException("BLE Service did not contain the given service with UUID " + BleControlService.UUID);
            }
            BluetoothGattCharacteristic characteristic =
                    serviceContainingCharacteristic.getCharacteristic(ChargingStatusCharacteristic.UUID);
            if (null == characteristic)
            {
                throw new BleException("BLE Service did not contain the given characteristic with UUID " + ChargingStatusCharacteristic.UUID);
            }

            gatt.setCharacteristicNotification(characteristic, enable);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ChargingStatusCharacteristic.NOTIFICATION_UUID);
            if (enable)
            {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            else
            {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }

            // The descriptor write is asynchronous, and its outcome is reported through the GATT
            // callback.
            gatt.writeDescriptor(descriptor);
        }

        public static void read(BluetoothGatt gatt) throws BleException
        {
            // Only requests the value; once delivered, it can be decoded with isCharging.
            read(gatt, BleControlService.UUID, ChargingStatusCharacteristic.UUID);
        }

        /**
         * Tests the value cached on the characteristic; a null characteristic or null value gives
         * false, and the first byte must exist.
         */
        public static boolean isCharging(BluetoothGattCharacteristic characteristic)
        {
            boolean result = false;
            if (   null != characteristic
                && null != characteristic.getValue()
                && CHARGING_BITMASK == (characteristic.getValue()[0] & CHARGING_BITMASK))
            {
                result = true;
            }
            return result;
        }

        /**
         * Example: a first byte of 0x03 masks to 0x01, so the result is true; 0x02 masks to 0x00,
         * so it is false; null or empty input gives false.
         */
        public static boolean isCharging(byte[] value)
        {
            boolean result = false;
            if (null != value)
            {
                if (value.length != 0)
                {
                    if (CHARGING_BITMASK == (value[0] & CHARGING_BITMASK))
                    {
                        result = true;
                    }
                }
            }
            return result;
        }
    }

    public static class ExternalPowerCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "External Power";

        public static final UUID UUID = java.util.UUID.fromString("F0BA0003-C6B5-11E2-8B8B-0800200C9A66");
        /**
         * Bit 0 of the first byte; write sets the whole byte to exactly this mask, and read tests
         * only this bit.
         */
        private static final int ENABLED_BITMASK = 0x01;
        public ExternalPowerCharacteristic(BleService service)
        {
            super(service, UUID, NAME);
        }

        /**
         * Sends a single byte, 0x01 to enable or 0x00 to disable. A null gatt returns without
         * writing; a missing service or characteristic throws BleException.
         */
        public static void write(BluetoothGatt gatt, boolean enable) throws BleException
        {
            if (null == gatt)
            {
                return;
            }
            BluetoothGattService serviceContainingCharacteristic = gatt.getService(BleControlService.UUID);
            if (null == serviceContainingCharacteristic)
            {
                throw new BleException("BLE Service did not contain the given service with UUID " + BleControlService.UUID);
            }
            BluetoothGattCharacteristic characteristic =
                    serviceContainingCharacteristic.getCharacteristic(ExternalPowerCharacteristic.UUID);
            if (null == characteristic)
            {
                throw new BleException("BLE Service did not contain the given characteristic with UUID " + ExternalPowerCharacteristic.UUID);
            }
            if (enable)
            {
                byte[] value = new byte[1];
                value[0] = (byte) ENABLED_BITMASK;
                characteristic.setValue(value);
            }
            else
            {
                byte[] value = new byte[1];
                value[0] = (byte) 0;
                characteristic.setValue(value);
            }
            // The default write type asks the device for a write response, so completion is
            // confirmed through the GATT callback.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gatt.writeCharacteristic(characteristic);
        }
        /**
         * Decodes rather than reads: it looks only at the value already cached on the
         * characteristic, so 0x01 gives true and 0x00 gives false, while a null characteristic or
         * null value gives false.
         */
        public static boolean read(BluetoothGattCharacteristic characteristic)
        {
            boolean result = false;
            if (   null != characteristic
                && null != characteristic.getValue()
                && ENABLED_BITMASK == (characteristic.getValue()[0] & ENABLED_BITMASK))
            {
                result = true;
            }
            return result;
        }

    }

    /**
     * Like IdleTimeoutCharacteristic, present only so that its UUID maps to a named entry.
     */
    public static class SoftwareShutdownCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "Software Shutdown";

        private static final UUID UUID = java.util.UUID.fromString("F0BA0004-C6B5-11E2-8B8B-0800200C9A66");

        public SoftwareShutdownCharacteristic(BleService service)
        {
            super(service, UUID, NAME);
        }
    }

    /**
     * Registered for name lookup only, with no helpers.
     */
    public static class BatteryMinLevelStartupBleCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "Battery Min Level Startup";

        private static final UUID UUID = java.util.UUID.fromString("F0BA0005-C6B5-11E2-8B8B-0800200C9A66");

        public BatteryMinLevelStartupBleCharacteristic(BleService service)
        {
            super(service, UUID, NAME);
        }
    }

    /**
     * No helpers; the private UUID serves only the service's lookup table.
     */
    public static class BatteryLevelShutdownCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "Battery Level Shutdown";

        private static final UUID UUID = java.util.UUID.fromString("F0BA0006-C6B5-11E2-8B8B-0800200C9A66");


        public BatteryLevelShutdownCharacteristic(BleService service)
        {
            super(service, UUID, NAME);
        }
    }

    /**
     * Version text is requested with read and turned into a String by getSubsystemHwRevision from
     * the characteristic's cached bytes.
     */
    public static class SubsystemHwVersionCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "Subsystem Hardware Version";

        public static final UUID UUID = java.util.UUID.fromString("F0BA0007-C6B5-11E2-8B8B-0800200C9A66");

        public SubsystemHwVersionCharacteristic(BleService service)
        {
            super(service, UUID, NAME);
        }

        public static void read(BluetoothGatt gatt) throws BleException
        {
            read(gatt, BleControlService.UUID, SubsystemHwVersionCharacteristic.UUID);
        }
        public static String getSubsystemHwRevision(BluetoothGattCharacteristic characteristic)
        {
            String result = null;
            if (null != characteristic)
            {
                // A null characteristic and a null value both produce null.
                result = byteArrayToString(characteristic.getValue());
            }
            return result;
        }
    }

    /**
     * Same pattern as the hardware version, for the software version characteristic F0BA0008.
     */
    public static class SubsystemSwVersionCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "Subsystem Software Version";

        public static final UUID UUID = java.util.UUID.fromString("F0BA0008-C6B5-11E2-8B8B-0800200C9A66");

        public SubsystemSwVersionCharacteristic(BleService service)
        {
            super(service, UUID, NAME);
        }

        public static void read(BluetoothGatt gatt) throws BleException
        {
            read(gatt, BleControlService.UUID, SubsystemSwVersionCharacteristic.UUID);
        }
        public static String getSubsystemSwRevision(BluetoothGattCharacteristic characteristic)
        {
            String result = null;
            if (null != characteristic)
            {
                // Unlike the serial number in the device information service, no characters are
                // stripped here.
                result = byteArrayToString(characteristic.getValue());
            }
            return result;
        }
    }
}
