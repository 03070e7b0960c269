/*
 * Decodes readings from a laser sensor service and sends commands to it over a connected
 * BluetoothGatt. The constructor registers the Y value, accelerometer and laser effect
 * characteristics. Notification switching is shared: each characteristic's startListening and
 * stopListening pass its own UUID and descriptor UUID to the private helpers. Those helpers look
 * up this service and the characteristic, switch local notification, and write 1 or 0 to the
 * descriptor. Notification payloads go to the static getters, which decode little-endian fields
 * without keeping state. LaserEffect.write queues a one-byte on/off command.
 */
package com.soltador.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class BleTksa51SensorService extends BleService {
	
	public static final UUID UUID = java.util.UUID.fromString("F0BA1A00-C6B5-11E2-8B8B-0800200C9A66");
	private static final String NAME = "Laser Sensor";

	public BleTksa51SensorService() {
		super(UUID, NAME);
		
		addCharacteristic(new YValue(this));
		addCharacteristic(new AccelerometerCharacteristic(this));
		addCharacteristic(new LaserEffect(this));
	}

	private static void startListening(BluetoothGatt gatt, UUID characteristicUUID, UUID NOTIFICATION_UUID) {
		// A null argument of any kind makes the call do nothing. The service, characteristic and
		// descriptor themselves must exist, since their lookups are chained without checks.
		if (gatt != null && characteristicUUID != null && NOTIFICATION_UUID != null) {
			BluetoothGattCharacteristic characteristic = gatt.getService(BleTksa51SensorService.UUID).getCharacteristic(characteristicUUID);
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFICATION_UUID);
			descriptor.setValue(new byte[] { 1 });
			gatt.writeDescriptor(descriptor);
		}
	}
	
	private static void stopListening(BluetoothGatt gatt, UUID characteristicUUID, UUID NOTIFICATION_UUID) {
		if (gatt != null && characteristicUUID != null && NOTIFICATION_UUID != null) {
			// Same lookup as startListening; local notification goes off before 0 is written to
			// the descriptor.
			BluetoothGattCharacteristic characteristic = gatt.getService(BleTksa51SensorService.UUID).getCharacteristic(characteristicUUID);
			gatt.setCharacteristicNotification(characteristic, false);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFICATION_UUID);
			descriptor.setValue(new byte[] { 0 });
			gatt.writeDescriptor(descriptor);
		}
	}

	protected static int convertU16toInt(byte[] valueCode, int offset) {
		// Reads an unsigned little-endian 16-bit value from offset and offset + 1, with masking by
		// 0xFF dropping the sign that the short cast brings in. Bytes 0xF0 0x00 give 240 and 0x00
		// 0xF6 give 62976.
		return ((short) valueCode[offset + 0] & 0xFF) 
				| ((short) valueCode[offset + 1] & 0xFF) << 8;
	}
    
	public static class AccelerometerCharacteristic extends BleCharacteristic {
		public static final 	UUID UUID = java.util.UUID
				.fromString("F0BA1A02-C6B5-11E2-8B8B-0800200C9A66");
		private static final 	UUID NOTIFICATION_UUID = java.util.UUID
				.fromString("00002902-0000-1000-8000-00805f9b34fb");
    	private static final 	String NAME = "Accelerometer Characteristic";

		public AccelerometerCharacteristic(BleService service) {
			super(service, UUID, NAME);
		}

		public static void startListening(BluetoothGatt gatt) {
			BleTksa51SensorService.startListening(gatt, UUID, NOTIFICATION_UUID);
		}

		public static void stopListening(BluetoothGatt gatt) {
			BleTksa51SensorService.stopListening(gatt, UUID, NOTIFICATION_UUID);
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

		private static double convertValue(int offset, byte[] value) {
			// X, Y and Z sit at bytes 0-1, 2-3 and 4-5, so getZ needs a payload of at least 6
			// bytes; a null payload gives 0 g.
			if (value == null) {
				return 0;
			}
			// Example: bytes 0x00 0xC0 form 0xC000, which the short cast reads as -16384, giving
			// about -1.00003 g.
			return (short) (((short) value[offset + 1] & 0xFF) << 8 | ((short) value[offset] & 0xFF)) * 2.0 / 32767.0;
			// 32767: max value +-2g
			// 2: is nummer of g 
			// We use only +-2g, so max is -2g to 2g
			// The raw value is a signed 16-bit little-endian integer
		}
	}
    
	public static class YValue extends BleCharacteristic {
		public static final 	UUID UUID = java.util.UUID
				.fromString("F0BA1A01-C6B5-11E2-8B8B-0800200C9A66");
		private static final 	UUID NOTIFICATION_UUID = java.util.UUID
				.fromString("00002902-0000-1000-8000-00805f9b34fb");
    	private static final 	String NAME = "Y value";
    	/**
    	 * isY1AndY2WithinRange passes sums from MIN_SUM to MAX_SUM inclusive.
    	 */
    	private static final int MIN_SUM = 35000;
		/**
		 * Example for the sum bounds: 20000 and 20000 sum to 40000 and pass, while 10000 and 20000
		 * sum to 30000 and fail.
		 */
		private static final int MAX_SUM = 73000;
		/**
		 * Inclusive limits for each raw Y reading; outside 240 to 62976 the getters return NaN.
		 */
		private static final int MIN_Y_VALUE = 240;
		private static final int MAX_Y_VALUE = 62976;

		/**
		 * Payload layout: Y1 is in bytes 0-1, Y2 in bytes 2-3, and a 4-byte float in bytes 4-7.
		 */
		private static final int OFFSET_Y1 = 0;
		private static final int OFFSET_Y2 = 2;
		private static final int OFFSET_AMPLIFICATION = 4;

		public YValue(BleService service) {
			super(service, UUID, NAME);
		}

		public static void startListening(BluetoothGatt gatt) {
			BleTksa51SensorService.startListening(gatt, UUID, NOTIFICATION_UUID);
		}

		public static void stopListening(BluetoothGatt gatt) {
			BleTksa51SensorService.stopListening(gatt, UUID, NOTIFICATION_UUID);
		}
		/**
		 * A NaN argument makes the sum NaN and both comparisons false, so NaN readings are
		 * reported as out of range.
		 */
		public boolean isY1AndY2WithinRange(double y1, double y2) {
			// This is an instance method, unlike the static getters, so it needs a YValue object.
			// Only the sum is tested, so 240 and 40000 pass together because their total of 40240
			// lies inside the bounds.
			double sum = y1 + y2;
			if(!(sum >= MIN_SUM && sum <= MAX_SUM)) {
				return false;
			}
			return true;
		}

		/** Gets the Y1 value, or NaN if it is out of range. */
		public static double getY1Value(byte[] value) {
			// value must be non-null with at least 2 bytes. The bounds check runs on the decoded
			// integer: bytes 0xEF 0x00 give 239, which returns NaN.
			int y1 = BleTksa51SensorService.convertU16toInt(value, OFFSET_Y1);
			if (y1 < MIN_Y_VALUE || y1 > MAX_Y_VALUE) {
				return Double.NaN;
			}
			return y1;
		}

		/** Gets the Y2 value, or NaN if it is out of range. */
		public static double getY2Value(byte[] value) {
			// Reads bytes 2-3, so the payload needs at least 4 bytes.
			int y2 = BleTksa51SensorService.convertU16toInt(value, OFFSET_Y2);
			if (y2 < MIN_Y_VALUE || y2 > MAX_Y_VALUE) {
				return Double.NaN;
			}
			return y2;
		}

		/** Gets the {@code float} Amplification Value. */
		public static double getAmplification(byte[] value) {
			// wrap starts the buffer's position at offset 4, so getFloat reads bytes 4-7 as a
			// little-endian float, which is then widened to double. A payload shorter than 8 bytes
			// makes wrap throw.
			return ByteBuffer.wrap(value, OFFSET_AMPLIFICATION, 4)
					.order(ByteOrder.LITTLE_ENDIAN).getFloat();
		}  
	}

	public static class LaserEffect extends BleCharacteristic {
		public static final UUID UUID = java.util.UUID.fromString("F0BA1A06-C6B5-11E2-8B8B-0800200C9A66");
		private static final String NAME = "Laser effect";
     
        public LaserEffect(BleService service) {
            super(service, UUID, LaserEffect.NAME);
        }
        
		public static void write(BluetoothGatt gatt,
				boolean laserOn) {
			if (gatt != null) {
				// No write type is set here, so the characteristic's current one applies. The
				// service and characteristic must exist, as the lookup is chained without checks.
				BluetoothGattCharacteristic characteristic = gatt
						.getService(BleTksa51SensorService.UUID)
						.getCharacteristic(UUID);
				// true is sent as the single byte 1 and false as 0.
				if (laserOn) {
					characteristic.setValue(new byte[] { 1 });
				} else {
					characteristic.setValue(new byte[] { 0 });
				}
				gatt.writeCharacteristic(characteristic);
			}
		}
        
	}
}
