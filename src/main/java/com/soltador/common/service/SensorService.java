/*
 * Runs a bound Android service that connects a pair of measuring units and relays their data to
 * client listeners through a state object that can be swapped. Binder calls arrive on binder
 * threads and become Messages posted to one background HandlerThread, and handleMessage either
 * maintains the remote listener lists there or forwards the request to mCurrentState. States act
 * back on the service through the inner StateMachine, which swaps the current state, exposes the
 * listener lists and schedules a repeating timer message. The application lifecycle listener
 * reconnects or disconnects the last client-chosen unit pair as the app becomes active or
 * inactive, and pauses or resumes the state as the measuring activity appears or disappears.
 * onCreate must run before any request, because it creates the handler that every request is
 * posted to.
 */
package com.soltador.common.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.soltador.common.application.ApplicationLifeCycleManager;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.state.ISensorServiceState;
import com.soltador.common.service.state.ISensorServiceStateMachine;
import com.soltador.common.service.state.IdleState;
import com.soltador.common.service.state.UninitializedState;
import com.soltador.utilities.Log;

/**
 * Acts as its own Handler.Callback, so every posted request ends up in handleMessage on the
 * background thread created in onCreate.
 */
public class SensorService
extends Service
implements Handler.Callback, ApplicationLifeCycleManager.ApplicationLifeCycleListener {

    private static final String TAG = SensorService.class.getSimpleName();

    /**
     * Demo event codes that clients pass through onDemoEvent; the service forwards the value
     * unchanged to the current state and interprets none of them itself.
     */
    public static final int DEMO_REQUEST_IDLE = 0;
    public static final int DEMO_REQUEST_START = 1;
    public static final int DEMO_REQUEST_9_O_CLOCK_FOUND = 2;
    public static final int DEMO_REQUEST_12_O_CLOCK_FOUND = 3;
    public static final int DEMO_REQUEST_3_O_CLOCK_FOUND = 4;
    public static final int DEMO_REQUEST_9_O_CLOCK_CORRECTED = 5;
    public static final int DEMO_REQUEST_12_O_CLOCK_CORRECTED = 6;
    public static final int DEMO_REQUEST_3_O_CLOCK_CORRECTED = 7;
    public static final int DEMO_REQUEST_ALIGN_VERTICAL = 8;
    public static final int DEMO_REQUEST_ALIGN_VERTICAL_CORRECTED = 9;
    public static final int DEMO_REQUEST_CONNECTING = 10;
    public static final int DEMO_REQUEST_ALIGN_HORIZONTAL = 11;
    public static final int DEMO_REQUEST_ALIGN_HORIZONTAL_CORRECTED = 12;
    public static final int DEMO_REQUEST_ALIGN_VERTICAL_ROTATION = 13;
    public static final int DEMO_REQUEST_ALIGN_HORIZONTAL_ROTATION = 14;
    public static final int DEMO_REQUEST_ALIGN_HORIZONTAL_NINE = 15;
    public static final int DEMO_REQUEST_FLL_FOUND = 20;
    public static final int DEMO_REQUEST_FLT_FOUND = 21;
    public static final int DEMO_REQUEST_BRL_FOUND = 22;
    public static final int DEMO_REQUEST_BRT_FOUND = 23;
    public static final int DEMO_REQUEST_FRL_FOUND = 24;
    public static final int DEMO_REQUEST_FRT_FOUND = 25;
    public static final int DEMO_REQUEST_BLL_FOUND = 26;
    public static final int DEMO_REQUEST_BLT_FOUND = 27;
    public static final int DEMO_REQUEST_FLL_CORRECTED = 28;
    public static final int DEMO_REQUEST_FLT_CORRECTED = 29;
    public static final int DEMO_REQUEST_BRL_CORRECTED = 30;
    public static final int DEMO_REQUEST_BRT_CORRECTED = 31;
    public static final int DEMO_REQUEST_FRL_CORRECTED = 32;
    public static final int DEMO_REQUEST_FRT_CORRECTED = 33;
    public static final int DEMO_REQUEST_BLL_CORRECTED = 34;
    public static final int DEMO_REQUEST_BLT_CORRECTED = 35;
    public static final int DEMO_REQUEST_ALIGN_AXIS_A = 36;
    public static final int DEMO_REQUEST_ALIGN_AXIS_B = 37;
    public static final int DEMO_REQUEST_ALIGN_ROTATE_TO_NINETY = 38;
    public static final int DEMO_REQUEST_ALIGN_ROTATE_TO_ONE_EIGHTY = 39;
    public static final int DEMO_REQUEST_ALIGN_SHIM_VERTICAL = 40;
    public static final int DEMO_REQUEST_6_O_CLOCK_FOUND = 41;

    /**
     * Activity name compared with the names the lifecycle manager reports; no other activity
     * triggers pause or resume.
     */
    private static final String MEASURE_ACTIVITY = "MeasureActivity";

    /**
     * Message what codes switched on in handleMessage, so each must be unique; removeTimer removes
     * every message with HANDLER_TIMER's value, so reusing that value would cancel other requests
     * too.
     */
    private static final int HANDLER_REGISTER_CONNECTION_LISTENER = 0;
    private static final int HANDLER_UNREGISTER_CONNECTION_LISTENER = 1;
    private static final int HANDLER_REGISTER_MOVABLE_ACCELEROMETER_LISTENER = 2;
    private static final int HANDLER_UNREGISTER_MOVABLE_ACCELEROMETER_LISTENER = 3;
    private static final int HANDLER_REGISTER_STATIONARY_ACCELEROMETER_LISTENER = 4;
    private static final int HANDLER_UNREGISTER_STATIONARY_ACCELEROMETER_LISTENER = 5;
    private static final int HANDLER_REGISTER_PHOTO_DIODE_LISTENER  = 6;
    private static final int HANDLER_UNREGISTER_PHOTO_DIODE_LISTENER = 7;
    private static final int HANDLER_REGISTER_BATTERY_LISTENER = 8;
    private static final int HANDLER_UNREGISTER_BATTERY_LISTENER = 9;
    private static final int HANDLER_CONNECT = 12;
    private static final int HANDLER_DISCONNECT = 13;
    private static final int HANDLER_GET_CALIBRATION_DATA = 14;
    private static final int HANDLER_TIMER = 15;
    private static final int HANDLER_ON_DEMO_EVENT = 23;
    private static final int HANDLER_CONTROL_LASER = 24;
    private static final int HANDLER_PAUSE = 25;
    private static final int HANDLER_RESUME = 26;
    private static final int HANDLER_GET_SELECTED_DEVICES = 27;

    /**
     * Assigned in onCreate, so every method that posts a message depends on onCreate having run
     * first.
     */
    private Handler mHandler;
    /**
     * Replaced only by StateMachine.onNextState; starts as UninitializedState in the constructor
     * and becomes IdleState in onCreate.
     */
    private ISensorServiceState mCurrentState;
    private StateMachine mStateMachine;
    private SensorServiceBinder mSensorServiceBinder;
    private RemoteCallbackList<IConnectionListener> mConnectionListeners;
    private RemoteCallbackList<IAccelerometerListener> mMovableAccelerometerListeners;
    private RemoteCallbackList<IAccelerometerListener> mStationaryAccelerometerListeners;
    private RemoteCallbackList<IPhotoDiodeListener> mPhotoDiodeListeners;
    private RemoteCallbackList<IBatteryListener> mBatteryListeners;

    /**
     * Last unit pair given by an external connect, guarded by this service's lock; kept when the
     * app goes inactive so onApplicationActive can reconnect to it, and cleared only by an
     * external disconnect.
     */
    private MeasuringUnit mMovable;
    private MeasuringUnit mStationary;

    private boolean mPendingResume;

    private ApplicationLifeCycleManager mLifeCycleManager;

    /**
     * Builds the state machine before the first state because the state is handed the machine; no
     * handler exists yet, so nothing may be posted here.
     */
    public SensorService() {
        Log.d(TAG, "SensorService()");

        mStateMachine = new StateMachine();
        mCurrentState = new UninitializedState(mStateMachine);

        mSensorServiceBinder = new SensorServiceBinder();
        mConnectionListeners = new RemoteCallbackList<>();
        mMovableAccelerometerListeners = new RemoteCallbackList<>();
        mStationaryAccelerometerListeners = new RemoteCallbackList<>();
        mPhotoDiodeListeners = new RemoteCallbackList<>();
        mBatteryListeners = new RemoteCallbackList<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives this same binder instance.
        return mSensorServiceBinder;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate()");
        // All state and listener-list access is confined to this thread, except the stored unit
        // pair, which binder threads also write under this service's lock. The binder methods run
        // on binder threads and only post messages here.
        HandlerThread handlerThread = new HandlerThread(SensorServiceBinder.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper(), this);

        // Runs onExitState on the uninitialized state and onEnterState on the idle one, then
        // forwards pause or resume according to the old state's isResumed flag.
        mStateMachine.onNextState(new IdleState(mStateMachine));

        mLifeCycleManager = new ApplicationLifeCycleManager(this);
        mLifeCycleManager.registerListener(this);
    }

    /**
     * Synchronized so the read of the stored pair uses the same lock as its writers; passes
     * external=false so the pair is reused and not overwritten. If no pair was stored, a connect
     * request with two nulls is still posted and the state decides what to do.
     */
    @Override
    public synchronized void onApplicationActive() {
        Log.v(TAG, "onApplicationActive()");
        connect(mMovable, mStationary, false);
    }

    @Override
    public void onApplicationInActive() {
        Log.v(TAG, "onApplicationInActive()");
        disconnect(false);
    }

    @Override
    public void onActivityActive(String activity) {
        Log.v(TAG, "onActivityActive() " + activity);
        if (MEASURE_ACTIVITY.equals(activity)) {
            resume();
        }
    }

    @Override
    public void onActivityInActive(String activity) {
        Log.v(TAG, "onActivityInActive() " + activity);
        if (MEASURE_ACTIVITY.equals(activity)) {
            pause();
        }
    }

    /**
     * Runs on the background handler thread; each msg.obj cast must match the type the posting
     * method supplied. Unknown codes are ignored. Returning false lets the Handler's own
     * handleMessage run as well, which does nothing here because Handler is not subclassed.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case HANDLER_REGISTER_CONNECTION_LISTENER:
                onHandleRegisterConnectionListener((IConnectionListener)msg.obj);
                break;

            case HANDLER_UNREGISTER_CONNECTION_LISTENER:
                onHandleUnregisterConnectionListener((IConnectionListener)msg.obj);
                break;

            case HANDLER_REGISTER_MOVABLE_ACCELEROMETER_LISTENER:
                onHandleRegisterMovableAccelerometerListener((IAccelerometerListener)msg.obj);
                break;

            case HANDLER_UNREGISTER_MOVABLE_ACCELEROMETER_LISTENER:
                onHandleUnregisterMovableAccelerometerListener((IAccelerometerListener)msg.obj);
                break;

            case HANDLER_REGISTER_STATIONARY_ACCELEROMETER_LISTENER:
                onHandleRegisterStationaryAccelerometerListener((IAccelerometerListener)msg.obj);
                break;

            case HANDLER_UNREGISTER_STATIONARY_ACCELEROMETER_LISTENER:
                onHandleUnregisterStationaryAccelerometerListener((IAccelerometerListener)msg.obj);
                break;

            case HANDLER_REGISTER_PHOTO_DIODE_LISTENER:
                onHandleRegisterPhotoDiodeListener((IPhotoDiodeListener)msg.obj);
                break;

            case HANDLER_UNREGISTER_PHOTO_DIODE_LISTENER:
                onHandleUnregisterPhotoDiodeListener((IPhotoDiodeListener)msg.obj);
                break;

            case HANDLER_REGISTER_BATTERY_LISTENER:
                onHandleRegisterBatteryListener((IBatteryListener)msg.obj);
                break;

            case HANDLER_UNREGISTER_BATTERY_LISTENER:
                onHandleUnregisterBatteryListener((IBatteryListener)msg.obj);
                break;

            case HANDLER_GET_CALIBRATION_DATA:
                mCurrentState.onCalibrationDataRequest();
                break;

            case HANDLER_CONNECT:
                Log.d(TAG, "HANDLER CONNECT");
                // Message.obj holds a single object, so both units travel packed in one bundle.
                ConnectBundle connectBundle = (ConnectBundle)msg.obj;
                mCurrentState.onConnectRequest(connectBundle.getMovable(), connectBundle.getStationary());
                break;

            case HANDLER_DISCONNECT:
                mCurrentState.onDisconnectRequest();
                break;

            case HANDLER_TIMER:
                mCurrentState.onTimer();
                break;

            case HANDLER_ON_DEMO_EVENT:
                // The int event was boxed to an Integer when passed as obj to obtainMessage, so
                // the unboxing cast matches.
                mCurrentState.onDemoEvent((Integer) msg.obj);
                break;

            case HANDLER_PAUSE:
                mCurrentState.onPauseRequest();
                break;

            case HANDLER_RESUME:
                mCurrentState.onResumeRequest();
                break;

            case HANDLER_CONTROL_LASER:
                Log.d("Test", "HANDLER_CONTROL_LASER");
                ControlLaserBundle controlLaserBundle = (ControlLaserBundle)msg.obj;
                mCurrentState.onControlLaser(controlLaserBundle.getDevice(), controlLaserBundle.getOnOff());
                break;

            case HANDLER_GET_SELECTED_DEVICES:
                onHandleGetSelectedDevices();
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * The external flag decides whether the pair is remembered. Example: a client calls connect(A,
     * B), which stores A and B and posts a request; the app goes inactive, so disconnect(false)
     * leaves them stored; the app becomes active again, so connect(A, B, false) posts the same
     * pair without writing it.
     */
    private void connect(MeasuringUnit movable, MeasuringUnit stationary, boolean external) {
        Log.v(TAG, "connect() externalRequest: " + external + " state: " + mCurrentState.toString());

        // Same lock as onApplicationActive and onHandleGetSelectedDevices, so readers never see
        // one unit from an old pair and one from a new pair.
        synchronized (this) {
            if (external) {
                mMovable = movable;
                mStationary = stationary;
            }
        }

        // A null unit is only logged; the connect message is still posted below.
        if (movable == null || stationary == null) {
            Log.e(TAG, "connect() Stationary or Movable are null. Aborting connect.");
        } else {
            Log.i(TAG, "Connecting to movable: " + movable.getSerialNo() + " stationary: " + stationary.getSerialNo());
        }

        Message message = mHandler.obtainMessage(HANDLER_CONNECT, new ConnectBundle(movable, stationary));
        message.sendToTarget();
    }

    /**
     * An external disconnect clears the stored pair, so a later app activation posts a connect
     * with two nulls.
     */
    private void disconnect(boolean external) {
        Log.v(TAG, "disconnect() externalRequest: " + external);

        synchronized (this) {
            if (external) {
                mMovable = null;
                mStationary = null;
            }
        }

        Message message = mHandler.obtainMessage(HANDLER_DISCONNECT, null);
        message.sendToTarget();
    }

    /**
     * Posted rather than called directly, so the state sees pause and resume in order with the
     * other queued requests and only on the handler thread.
     */
    private void pause() {
        Log.v(TAG, "pause()");

        Message message = mHandler.obtainMessage(HANDLER_PAUSE, null);
        message.sendToTarget();
    }

    private void resume() {
        Log.v(TAG, "resume()");

        Message message = mHandler.obtainMessage(HANDLER_RESUME, null);
        message.sendToTarget();
    }

    /**
     * Sends the current connection status right after registering, so a new listener need not wait
     * for the next change. A RemoteException is only printed and the registration is kept.
     */
    private void onHandleRegisterConnectionListener(IConnectionListener callback) {
        Log.v(TAG, "onHandleRegisterConnectionListener()");

        mConnectionListeners.register(callback);

        try {
            callback.onConnectionStatus(mCurrentState.getCurrentState());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void onHandleUnregisterConnectionListener(IConnectionListener callback) {
        Log.v(TAG, "onHandleUnregisterConnectionListener()");

        mConnectionListeners.unregister(callback);
    }

    private void onHandleRegisterMovableAccelerometerListener(IAccelerometerListener callback) {
        Log.v(TAG, "onHandleRegisterMovableAccelerometerListener()");

        mMovableAccelerometerListeners.register(callback);
    }

    private void onHandleUnregisterMovableAccelerometerListener(IAccelerometerListener callback) {
        Log.v(TAG, "onHandleUnregisterMovableAccelerometerListener()");

        mMovableAccelerometerListeners.unregister(callback);
    }

    private void onHandleRegisterStationaryAccelerometerListener(IAccelerometerListener callback) {
        Log.v(TAG, "onHandleRegisterStationaryAccelerometerListener()");

        mStationaryAccelerometerListeners.register(callback);
    }

    private void onHandleUnregisterStationaryAccelerometerListener(IAccelerometerListener callback) {
        Log.v(TAG, "onHandleUnregisterStationaryAccelerometerListener()");

        mStationaryAccelerometerListeners.unregister(callback);
    }

    private void onHandleRegisterPhotoDiodeListener(IPhotoDiodeListener callback) {
        Log.v(TAG, "onHandleRegisterPhotodiodeListener()");

        mPhotoDiodeListeners.register(callback);
    }

    private void onHandleUnregisterPhotoDiodeListener(IPhotoDiodeListener callback) {
        Log.v(TAG, "onHandleUnregisterPhotodiodeListener()");

        mPhotoDiodeListeners.unregister(callback);
    }

    private void onHandleRegisterBatteryListener(IBatteryListener batteryListener) {
        Log.v(TAG, "onHandleRegisterBatteryListener()");

        mBatteryListeners.register(batteryListener);
    }

    private void onHandleUnregisterBatteryListener(IBatteryListener callback) {
        Log.v(TAG, "onHandleUnregisterBatteryListener()");

        mBatteryListeners.unregister(callback);
    }

    /**
     * Copies the pair under the lock, then broadcasts outside it. Iterates backwards from the
     * count returned by beginBroadcast; that call must be paired with finishBroadcast, and only
     * one broadcast may be open at a time, which running on the handler thread ensures for the
     * broadcasts here. A failing listener is skipped so the others still get the call. Note that
     * the arguments go in the order stationary, then movable.
     */
    private void onHandleGetSelectedDevices() {
        Log.v(TAG, "onHandleGetSelectedDevices()");

        MeasuringUnit stationary;
        MeasuringUnit movable;
        synchronized (this) {
            stationary = mStationary;
            movable = mMovable;
        }

        int devices = mConnectionListeners.beginBroadcast();
        while (devices > 0) {
            devices--;
            try {
                mConnectionListeners.getBroadcastItem(devices).onSelectedDevices(stationary, movable);
            }
            catch (RemoteException e) { }
        }

        mConnectionListeners.finishBroadcast();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; the intent, which
        // may then be null, is ignored.
        return START_STICKY;
    }

    /**
     * The interface through which state objects act on the service; its methods read or write
     * service fields directly, so they belong on the handler thread, apart from the call made in
     * onCreate.
     */
    private final class StateMachine
    implements ISensorServiceStateMachine {
        /**
         * Passing the same instance does nothing. Reads isResumed from the old state before its
         * onExitState, then swaps, enters the new state and replays that flag as a resume or pause
         * request. Example: a resumed state A moving to B runs A.onExitState, B.onEnterState and
         * then B.onResumeRequest.
         */
        public void onNextState(ISensorServiceState state) {
            Log.d(TAG, "onNextState()");
            if (state == mCurrentState) {
                return;
            }

            Log.i(TAG, mCurrentState + " -> " + state);

            boolean isResumed = mCurrentState.isResumed();

            mCurrentState.onExitState();

            mCurrentState = state;

            mCurrentState.onEnterState();

            if (isResumed) {
                mCurrentState.onResumeRequest();
            } else {
                mCurrentState.onPauseRequest();
            }
        }

        public Context getContext() {
            return SensorService.this;
        }

        /**
         * Any value other than MOVABLE, null included, selects the stationary list.
         */
        public RemoteCallbackList<IAccelerometerListener> getAccelerometerListeners(DeviceType which) {
            if (DeviceType.MOVABLE == which) {
                return mMovableAccelerometerListeners;
            }
            return mStationaryAccelerometerListeners;
        }

        public RemoteCallbackList<IPhotoDiodeListener> getPhotoDiodeListeners() {
            return mPhotoDiodeListeners;
        }

        public RemoteCallbackList<IConnectionListener> getConnectionListeners() {
            return mConnectionListeners;
        }

        public RemoteCallbackList<IBatteryListener> getBatteryListeners() {
            return mBatteryListeners;
        }

        /**
         * Each call adds another delayed HANDLER_TIMER message, so two calls without a removeTimer
         * between them make onTimer run twice.
         */
        public void queueTimer(long delayMS) {
            Message message = mHandler.obtainMessage(HANDLER_TIMER, null);
            mHandler.sendMessageDelayed(message, delayMS);
        }

        /**
         * Removes every pending timer message at once, not just the latest one.
         */
        public void removeTimer() {
            Log.v(TAG, "removeTimer()");
            mHandler.removeMessages(HANDLER_TIMER);
        }
    }

    /**
     * Holds one GATT connection-state change (gatt, status, new state) as a single immutable
     * object.
     */
    private class ConnectionStatusBundle {
        private int mStatus;
        private int mNewState;
        private BluetoothGatt mGatt;

        public ConnectionStatusBundle(BluetoothGatt gatt, int status, int newState) {
            mGatt = gatt;
            mStatus = status;
            mNewState = newState;
        }

        public BluetoothGatt getGatt() {
            return mGatt;
        }

        public int getStatus() {
            return mStatus;
        }

        public int getNewState() {
            return mNewState;
        }
    }

    /**
     * Holds the gatt, descriptor and status of one descriptor operation as a single object; its
     * fields can be replaced through the setters.
     */
    private class ReadWriteDescriptorBundle {
        private int mStatus;
        private BluetoothGatt mGatt;
        private BluetoothGattDescriptor mDescriptor;

        public ReadWriteDescriptorBundle(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mGatt = gatt;
            mDescriptor = descriptor;
            mStatus = status;
        }

        public BluetoothGatt getGatt() {
            return mGatt;
        }

        public void setGatt(BluetoothGatt gatt) {
            this.mGatt = gatt;
        }

        public BluetoothGattDescriptor getDescriptor() {
            return mDescriptor;
        }

        public void setDescriptor(BluetoothGattDescriptor descriptor) {
            this.mDescriptor = descriptor;
        }

        public int getStatus() {
            return mStatus;
        }

        public void setStatus(int status) {
            this.mStatus = status;
        }
    }

    /**
     * Holds the gatt, characteristic and status of one characteristic operation as a single
     * immutable object.
     */
    private class ReadWriteBundle {
        private int mStatus;
        private BluetoothGatt mGatt;

        private BluetoothGattCharacteristic mCharacteristic;

        public ReadWriteBundle(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mGatt = gatt;
            mCharacteristic = characteristic;
            mStatus = status;
        }

        public BluetoothGatt getGatt() {
            return mGatt;
        }

        public BluetoothGattCharacteristic getCharacteristic() {
            return mCharacteristic;
        }

        public int getStatus() {
            return mStatus;
        }
    }

    /**
     * Holds one scan result; the scan record array is stored by reference and not copied, so later
     * changes to it by the caller show through.
     */
    private class LeScanCallbackBundle {
        private BluetoothDevice mDevice;
        private int mRssi;
        private byte[] mScanRecord;

        public LeScanCallbackBundle(BluetoothDevice device, int rssi, byte[] scanRecord) {
            mDevice = device;
            mRssi = rssi;
            mScanRecord = scanRecord;
        }

        public BluetoothDevice getDevice() {
            return mDevice;
        }

        public void setDevice(BluetoothDevice device) {
            this.mDevice = device;
        }

        public int getRssi() {
            return mRssi;
        }

        public void setRssi(int rssi) {
            this.mRssi = rssi;
        }

        public byte[] getScanRecord() {
            return mScanRecord;
        }

        public void setScanRecord(byte[] scanRecord) {
            this.mScanRecord = scanRecord;
        }
    }

    /**
     * Packs the two units of a connect request into one Message.obj; either unit may be null, for
     * example after an external disconnect.
     */
    private class ConnectBundle {
        private MeasuringUnit mMovable;
        private MeasuringUnit mStationary;

        public ConnectBundle(MeasuringUnit movable, MeasuringUnit stationary) {
            mMovable = movable;
            mStationary = stationary;
        }

        public MeasuringUnit getMovable() {
            return mMovable;
        }

        public MeasuringUnit getStationary() {
            return mStationary;
        }
    }

    /**
     * Packs the target unit and the on/off flag of a laser request into one Message.obj.
     */
    private class ControlLaserBundle {
        private MeasuringUnit mDevice;
        private boolean mOnOff;

        public ControlLaserBundle(MeasuringUnit device, boolean onOff) {
            mDevice = device;
            mOnOff = onOff;

        }

        public MeasuringUnit getDevice() {
            return mDevice;
        }

        public boolean getOnOff() {
            return mOnOff;
        }
    }

    /**
     * Its methods run on binder threads, possibly several at once; apart from the pair stored by
     * connect and disconnect, each one only posts a message, so the handler thread handles
     * requests in the order they were queued.
     */
    private final class SensorServiceBinder
    extends ISensorService.Stub {

        public void connect(MeasuringUnit movable, MeasuringUnit stationary)
        throws RemoteException {
            Log.v(TAG, "queueConnect()");

            SensorService.this.connect(movable, stationary, true);
        }

        public void disconnect()
        throws RemoteException {
            Log.v(TAG, "queueDisconnect()");
            SensorService.this.disconnect(true);
        }

        public void registerConnectionListener(IConnectionListener connectionListener)
        throws RemoteException {
            // A null binder is only logged; the listener is still posted for registration.
            if (connectionListener.asBinder() == null) {
                Log.e(TAG, "asBinder() returned null!");
            }

            Log.v(TAG, "queueRegisterConnectionStatusListener()");
            Message message = mHandler.obtainMessage(HANDLER_REGISTER_CONNECTION_LISTENER, connectionListener);
            message.sendToTarget();
        }

        public void unregisterConnectionListener(IConnectionListener connectionListener)
        throws RemoteException {
            Log.v(TAG, "queueUnregisterConnectionListener()");
            Message message = mHandler.obtainMessage(HANDLER_UNREGISTER_CONNECTION_LISTENER, connectionListener);
            message.sendToTarget();
        }

        public void registerAccelerometerListener(DeviceType deviceType, IAccelerometerListener listener)
        throws RemoteException {
            Log.v(TAG, "queueRegisterAccelerometerListener()");

            // Any deviceType other than MOVABLE, null included, registers the listener for the
            // stationary unit.
            int what = DeviceType.MOVABLE == deviceType ? HANDLER_REGISTER_MOVABLE_ACCELEROMETER_LISTENER : HANDLER_REGISTER_STATIONARY_ACCELEROMETER_LISTENER;

            Message message = mHandler.obtainMessage(what, listener);
            message.sendToTarget();
        }

        public void unregisterAccelerometerListener(DeviceType deviceType, IAccelerometerListener listener)
        throws RemoteException {
            Log.v(TAG, "queueUnregisterAccelerometerListener()");

            // Mirrors the register mapping, so unregistering with the same deviceType targets the
            // list the listener was added to.
            int what = DeviceType.MOVABLE == deviceType ? HANDLER_UNREGISTER_MOVABLE_ACCELEROMETER_LISTENER : HANDLER_UNREGISTER_STATIONARY_ACCELEROMETER_LISTENER;

            Message message = mHandler.obtainMessage(what, listener);
            message.sendToTarget();
        }

        public void registerPhotoDiodeListener(IPhotoDiodeListener photoDiodeListener)
        throws RemoteException {
            Log.v(TAG, "queueRegisterInductiveListener()");

            Message message = mHandler.obtainMessage(HANDLER_REGISTER_PHOTO_DIODE_LISTENER, photoDiodeListener);
            message.sendToTarget();
        }

        public void unregisterPhotoDiodeListener(IPhotoDiodeListener photoDiodeListener)
        throws RemoteException {
            Log.v(TAG, "queueUnregisterInductiveListener()");

            Message message = mHandler.obtainMessage(HANDLER_UNREGISTER_PHOTO_DIODE_LISTENER, photoDiodeListener);
            message.sendToTarget();
        }

        public void registerBatteryListener(IBatteryListener batteryListener)
        throws RemoteException {
            Log.v(TAG, "queueRegisterBatteryListener()");

            Message message = mHandler.obtainMessage(HANDLER_REGISTER_BATTERY_LISTENER, batteryListener);
            message.sendToTarget();
        }

        public void unregisterBatteryListener(IBatteryListener batteryListener)
        throws RemoteException {
            Log.v(TAG, "queueUnregisterBatteryListener()");

            Message message = mHandler.obtainMessage(HANDLER_UNREGISTER_BATTERY_LISTENER, batteryListener);
            message.sendToTarget();
        }

        public void requestCalibrationData()
        throws RemoteException {
            Log.v(TAG, "queueGetCalibrationData()");
            Message message = mHandler.obtainMessage(HANDLER_GET_CALIBRATION_DATA, null);
            message.sendToTarget();
        }

        public void requestSelectedDevices()
        throws RemoteException {
            // The reply arrives asynchronously as onSelectedDevices on every registered connection
            // listener, not just on the caller.
            Message message = mHandler.obtainMessage(HANDLER_GET_SELECTED_DEVICES, null);
            message.sendToTarget();
        }

        public void controlLaser(MeasuringUnit unit,boolean onOff)
        throws RemoteException{
            Log.d("Test", "queueControlLaser() @SensorService"+unit.getSerialNo()+" "+onOff);
            // The unit and the flag are packed together because a message carries a single obj.
            Message message = mHandler.obtainMessage(HANDLER_CONTROL_LASER, new ControlLaserBundle(unit,onOff));
            message.sendToTarget();
        }

        public void onDemoEvent(int event)
        throws RemoteException {
            Log.v(TAG, "queueOnDemoEvent() " + event);
            // The int event is boxed to an Integer here, which handleMessage casts back.
            Message message = mHandler.obtainMessage(HANDLER_ON_DEMO_EVENT, event);
            message.sendToTarget();
        }
    }
}
