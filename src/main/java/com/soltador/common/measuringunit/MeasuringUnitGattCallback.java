package com.soltador.common.measuringunit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Message;

import com.soltador.utilities.Log;

import java.lang.ref.WeakReference;

/**
 * Turns GATT callbacks into Handler messages with BleMeasuringUnit's HANDLER_* codes. The callback
 * arguments are packed into an Object array, with ints boxed as Integer.
 */
public class MeasuringUnitGattCallback extends BluetoothGattCallback {
    private WeakReference<Handler> mHandlerReference = new WeakReference<>(null);
    private String mLogName;
    private boolean mIsCancelled;
    private Handler mHandler;

    public MeasuringUnitGattCallback(Handler handler, String logName){
        mHandlerReference = new WeakReference<>(handler);
        mLogName = logName;
        mHandler = handler;
    }

    private Handler getHandler() {
        return mHandlerReference.get();
    }

    /**
     * Cancel the gatt callback. Connection state changes and service discovery results are
     * ignored afterwards.
     */
    public void cancel() {
        Log.v(mLogName, "cancel() " + this);
        // Only connection-state and service-discovery callbacks check this flag. Reads, writes,
        // notifications and descriptor writes are still forwarded.
        mIsCancelled = true;
    }

    public void teardown() {
        mHandlerReference = new WeakReference<>(null);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        // If the request was cancelled don't do anything.
        if (mIsCancelled)
            return;

        sendMessage(BleMeasuringUnit.HANDLER_CONNECTION_STATE_CHANGE, new Object[] { gatt, status, newState });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // If the request was cancelled don't do anything.
        if (mIsCancelled)
            return;

        // Failed discovery sends no message, so the receiver gets no failure notice from this
        // callback.
        if (status == BluetoothGatt.GATT_SUCCESS)
            sendMessage(BleMeasuringUnit.HANDLER_SERVICES_DISCOVERED, new Object[] { gatt, status });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        sendMessage(BleMeasuringUnit.HANDLER_CHARACTERISTIC_READ, new Object[] { gatt, characteristic, status});
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        sendMessage(BleMeasuringUnit.HANDLER_CHARACTERISTIC_WRITE, new Object[] { gatt, characteristic, status });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        sendMessage(BleMeasuringUnit.HANDLER_CHARACTERISTIC_CHANGED, new Object[] { gatt, characteristic });
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        sendMessage(BleMeasuringUnit.HANDLER_DESCRIPTOR_WRITE, new Object[] { gatt, descriptor, status });
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Log.v(mLogName, "onReliableWriteCompleted StatusRequest: " + status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {}



    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    private void sendMessageDelayed(int state, Object obj, long delayMillisec) {
        // Messages go through the handler, so the handler thread receives callbacks that arrive
        // on a binder thread. After teardown there is no handler and nothing is sent.
        Handler handler = getHandler();
        if (handler == null)
            return;
        Message msg = handler.obtainMessage(state, obj);

        // A zero delay sends the message at once. Any other value queues it for later.
        if (delayMillisec == 0) {
            msg.sendToTarget();
        } else {
            handler.sendMessageDelayed(msg, delayMillisec);
        }
    }

    private void sendMessage(int state, Object obj) {
        sendMessageDelayed(state, obj, 0);
    }
}
