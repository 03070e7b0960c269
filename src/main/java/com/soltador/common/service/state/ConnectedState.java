/*
 * Forwards sensor updates from two already-connected BLE units to the service's listeners, and
 * decides when to leave that connection. On entry it broadcasts CONNECTED and both units'
 * calibration data, registers as listener on both units, then replays each unit's current state
 * through onStateChange. A disconnect request asks both units to disconnect; checkDisconnected
 * then records a DISCONNECTED report per role and moves to IdleState once both roles have
 * reported. An ERROR report moves to ReconnectState, and a connect request for a different pair
 * tears this one down and picks the next state by unit type.
 */
package com.soltador.common.service.state;

import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

/**
 * State in which both the movable and the stationary unit are connected.
 *
 * Updates from the units are forwarded to the listeners. A disconnect request disconnects both units and,
 * once both report DISCONNECTED, returns to IdleState. An error on a unit moves to ReconnectState.
 */
public class ConnectedState
      extends BaseState
      implements  BleMeasuringUnit.MeasuringUnitListener
{
   private static final String TAG = "ConnectedState";
   private BleMeasuringUnit mMovable;
   private BleMeasuringUnit mStationary;
   /**
    * Set by checkDisconnected when the movable unit reports DISCONNECTED, and cleared by
    * disconnect() and once both units have dropped; paired with mSDisconnected it gates the move
    * to IdleState.
    */
   boolean mMDisconnected;
   boolean mSDisconnected;
   /**
    * True from disconnect() until both roles have reported DISCONNECTED, so repeated disconnect
    * requests in between are ignored.
    */
   boolean mPendingDisconnect = false;

   public ConnectedState(final ISensorServiceStateMachine stateMachine,
                         final BleMeasuringUnit movable,
                         final BleMeasuringUnit stationary)
   {
      super(stateMachine, TAG);
      mMovable = movable;
      mStationary = stationary;
   }


   @Override
   public void onEnterState()
   {
      sendSensorState(SensorState.CONNECTED);
      sendCalibrationData(DeviceType.MOVABLE, mMovable);
      sendCalibrationData(DeviceType.STATIONARY, mStationary);
      mMovable.registerListener(this);
      mStationary.registerListener(this);
      // Each unit's current state is replayed as if just reported, with no status. A unit that was
      // already DISCONNECTED or in ERROR before the listeners were registered is therefore still
      // handled; a CONNECTED unit is ignored.
      onStateChange(mMovable, mMovable.getState(), null);
      onStateChange(mStationary, mStationary.getState(), null);
   }

   @Override
   public void onExitState()
   {
      // Listeners are removed before the fields are cleared; after exit both unit fields are null,
      // which onResumeRequest and the serial lookup in onConnectRequest check for.
      mMovable.unregisterListener(this);
      mStationary.unregisterListener(this);
      mMovable = null;
      mStationary = null;
   }

   @Override
   public void onConnectRequest(final MeasuringUnit rcvdMovable,
                                final MeasuringUnit rcvdStationary)
   {
      Log.v(TAG, "onConnectRequest()");
      if ((rcvdMovable == null) || (rcvdStationary == null))
      {
         Log.w(TAG, "onConnectRequest() Movable or stationary is null. Cannot connect. Aborting");
         return;
      }

      String movableUuid = "";
      String stationaryUuid = "";

      if (mMovable != null)
      {
         movableUuid = mMovable.getSerialNo();
      }

      if (mStationary != null)
      {
         stationaryUuid = mStationary.getSerialNo();
      }

      // Units are matched by serial number, not by object identity, so a new MeasuringUnit object
      // for the same hardware counts as the same unit.
      final boolean movableSame = movableUuid.equals(rcvdMovable.getSerialNo());
      final boolean stationarySame = stationaryUuid.equals(rcvdStationary.getSerialNo());

      // if the units are not the same
      if (!movableSame || !stationarySame)
      {
         Log.v(TAG, "onConnectRequest()");
         // The current pair is disconnected before anything is started on the new pair.
         disconnect();
         if (rcvdMovable instanceof BleMeasuringUnit && rcvdStationary instanceof BleMeasuringUnit)
         {
            ((BleMeasuringUnit) rcvdStationary).connect(getStateMachine().getContext());
            ((BleMeasuringUnit) rcvdMovable).connect(getStateMachine().getContext());
         }
         // The next state depends on the runtime type of the movable unit. The BLE branch is taken
         // only when the stationary unit is a BleMeasuringUnit as well; any other pair goes to
         // IdleState.
         BaseState nextState;
         // The Demo check comes first, so a Demo movable leads to DemoConnectingState whatever
         // type the stationary unit has.
         if (rcvdMovable instanceof Demo)
         {
            nextState = new DemoConnectingState(getStateMachine(), rcvdMovable, rcvdStationary);
         }
         else if (rcvdMovable instanceof BleMeasuringUnit && rcvdStationary instanceof BleMeasuringUnit)
         {
            nextState = new ConnectingState(getStateMachine(), (BleMeasuringUnit) rcvdMovable,
                                            (BleMeasuringUnit) rcvdStationary);
         }
         else
         {
            nextState = new IdleState(getStateMachine());
         }
         getStateMachine().onNextState(nextState);
      }
      else  // the units are the same
      {
         // The same pair was requested: connect is reissued to both units and the state stays, and
         // onResumeRequest also asks any unit not yet ready to read its extra data.
         Log.i(TAG, "onConnectRequest() Got redundant connect request in connected state.");
         mStationary.connect(getStateMachine().getContext());
         mMovable.connect(getStateMachine().getContext());
         onResumeRequest();
      }
   }

   @Override
   public void onTimer()
   {
   }

   @Override
   public void onDisconnectRequest()
   {
      Log.v(TAG, "onDisconnectRequest()");
      // Only the first request starts a disconnect; the flag clears in checkDisconnected once both
      // roles have reported DISCONNECTED.
      if (mPendingDisconnect)
      {
         Log.w(TAG, "Disconnection already in progress.");
         return; //already disconnecting
      }
      disconnect();
   }

   @Override
   public void onPauseRequest()
   {
      super.onPauseRequest();
      Log.v(TAG, "onPauseRequest()");
   }

   @Override
   public void onResumeRequest()
   {
      super.onResumeRequest();
      Log.d(TAG, "onResumeRequest()");
      // On every resume, a unit that is not yet ready is asked to read its extra data again.
      if (mStationary != null && !mStationary.isDeviceReady())
      {
         mStationary.readExtraData();
      }
      if (mMovable != null && !mMovable.isDeviceReady())
      {
         mMovable.readExtraData();
      }
      Log.v(TAG, "onResumeRequest()");
   }

   @Override
   public void onDemoEvent(int event)
   {
   }

   @Override
   public void onCalibrationDataRequest()
   {
      Log.v(TAG, "onCalibrationDataRequest()");
      // Both roles are always resent, so onCalibrationUpdate from one unit broadcasts both units'
      // calibration data.
      sendCalibrationData(DeviceType.MOVABLE, mMovable);
      sendCalibrationData(DeviceType.STATIONARY, mStationary);
   }

   @Override
   public void onControlLaser(MeasuringUnit device, boolean onOff)
   {
      Log.d("Test", "ConnectedState onControlLaser " + (device != null ? device.getName() : null) + " onOff " + onOff);
      // Only BLE units can switch measuring; null and other types are only logged.
      if (device != null && device instanceof BleMeasuringUnit)
      {
         ((BleMeasuringUnit) device).controlMeasuring(onOff);
      }
   }

   /**
    * Asks both units to disconnect, marks the disconnect pending and resets both per-role flags so
    * the count in checkDisconnected starts fresh, then blocks the calling thread for 100 ms. An
    * interrupt during the sleep is only printed and the method returns normally.
    */
   private void disconnect()
   {
      Log.v(TAG, "disconnect()");
      mStationary.disconnect();
      mMovable.disconnect();
      mPendingDisconnect = true;
      mMDisconnected = false;
      mSDisconnected = false;

      try
      {
         Thread.sleep(100);
      }
      catch (final InterruptedException e)
      {
         e.printStackTrace();
      }
   }

   private void reconnect()
   {
      Log.v(TAG, "reconnect()");
      // The current pair is handed to a new ReconnectState, which becomes the next state.
      final ReconnectState newState = new ReconnectState(getStateMachine(), mMovable, mStationary);
      getStateMachine().onNextState(newState);
   }

   @Override
   public void onStateChange(BleMeasuringUnit sender,
                             BleMeasuringUnit.State newState,
                             BleMeasuringUnit.StatusRequest newStatus)
   {
      Log.i("Test", "Connected onStateChange() unit: " + sender.getSerialNo() +
                    " newState: " + newState +
                    " newStatus: " + newStatus);

      // Only DISCONNECTED and ERROR act here; CONNECTED and any other state are ignored.
      if (BleMeasuringUnit.State.CONNECTED != newState)
      {
         if (BleMeasuringUnit.State.DISCONNECTED == newState)
         {
            Log.d("Test", "@disconnected ");
            checkDisconnected(sender);
         }
         else if (BleMeasuringUnit.State.ERROR == newState)
         {
            reconnect();
         }
      }
   }

   @Override
   public void onAccelerometerUpdate(BleMeasuringUnit unit,
                                     double x,
                                     double y,
                                     double z)
   {
      // Each update is rebroadcast tagged with the sending unit's DeviceType, so listeners can
      // tell the movable stream from the stationary one.
      sendAccelerometerUpdate(unit.getDeviceType(), x, y, z);
   }

   @Override
   public void onBatteryUpdate(BleMeasuringUnit unit,
                               int value)
   {
      sendBatteryUpdate(unit.getDeviceType(), value);
   }

   @Override
   public void onPsdUpdate(BleMeasuringUnit unit,
                           double y1,
                           double y2,
                           double amplification)
   {
      sendPhotoDiodeUpdate(unit.getDeviceType(), y1, y2, amplification);
   }

   @Override
   public void onChargingUpdate(BleMeasuringUnit unit,
                                final boolean isCharging)
   {
      sendChargingUpdate(unit.getDeviceType(), isCharging);
   }

   @Override
   public void storeCache(BleMeasuringUnit unit)
   {
      Log.v(TAG, "storeCache(" + unit.getLogName() + ")  [This is just a log call, doesn't act on the call here]");
   }

   @Override
   public void onCalibrationUpdate(BleMeasuringUnit unit,
                                   CalibrationData cal)
   {
      onCalibrationDataRequest();
   }

   private void checkDisconnected(final BleMeasuringUnit unit)
   {
      Log.d("Test", "checkDisconnected()" + mPendingDisconnect);
      Log.d("Test", "checkDisconnected() inside if" + mPendingDisconnect);
      // The role comes from isMovable(). Example: movable reports DISCONNECTED, so mMDisconnected
      // is true and the state stays; stationary then reports it, both flags are true, the flags
      // are cleared, listeners are removed and IdleState follows. A second report from the same
      // unit sets the same flag again and cannot complete the pair alone.
      if (unit.isMovable())
      {
         mMDisconnected = true;
      }
      else
      {
         mSDisconnected = true;
      }

      // mPendingDisconnect is not checked here, so two unrequested drops, one per role, also lead
      // to IdleState.
      if (mSDisconnected && mMDisconnected)
      {
         mPendingDisconnect = false;
         mSDisconnected = false;
         mMDisconnected = false;
         mMovable.unregisterListener(this);
         mStationary.unregisterListener(this);
         final IdleState newState = new IdleState(getStateMachine());
         getStateMachine().onNextState(newState);
      }
      Log.d("Test", "checkDisconnected() inside else " + mPendingDisconnect);
   }
}
