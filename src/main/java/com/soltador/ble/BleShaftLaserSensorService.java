/*
 * Describes a custom laser sensor service with three registered characteristics and decodes their
 * notification payloads. YValue and AccelerometerCharacteristic subscribe through the shared
 * private start and stop helpers, which look up the characteristic on the connection and write one
 * byte to its configuration descriptor. The decoders then read little-endian fields from the
 * received byte arrays. LaserEffect is registered only.
 */
package com.soltador.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class BleShaftLaserSensorService extends BleService
{
    //region Constants
    public static final UUID UUID = java.util.UUID.fromString("F0BA1100-C6B5-11E2-8B8B-0800200C9A66");
    private static final String NAME = "Laser Sensor";
    //endregion

    //region Constructor
    public BleShaftLaserSensorService()
    {
        super(UUID, NAME);
        addCharacteristic(new YValue(this));
        addCharacteristic(new AccelerometerCharacteristic(this));
        addCharacteristic(new LaserEffect(this));
    }
    //endregion

    private static void startListening(BluetoothGatt gatt, UUID characteristicUuid, UUID descriptorUUid)
    {
        // Any null argument makes the call a no-op; unlike the other services, a missing service
        // or characteristic is not turned into BleException.
        if (null == gatt || null == characteristicUuid || null == descriptorUUid)
        {
            return;
        }
        BluetoothGattCharacteristic gattCharacteristic = gatt.getService(BleShaftLaserSensorService.UUID)
                .getCharacteristic(characteristicUuid);
        gatt.setCharacteristicNotification(gattCharacteristic, true);
        BluetoothGattDescriptor gattStartStopDescriptor = gattCharacteristic.getDescriptor(descriptorUUid);
        // Writes a single byte, 0x01, as the descriptor value rather than the
        // BluetoothGattDescriptor constants.
        gattStartStopDescriptor.setValue(new byte[]{0x01});
        gatt.writeDescriptor(gattStartStopDescriptor);
    }

    private static void stopListening(BluetoothGatt gatt, UUID characteristicUuid, UUID descriptorUUid)
    {
        if (null == gatt || null == characteristicUuid || null == descriptorUUid)
        {
            return;
        }
        BluetoothGattCharacteristic gattCharacteristic = gatt.getService(BleShaftLaserSensorService.UUID)
                .getCharacteristic(characteristicUuid);
        gatt.setCharacteristicNotification(gattCharacteristic, false);
        BluetoothGattDescriptor gattStartStopDescriptor = gattCharacteristic.getDescriptor(descriptorUUid);
        // Mirror of start: 0x00 is written after local delivery is switched off.
        gattStartStopDescriptor.setValue(new byte[]{0x00});
        gatt.writeDescriptor(gattStartStopDescriptor);
    }
    protected static int convertU16toInt(byte[] values, int offset)
    {
        // Unsigned 16-bit little-endian: bytes {0x34, 0x12} give 0x34 + (0x12 << 8) = 4660. Each
        // byte is masked so values above 0x7F are not sign-extended, and offset+1 must lie inside
        // the array.
        return ((short) values[offset] & 0xff) + (((short) values[offset+1] & 0xff) << 8);
    }
    public static class YValue extends BleCharacteristic
    {
        private static final String NAME = "Y value";

        private static final UUID NOTIFICATION_UUID = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        public static final UUID UUID = java.util.UUID.fromString("F0BA1101-C6B5-11E2-8B8B-0800200C9A66");

        /**
         * Valid raw Y readings lie in 240..62976 inclusive; anything outside becomes NaN in the
         * getters.
         */
        private static final int MIN_Y_VALUE = 0x00f0;
        private static final int MAX_Y_VALUE = 0xf600;
        /**
         * Payload layout: Y1 in bytes 0-1, Y2 in bytes 2-3, and a 32-bit float amplification in
         * bytes 4-7.
         */
        private static final int OFFSET_Y1 = 0;
        private static final int OFFSET_Y2 = 2;
        private static final int OFFSET_AMPLIFICATION = 4;
        /**
         * Bounds for the sum Y1 + Y2 checked by isY1AndY2WithinRange.
         */
        private static final int MAX_SUM = 73000;
        private static final int MIN_SUM = 35000;

        public YValue(BleService bleService)
        {
            super(bleService, UUID, NAME);
        }

        public static void startListening(BluetoothGatt gatt)
        {
            BleShaftLaserSensorService.startListening(gatt, UUID, NOTIFICATION_UUID);
        }

        public static void stopListening(BluetoothGatt gatt)
        {
            BleShaftLaserSensorService.stopListening(gatt, UUID, NOTIFICATION_UUID);
        }

        public static double getY1Value(byte[] bytes)
        {
            // Example: bytes {0x10, 0x27} give 10000, returned as 10000.0; {0x00, 0x00} gives 0,
            // which is below 240, so the result is NaN.
            int value = convertU16toInt(bytes, OFFSET_Y1);
            if (value < MIN_Y_VALUE || value > MAX_Y_VALUE)
            {
                return Double.NaN;
            }
            return value;
        }

        public static double getY2Value(byte[] bytes)
        {
            int value = convertU16toInt(bytes, OFFSET_Y2);
            if (value < MIN_Y_VALUE || value > MAX_Y_VALUE)
            {
                return Double.NaN;
            }
            return value;
        }

        public static double getAmplification(byte[] bytes)
        {
            // Reads an IEEE float from bytes 4..7 in little-endian order, so the array needs at
            // least 8 bytes.
            return ByteBuffer.wrap(bytes,OFFSET_AMPLIFICATION,4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        }

        /**
         * Example: 20000 + 30000 = 50000 lies in 35000..73000, so the result is true; a NaN input
         * makes the sum NaN, and both comparisons are then false.
         */
        public boolean isY1AndY2WithinRange(double y1, double y2)
        {
            double summ = y1 + y2;
            return summ >= MIN_SUM && summ <= MAX_SUM;
        }
    }

    public static class AccelerometerCharacteristic extends BleCharacteristic
    {
        private static final String NAME = "Accelerometer Characteristic";

        public AccelerometerCharacteristic(BleService bleService)
        {
            // UUID is the static field declared below; static initialization finishes before any
            // constructor runs, so it is already set here.
            super(bleService, UUID, NAME);
        }

        public static final UUID UUID = java.util.UUID.fromString("F0BA1102-C6B5-11E2-8B8B-0800200C9A66");
        private static final UUID NOTIFICATION_UUID = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        public static void startListening(BluetoothGatt gatt)
        {
            BleShaftLaserSensorService.startListening(gatt, UUID, NOTIFICATION_UUID);
        }

        public static void stopListening(BluetoothGatt gatt)
        {
            BleShaftLaserSensorService.stopListening(gatt, UUID, NOTIFICATION_UUID);
        }

        /**
         * X, Y and Z are consecutive 16-bit fields at offsets 0, 2 and 4.
         */
        public static double getX(byte[] value)
        {
            return convertValue(0, value);
        }

        public static double getY(byte[] value)
        {
            return convertValue(2, value);
        }

        public static double getZ(byte[] value)
        {
            return convertValue(4, value);
        }

        // Little-endian signed 16-bit value, scaled to the range -2.0 .. 2.0
        private static double convertValue(int offset, byte[] value)
        {
            if (null == value)
            {
                // A null payload reads as 0 on every axis instead of throwing.
                return 0;
            }
            // The cast to short restores the sign: {0x00, 0x40} is 16384, about 1.0; {0x00, 0x80}
            // is -32768, about -2.00006.
            return 2.0 * (short) (value[offset] & 0xff | (value[offset+1] & 0xff) << 8) / 32767.0;
        }

    }

    /**
     * Registered for lookup only, with no subscription or decoding helpers.
     */
    public static class LaserEffect extends BleCharacteristic
    {
        private static final String NAME = "Laser effect";

        public LaserEffect(BleService bleService)
        {
            super(bleService, UUID, NAME);
        }

        public static final UUID UUID = java.util.UUID.fromString("F0BA1106-C6B5-11E2-8B8B-0800200C9A66");
    }
}
