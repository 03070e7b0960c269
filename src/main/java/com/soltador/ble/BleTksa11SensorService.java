/*
 * Decodes readings from a two-characteristic sensor service and switches their notifications on a
 * connected BluetoothGatt. The constructor registers the accelerometer and the inductive
 * characteristic. Each characteristic has startListening and stopListening, which turn local
 * notification on or off and write 1 or 0 into the descriptor named by NOTIFICATION_UUID.
 * Notification payloads are handed to the static getters as raw byte arrays. The inductive getters
 * read two 3-byte channel values and two status bytes, and the accelerometer getters read three
 * 16-bit axes. The getters hold no state, so they can be called in any order on the same array.
 */
package com.soltador.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public class BleTksa11SensorService extends BleService {

	public	static final 	UUID UUID = java.util.UUID.fromString("F0BA1000-C6B5-11E2-8B8B-0800200C9A66");
	private static final 	String NAME = "Sensor";
    
    public BleTksa11SensorService() {
		super(UUID, NAME);
        addCharacteristic(new AccelerometerCharacteristic(this));
        addCharacteristic(new InductiveCharacteristic(this));
    }
	
	public static class InductiveCharacteristic extends BleCharacteristic {
		public static final 	UUID UUID = java.util.UUID.fromString("F0BA1001-C6B5-11E2-8B8B-0800200C9A66");
    	private static final 	UUID NOTIFICATION_UUID = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
		/**
		 * Mask compared against the status byte; only bit 6 decides the status, and the other bits
		 * of that byte are ignored.
		 */
		private static final 	short STATUS_BIT = (short)0x40; 

		/**
		 * Payload layout: the channel A value is in bytes 0-2 and its status in byte 3; the
		 * channel B value is in bytes 4-6 and its status in byte 7. A full payload is therefore 8
		 * bytes.
		 */
		private static final int OFFSET_VALUE_A = 0;
		private static final int OFFSET_VALUE_B = 4;
		private static final int OFFSET_STATUS_VALUE_A = 3;
		private static final int OFFSET_STATUS_VALUE_B = 7;
		private static final 	String NAME = "Inductive sensor";

        public InductiveCharacteristic(BleService service) {
            super(service, UUID, NAME);
        }
		
		public static void startListening(
				BluetoothGatt gatt) {
			// A null gatt is the only case that returns quietly. The service and characteristic
			// must exist on this connection, because getService and getCharacteristic are chained
			// without a null check.
			if (gatt != null) {
				BluetoothGattCharacteristic characteristic = gatt
						.getService(BleTksa11SensorService.UUID)
						.getCharacteristic(UUID);
				gatt.setCharacteristicNotification(characteristic, true);
				BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(NOTIFICATION_UUID);
				descriptor.setValue(new byte[] { 1 });
				gatt.writeDescriptor(descriptor);
			}
		}
        
        public static void stopListening(
				BluetoothGatt gatt) {
			// Undoes startListening in the same order: local notification is turned off first,
			// then 0 is written to the descriptor.
			if (gatt != null) {
				BluetoothGattCharacteristic characteristic = gatt
						.getService(BleTksa11SensorService.UUID)
						.getCharacteristic(UUID);
				gatt.setCharacteristicNotification(characteristic, false);
				BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(NOTIFICATION_UUID);
				descriptor.setValue(new byte[] { 0 });
				gatt.writeDescriptor(descriptor);
			}
		}
	 

		/** Gets the distance value for channel A */
		public static double getA(byte[] value) {
			// A null payload reads as distance 0; a non-null one must hold at least 3 bytes for
			// channel A.
			if (value == null) {
				return 0;
			}
			return convertDoubleValue(value, OFFSET_VALUE_A);
		}

		/** Gets the distance value for channel B */
		public static double getB(byte[] value) {
			// Channel B reads bytes 4-6, so a non-null payload needs at least 7 bytes here.
			if (value == null) {
				return 0;
			}
			return convertDoubleValue(value, OFFSET_VALUE_B);
		}

		/** Gets the sensor status for channel A. */
		public static boolean getStatusA(byte[] value) {
			// A null payload reports the status as false; otherwise byte 3 must exist (byte 7 for
			// channel B).
			if (value == null) {
				return false;
			}
			return convertBooleanValue(value, OFFSET_STATUS_VALUE_A);
		}

		/** Gets the sensor status for channel B. */
		public static boolean getStatusB(byte[] value) {
			if (value == null) {
				return false;
			}
			return convertBooleanValue(value, OFFSET_STATUS_VALUE_B);
		}

		private static boolean convertBooleanValue(byte[] value, int offset) {
			// Example: a status byte of 0xC1 gives 0xC1 & 0x40 = 0x40, which equals STATUS_BIT, so
			// the result is true; 0x81 gives 0 and false.
			return STATUS_BIT == (value[offset] & 0x40);
		}

		/** Converts three big-endian bytes into a value scaled to the range 0..6. */
		private static double convertDoubleValue(byte[] value, int offset) {
			// Casting each byte to short sign-extends it, so the mask after each shift is what
			// keeps only its 8 bits. Bytes 0x80 0x00 0x00 give alpha 8388608.
			double alpha = ((short) value[offset + 0] << 16 & 0x00ff0000)
					+ 
					((short) value[offset + 1] << 8 & 0x0000ff00)
					+
					((short) value[offset + 2] & 0x000000ff);
			// Dividing by 0xFFFFFF (16777215) maps the 24-bit maximum to exactly 6. The example
			// alpha 8388608 gives about 3.0000002.
			return (alpha * 6) / 0x00FFFFFF;
		}

	}

	public static class AccelerometerCharacteristic extends BleCharacteristic {
		public static final 	UUID UUID = java.util.UUID.fromString("F0BA1002-C6B5-11E2-8B8B-0800200C9A66");
    	private static final 	UUID NOTIFICATION_UUID = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    	private static final 	String NAME = "Accelerometer sensor";

        public AccelerometerCharacteristic(BleService service) {
            super(service, UUID, NAME);
        }
		
		public static void startListening(
				BluetoothGatt gatt) {
			if (gatt != null) {
				BluetoothGattCharacteristic characteristic = gatt
						.getService(BleTksa11SensorService.UUID)
						.getCharacteristic(UUID);
				gatt.setCharacteristicNotification(characteristic, true);
				BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(NOTIFICATION_UUID);
				descriptor.setValue(new byte[] { 1 });
				gatt.writeDescriptor(descriptor);
			}
		}
        
        public static void stopListening(
				BluetoothGatt gatt) {
			if (gatt != null) {
				BluetoothGattCharacteristic characteristic = gatt
						.getService(BleTksa11SensorService.UUID)
						.getCharacteristic(UUID);
				gatt.setCharacteristicNotification(characteristic, false);
				BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(NOTIFICATION_UUID);
				descriptor.setValue(new byte[] { 0 });
				gatt.writeDescriptor(descriptor);
			}
		}
        /** Gets the X acceleration value in G */
		public static double getX(byte[] value) {
			int offset = 0;
			return convertValue(offset, value);
		}

		/** Gets the Y acceleration value in G */
		public static double getY(byte[] value) {
			int offset = 2;
			return convertValue(offset, value);
		}

		/** Gets the Z acceleration value in G */
		public static double getZ(byte[] value) {
			int offset = 4;
			return convertValue(offset, value);
		}

		/**
		 * Decodes a signed 16-bit little-endian value at offset. X, Y and Z occupy bytes 0-1, 2-3
		 * and 4-5, so getZ needs at least 6 bytes; a null payload gives 0 g.
		 */
		private static double convertValue(int offset, byte[] value) {
			if (value == null) {
				return 0;
			}
			// The high byte comes from offset + 1, and the cast to short restores the sign. Bytes
			// 0x00 0x40 give 16384, about 1.00003 g; bytes 0x00 0x80 give -32768, about -2.00006
			// g.
			return (short) (((short) value[offset + 1] & 0xFF) << 8 | ((short) value[offset] & 0xFF)) * 2.0 / 32767.0;
			// 32767: max value +-2g
			// 2: is nummer of g 
			// We use only +-2g, so max is -2g to 2g
		}
	}
}
