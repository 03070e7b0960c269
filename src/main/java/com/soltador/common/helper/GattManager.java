/*
 * Keeps one BluetoothGatt per device key in static, process-wide maps. Storing a different
 * connection for a key disconnects and closes the previous one, and removing one key or clearing
 * all keys does the same for the connections they held.
 */
package com.soltador.common.helper;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.soltador.common.measuringunit.MeasuringUnitGattCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GattManager {
    public static final List<BluetoothGatt> gatts = new ArrayList<>();
    private static final Map<String, BluetoothGatt> GattStore = new HashMap<>();
    private static final Map<String, MeasuringUnitGattCallback> GattCallbacks = new HashMap<>();

    /**
     * Storing the same instance again returns early, so an active connection is not closed. The
     * log line dereferences gatt, so gatt must be non-null.
     */
    public static void storeGatt(String device, BluetoothGatt gatt, MeasuringUnitGattCallback callback) {
        BluetoothGatt oldGatt = GattStore.get(device);
        Log.d(GattManager.class.getSimpleName(), "New gatt " + gatt.getDevice().getAddress() + " " + gatt);
        if (oldGatt == gatt)
            return;
        if (oldGatt != null) {
            Log.d(GattManager.class.getSimpleName(), "Disconnecting gatt " + oldGatt);
            oldGatt.disconnect();
            oldGatt.close();
        }
        GattStore.put(device, gatt);
    }

    public static void removeCallback(MeasuringUnitGattCallback callback) {
    }

    /**
     * Disconnects and closes each stored connection before emptying the map, so nothing stays open
     * after the entries are dropped.
     */
    public static void clearGatts() {
        for (BluetoothGatt gatt : GattStore.values()) {
            Log.d(GattManager.class.getSimpleName(), "Gatt was not closed. Closing " + gatt.getDevice().getAddress());
            gatt.disconnect();
            gatt.close();
        }
        GattStore.clear();
    }

    /**
     * The entry is removed before closing, so getGatt returns null for this key afterward; an
     * unknown key does nothing.
     */
    public static void removeGatt(String device) {
        BluetoothGatt gatt = GattStore.remove(device);
        if (gatt == null)
            return;
        gatt.disconnect();
        gatt.close();
    }

    public static BluetoothGatt getGatt(String device) {
        return GattStore.get(device);
    }

    public static MeasuringUnitGattCallback getCallback(String device) {
        return GattCallbacks.get(device);
    }
}
