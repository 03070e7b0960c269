package com.soltador.common.service.state;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.IAccelerometerListener;
import com.soltador.common.service.IBatteryListener;
import com.soltador.common.service.IConnectionListener;
import com.soltador.common.service.IPhotoDiodeListener;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

/*
 * Interface level for all states.
 */
public abstract class BaseState implements ISensorServiceState
{
   /**
    * Compile-time switch for extra logging. It is false, so any code guarded by it never runs.
    */
   private static final boolean DEBUG_LOGGING = false;

   private final ISensorServiceStateMachine mStateMachine;
   private SensorState mSensorState = SensorState.IDLE;
   private final String mTag;
   /**
    * Starts false, so a state counts as paused until onResumeRequest is called. Pause and resume
    * only flip this flag and never change state.
    */
   private boolean mResumed;
   private static final boolean THROW_EXCEPTION_FOR_DEBUGGING = false;

   /**
    * All states pass in a tag and the state machine they belong to.
    * Glue code/dispatching is done in this class.
    */
   public BaseState(final ISensorServiceStateMachine stateMachine,
                    final String tag)
   {
      super();
      mStateMachine = stateMachine;
      mTag = tag;
   }

   /**
    * Every state keeps a reference to the state machine which it was given in its constructor.
    *
    * @return The state machine that instantiated the state.
    */
   protected ISensorServiceStateMachine getStateMachine()
   {
      return mStateMachine;
   }

   /**
    * Returns the tag of the state, e.g. IdleState
    *
    * @return The tag of the state.
    */
   protected String getTag()
   {
      return mTag;
   }

   /**
    * The default handlers below only log at verbose level. A subclass overrides the events it
    * reacts to and can ignore the rest.
    */
   @Override
   public void onEnterState()
         throws UnexpectedMethodCallException
   {
      Log.v(mTag, "onEnterState() not implemented in state " + mTag);
   }

   @Override
   public void onExitState()
   {
      Log.v(mTag, "onExitState() not implemented in state " + mTag);
   }

   @Override
   public void onConnectRequest(final MeasuringUnit mobile,
                                final MeasuringUnit stationary)
   {
      Log.v(mTag, "onConnectRequest() not implemented in state " + mTag);
   }

   @Override
   public void onDisconnectRequest()
   {
      Log.v(mTag, "onDisconnectRequest() not implemented in state " + mTag);

   }

   /**
    * onPauseRequest() should be handled by manipulating the state variables and not changing states.
    * This method is chainable.
    */
   @Override
   public void onPauseRequest()
   {
      mResumed = false;
   }

   /**
    * onResumeRequest() marks the state as resumed without changing states.
    * This method is chainable.
    */
   @Override
   public void onResumeRequest()
   {
      mResumed = true;
   }

   /**
    * Can be used throughout the state to check for resumed/paused state
    *
    * @return Returns true if the state is currently in the resumed state.
    */
   @Override
   public boolean isResumed()
   {
      return mResumed;
   }

   /*
    * call for calibration data
    */
   @Override
   public void onCalibrationDataRequest()
   {
      Log.v(mTag, "onCalibrationDataRequest() not implemented in state " + mTag);
   }

   @Override
   public void onTimer()
   {
      Log.v(mTag, "onTimer() not implemented in state " + mTag);
   }

   @Override
   public void onDemoEvent(final int event)
   {
      Log.v(mTag, "onDemoEvent() not implemented in state " + mTag);
   }

   @Override
   public String toString()
   {
      return mTag;
   }

   /**
    * Send the sensor state to all the listeners.
    * subclasses are free to use this.
    */
   protected void sendSensorState(SensorState sensorState)
   {
      // Stored before broadcasting, so getCurrentState returns the new value even if the broadcast
      // below is skipped.
      mSensorState = sensorState;
      // Broadcasts that pass the same SensorState object are serialized on that object.
      synchronized (sensorState)
      {
         final RemoteCallbackList<IConnectionListener> connectionListeners = mStateMachine.getConnectionListeners();
         try
         {
            // RemoteCallbackList allows one active broadcast at a time. A nested beginBroadcast
            // throws IllegalStateException, which the empty catch below swallows, so that
            // notification is dropped.
            final int count = connectionListeners.beginBroadcast();
            // Walks indices from count-1 down to 0; for example, count 3 visits 2, 1, 0. With no
            // listeners the loop does nothing.
            for (int i = count; i > 0; --i)
            {
               try
               {
                  connectionListeners.getBroadcastItem(i - 1).onConnectionStatus(sensorState);
               }
               catch (final RemoteException e)
               {
                  // don't do anything because this means the client disconnected (crashed or got killed by android)
                  // other app still should survive.
               }
            }

            // Must follow every successful beginBroadcast, or the next beginBroadcast on this list
            // throws.
            connectionListeners.finishBroadcast();
         }
         catch (IllegalStateException ex)
         {
         }
      }
   }

   /**
    * Unlike sendSensorState, this has no IllegalStateException guard. Calling it during another
    * broadcast on the connection list throws to the caller.
    */
   protected void sendCalibrationData(DeviceType type, final MeasuringUnit toSend)
   {
      final RemoteCallbackList<IConnectionListener> connectionListeners = mStateMachine.getConnectionListeners();
      final int count = connectionListeners.beginBroadcast();
      for (int i = count; i > 0; --i)
      {
         try
         {
            connectionListeners.getBroadcastItem(i - 1).onCalibrationData(type, toSend);
         }
         catch (final RemoteException e)
         {
            // don't do anything because this means the client disconnected (crashed or got killed by android)
            // other app still should survive.
         }
      }
      connectionListeners.finishBroadcast();
   }

   /**
    * Send the acceleration update to all the listeners.
    * subclasses are free to use this.
    */
   protected void sendAccelerometerUpdate(DeviceType type, final double x,
                                          final double y,
                                          final double z)
   {
      // Accelerometer listeners are kept per device type. The photodiode and battery lists are
      // shared, so those callbacks carry the type instead.
      final RemoteCallbackList<IAccelerometerListener> accelerometerListeners =
            mStateMachine.getAccelerometerListeners(type);
      final int count = accelerometerListeners.beginBroadcast();
      for (int i = count; i > 0; --i)
      {
         try
         {
            accelerometerListeners.getBroadcastItem(i - 1).onAccelerometerValue(x, y, z);
         }
         catch (final RemoteException e)
         {
            // don't do anything because this means the client disconnected (crashed or got killed by android)
            // other app still should survive.
         }
      }
      accelerometerListeners.finishBroadcast();
   }

   /**
    * Send the photodiode update to all the listeners.
    * subclasses are free to use this.
    */
   protected void sendPhotoDiodeUpdate(DeviceType type, final double y1,
                                       final double y2,
                                       final double amplification)
   {
      final RemoteCallbackList<IPhotoDiodeListener> psdListeners = mStateMachine.getPhotoDiodeListeners();
      final int count = psdListeners.beginBroadcast();
      for (int i = count; i > 0; --i)
      {
         try
         {
            psdListeners.getBroadcastItem(i - 1).onPhotoDiodeValue(type, y1, y2, amplification);
         }
         catch (final RemoteException e)
         {
            // don't do anything because this means the client disconnected (crashed or got killed by android)
            // other app still should survive.
         }
      }
      psdListeners.finishBroadcast();

   }

   /**
    * Send the battery update to all the listeners.
    * subclasses are free to use this.
    */
   protected void sendBatteryUpdate(DeviceType type, final int batteryLevel)
   {
      final RemoteCallbackList<IBatteryListener> batteryListeners = mStateMachine.getBatteryListeners();
      final int count = batteryListeners.beginBroadcast();
      for (int i = count; i > 0; --i)
      {
         try
         {
            batteryListeners.getBroadcastItem(i - 1).onBatteryLevel(type, batteryLevel);
         }
         catch (final RemoteException e)
         {
            // don't do anything because this means the client disconnected (crashed or got killed by android)
            // other app still should survive.
         }
      }
      batteryListeners.finishBroadcast();
   }

   /**
    * Charging status goes to the same battery listener list as battery levels.
    */
   protected void sendChargingUpdate(DeviceType type, final boolean isCharging)
   {
      final RemoteCallbackList<IBatteryListener> batteryListeners = mStateMachine.getBatteryListeners();
      final int count = batteryListeners.beginBroadcast();
      for (int i = count; i > 0; --i)
      {
         try
         {
            batteryListeners.getBroadcastItem(i - 1).onChargingStatus(type, isCharging);
         }
         catch (final RemoteException e)
         {
            // don't do anything because this means the client disconnected (crashed or got killed by android)
            // other app still should survive.
         }
      }
      batteryListeners.finishBroadcast();
   }

   @Override
   public SensorState getCurrentState()
   {
      // Last value passed to sendSensorState, or IDLE if none was sent yet.
      return mSensorState;
   }


   /**
    * Returns a compile-time constant, so subclasses can branch on it for debugging without runtime
    * cost.
    */
   protected boolean shouldThrowExceptionForDebugging()
   {
      return THROW_EXCEPTION_FOR_DEBUGGING;
   }

   /**
    * Laser control is ignored unless a state overrides this.
    */
   @Override
   public void onControlLaser(MeasuringUnit device, boolean onOff)
   {
   }
}
