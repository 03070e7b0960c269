/*
 * Declares one BLE service with three characteristics, plus static helpers that drive those
 * characteristics over a connected BluetoothGatt. The constructor registers Page, Content and Key
 * with the service. Each helper finds this service by UUID on the connection, then finds its own
 * characteristic, and throws BleException if either is absent. The two writers set the default
 * write type and a value before queueing the request. The reader only queues a request, so its
 * bytes arrive later through the connection's callback. A null gatt makes each helper return
 * without doing anything.
 */
package com.soltador.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BleStorageService extends BleService {
	
	/**
	 * Message texts for the BleException that the three static helpers throw when the service or
	 * characteristic lookup fails.
	 */
	private static final String EXPECPTION_NO_CHARACTERISTIC = "No such characteristic";
	private static final String EXPECPTION_NO_SERVICE = "No such service";
	public	static final UUID 	UUID = java.util.UUID.fromString("F0BA0100-C6B5-11E2-8B8B-0800200C9A66");
	private static final String NAME = "Storage";

	public BleStorageService() {
		super(UUID, NAME);
        addCharacteristic(new PageCharacteristic(this));
        addCharacteristic(new ContentCharacteristic(this));
        addCharacteristic(new KeyCharacteristic(this));
		
	}
	

    public static class PageCharacteristic extends BleCharacteristic {
		public static final 	UUID UUID = java.util.UUID.fromString("F0BA0101-C6B5-11E2-8B8B-0800200C9A66");
    	public static final 	UUID DESCRIPTOR_UUID = java.util.UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    	private static final 	String NAME = "Page";


        public PageCharacteristic(BleService service) {
            super(service, UUID, NAME);
        }

		/**
		 * Only the low byte of page is sent. page & 0xFF turns 300 (0x12C) into 44 (0x2C) and -1
		 * into 255, so a page above 255 reaches the device as a wrapped value.
		 */
		public static void write(BluetoothGatt gatt,
				int page) throws BleException {
			if (gatt != null) {
				BluetoothGattService service = gatt
						.getService(BleStorageService.UUID);
				if (service == null) {
					throw new BleException(EXPECPTION_NO_SERVICE);
				}
				BluetoothGattCharacteristic characteristic = service
						.getCharacteristic(UUID);
				if (characteristic == null) {
					throw new BleException(EXPECPTION_NO_CHARACTERISTIC);
				}

				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				characteristic.setValue(new byte[] { (byte) (page & 0xFF) });

				gatt.writeCharacteristic(characteristic);
			}
		}
        
    }

	public static class ContentCharacteristic extends BleCharacteristic {
		public static final 	UUID UUID = java.util.UUID.fromString("F0BA0102-C6B5-11E2-8B8B-0800200C9A66");
    	private static final 	String NAME = "Content";


		public ContentCharacteristic(BleService service) {
			super(service, UUID, NAME);
		}

		public static void read(
				BluetoothGatt gatt) throws BleException {
			if (gatt != null) {
				BluetoothGattService service = gatt
						.getService(BleStorageService.UUID);
				if (service == null) {
					throw new BleException(EXPECPTION_NO_SERVICE);
				}
				BluetoothGattCharacteristic characteristic = service
						.getCharacteristic(UUID);
				if (characteristic == null) {
					throw new BleException(EXPECPTION_NO_CHARACTERISTIC);
				}

				// The call returns before any data is available; the characteristic's value is
				// delivered afterwards through the connection's BluetoothGattCallback.
				gatt.readCharacteristic(characteristic);
			}
		}
	}

	public static class KeyCharacteristic extends BleCharacteristic {
		public static final 	UUID UUID = java.util.UUID.fromString("F0BA0103-C6B5-11E2-8B8B-0800200C9A66");
		private static final 	String NAME = "Key";


		public KeyCharacteristic(BleService service) {
			super(service, UUID, NAME);
		}

		public static void write(BluetoothGatt gatt, byte[] key) throws BleException {
			// A null key, like a null gatt, skips the whole write without an exception.
			if (gatt != null && key != null) {
				BluetoothGattService service = gatt
						.getService(BleStorageService.UUID);
				if (service == null) {
					throw new BleException(EXPECPTION_NO_SERVICE);
				}
				BluetoothGattCharacteristic characteristic = service
						.getCharacteristic(UUID);
				if (characteristic == null) {
					throw new BleException(EXPECPTION_NO_CHARACTERISTIC);
				}

				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				// The whole array is set as the value, so the key's length decides the payload
				// size.
				characteristic.setValue(key);

				gatt.writeCharacteristic(characteristic);
			}
		}
    }
}
