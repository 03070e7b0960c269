/*
 * Drives a pair of BLE units toward a connection and picks the next state from their reports. On
 * entry it records the entry time, broadcasts CONNECTING, registers as listener on both units,
 * samples their current states, asks both to connect, and starts two timeouts: a 25-second
 * state-machine timer and a Handler-driven watchdog that checks once a second whether each unit
 * has reported within the last 8 seconds. onStateChange keeps a connected flag per unit and moves
 * to ConnectedState when both are set, or to ReconnectState on ERROR; either timeout reaches
 * ReconnectState through onTimer. The internal State enum is only a progress label for logging and
 * does not steer transitions.
 */
package com.soltador.common.service.state;

import android.os.Handler;

import com.soltador.calculation.calibration.CalibrationData;
import com.soltador.calculation.calibration.ParcelCacheHelper;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.SensorState;
import com.soltador.utilities.Log;

/**
 * This is the state which tries to connect to both the movable and the stationary unit.
 *
 *  Exit: When both units report CONNECTED we move to ConnectedState.
 *        When the state times out, a unit reports an error, or a unit sends no event for a while,
 *              we move to ReconnectState.
 *        When we are asked to disconnect, we disconnect from the units and return to IdleState.
 */
public class ConnectingState
      extends BaseState
      implements  BleMeasuringUnit.MeasuringUnitListener
{
   private static final String TAG = "ConnectingState";
   /**
    * Overall limit passed to queueTimer on entry; onTimer, whether from this timer or the
    * watchdog, moves to ReconnectState.
    */
   private static final int TIMEOUT_MS = 25000;
   private BleMeasuringUnit mMovable;
   private BleMeasuringUnit mStationary;
   /**
    * True only while the last state seen for that unit was CONNECTED; both must be true for the
    * move to ConnectedState.
    */
   private boolean mStationaryIsConnected;
   private boolean mMovableIsConnected;
   private ReconnectRunnable mReconnectRunnable;
   private long mEnterStateTime;
   /**
    * Changed only through setState and read only for the transition and exit logs.
    */
   private State mState = State.UNINITIALIZED;
   private ParcelCacheHelper<MeasuringUnit> mCacheHelper = new ParcelCacheHelper<>();

   enum State
   {
      UNINITIALIZED,
      CONNECTING,
      CONNECTED,
      DISCONNECTED,
      RECONNECTING,
      IDLE
   }

   public ConnectingState(final ISensorServiceStateMachine stateMachine,
                          final BleMeasuringUnit mobile,
                          final BleMeasuringUnit stationary)
   {
      super(stateMachine, TAG);
      mMovable = mobile;
      mStationary = stationary;
   }

   @Override
   public void onEnterState() // called every time we enter the connecting state
   {
      Log.d(TAG, "onEnterState");
      mEnterStateTime = System.currentTimeMillis();
      sendSensorState(SensorState.CONNECTING);
      setState(State.CONNECTING);
      mStationary.registerListener(this);
      mMovable.registerListener(this);

      // Flags are sampled before connect is requested, so a unit already CONNECTED counts at once;
      // the move to ConnectedState still only happens inside onStateChange, when some unit reports
      // again.
      mMovableIsConnected = isConnected(mMovable.getState());
      mStationaryIsConnected = isConnected(mStationary.getState());
      mStationary.connect(getStateMachine().getContext());
      mMovable.connect(getStateMachine().getContext());
      // A new watchdog is created on each entry; start() stamps both units' last-event times with
      // the current time, so each unit gets the full 8 seconds before the first check can fire.
      mReconnectRunnable = new ReconnectRunnable();
      mReconnectRunnable.start();
      getStateMachine().queueTimer(TIMEOUT_MS);
      Log.i(TAG, "Connecting to " + getStringSafely(mStationary.getSerialNo()) + " and " +
            getStringSafely(mMovable.getSerialNo()));
   }


   @Override
   public void onExitState()
   {
      if (mReconnectRunnable != null)
      {
         // Stopping both timeouts here means a watchdog run already posted to the Handler returns
         // without acting once the state has been left.
         mReconnectRunnable.cancel();
      }
      getStateMachine().removeTimer();
      mMovable.unregisterListener(this);
      mStationary.unregisterListener(this);

      // Elapsed time since onEnterState, used only for the log line below.
      long time = System.currentTimeMillis() - mEnterStateTime;
      Log.i(TAG, "Leaving connecting state after "  + time + " ms in state: " + mState.toString());
   }

   @Override
   public void onTimer()
   {
      Log.w(TAG, "onTimer() The state timed out, trying to reconnect");
      // Cancelling keeps the watchdog from also firing when onTimer came from the state-machine
      // timer; when the watchdog itself called onTimer, it has already stopped rescheduling.
      if (mReconnectRunnable != null)
      {
         mReconnectRunnable.cancel();
      }
      setState(State.RECONNECTING);
      final BaseState nextState = new ReconnectState(getStateMachine(), mMovable, mStationary);
      getStateMachine().onNextState(nextState);
   }

   @Override
   public void onDisconnectRequest()
   {
      Log.v(TAG, "onDisconnectRequest()");
      // disconnect() unregisters first, so no further unit reports reach this state while it moves
      // to IdleState.
      disconnect();
      setState(State.IDLE);
      final BaseState nextState = new IdleState(getStateMachine());
      getStateMachine().onNextState(nextState);
   }

   @Override
   public void onConnectRequest(final MeasuringUnit rcvdMovable,
                                final MeasuringUnit rcvdStationary)
   {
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

      // Units are matched by serial number only, so a new object for the same hardware is treated
      // as the same unit.
      final boolean movableSame = movableUuid.equals(rcvdMovable.getSerialNo());
      final boolean stationarySame = stationaryUuid.equals(rcvdStationary.getSerialNo());

      // if the units are not the same
      if (!movableSame || !stationarySame)
      {
         Log.v(TAG, "onConnectRequest()");
         disconnect();
         BaseState nextState;
         // Demo is checked first, so a Demo movable leads to DemoConnectingState whatever the
         // stationary type; a BLE pair starts a fresh ConnectingState with new timeouts; anything
         // else is logged and goes idle.
         if (rcvdMovable instanceof Demo)
         {
            setState(State.CONNECTING);
            nextState = new DemoConnectingState(getStateMachine(), rcvdMovable, rcvdStationary);
         }
         else if (rcvdMovable instanceof BleMeasuringUnit && rcvdStationary instanceof BleMeasuringUnit)
         {
            setState(State.CONNECTING);
            nextState = new ConnectingState(getStateMachine(), (BleMeasuringUnit)rcvdMovable, (BleMeasuringUnit)rcvdStationary);
         }
         else
         {
            Log.w(TAG, "Unknown MeasuringUnit subclass");
            setState(State.IDLE);
            nextState = new IdleState(getStateMachine());
         }

         getStateMachine().onNextState(nextState);
      }
      else  // the units are the same
      {
         // The same pair was requested: connect is reissued, while both timeouts keep counting
         // from the original entry.
         Log.i(TAG, "onConnectRequest() Got redundant connect request in connected state.");
         mStationary.connect(getStateMachine().getContext());
         mMovable.connect(getStateMachine().getContext());
      }
   }

   @Override
   public void onPauseRequest()
   {
      super.onPauseRequest();
   }

   @Override
   public void onResumeRequest()
   {
      super.onResumeRequest();
   }

   @Override
   public void onDemoEvent(int event)
   {
   }

   @Override
   public void onControlLaser(MeasuringUnit device, boolean onOff)
   {
      if (device != null && device instanceof BleMeasuringUnit)
      {
         // The role comes from device.isMovable(), and the command goes to this state's own unit
         // of that role, not to the object passed in.
         if (device.isMovable())
         {
            mMovable.controlMeasuring(onOff);
         }
         else
         {
            mStationary.controlMeasuring(onOff);
         }
      }
   }

   @Override
   public void onStateChange(BleMeasuringUnit sender,
                             BleMeasuringUnit.State newState,
                             BleMeasuringUnit.StatusRequest status)
   {
      Log.i("Test", " Connecting onStateChange() unit: " + sender.getSerialNo() +
                    " newState: " + newState +
                    " newStatus: " + status);
      // The sender is matched by serial number. Any report from a matched unit, whatever its
      // state, counts as activity for the watchdog; a sender matching neither unit updates no
      // flag, but its ERROR still triggers the reconnect below.
      if (sender.getSerialNo().equals(mStationary.getSerialNo()))
      {
         if(mReconnectRunnable != null)
         {
            mReconnectRunnable.stationaryEvent();
         }
         // isConnected is true only for CONNECTED, so any other report clears the flag again.
         mStationaryIsConnected = isConnected(newState);
      }
      else if (sender.getSerialNo().equals(mMovable.getSerialNo()))
      {
         if(mReconnectRunnable != null)
         {
            mReconnectRunnable.movableEvent();
         }
         mMovableIsConnected = isConnected(newState);
      }

      // This check and the ERROR check below are independent; the report that sets the second flag
      // moves to ConnectedState, handing it the same unit objects.
      if (mStationaryIsConnected && mMovableIsConnected)
      {
         setState(State.CONNECTED);
         final ConnectedState connectedState = new ConnectedState(getStateMachine(), mMovable, mStationary);
         getStateMachine().onNextState(connectedState);
      }

      // An ERROR from any sender goes to ReconnectState with the current pair.
      if (BleMeasuringUnit.State.ERROR == newState)
      {
         Log.w(TAG, "Unit " + getStringSafely(sender.getSerialNo()) + " had an error, trying to reconnect");
         setState(State.RECONNECTING);
         final ReconnectState reconnectState = new ReconnectState(getStateMachine(), mMovable, mStationary);
         getStateMachine().onNextState(reconnectState);
      }
   }

   /**
    * Sensor, battery and calibration updates are dropped while connecting; nothing is broadcast
    * until ConnectedState.
    */
   @Override
   public void onAccelerometerUpdate(BleMeasuringUnit unit,
                                     double x,
                                     double y,
                                     double z)
   {

   }

   @Override
   public void onBatteryUpdate(BleMeasuringUnit unit,
                               int value)
   {

   }

   @Override
   public void onPsdUpdate(BleMeasuringUnit unit,
                           double y1,
                           double y2,
                           double amplification)
   {

   }

   @Override
   public void onChargingUpdate(BleMeasuringUnit unit,
                                final boolean isCharging)
   {

   }

   @Override
   public void storeCache(BleMeasuringUnit unit)
   {
      Log.d(TAG, "storeCache(" + unit.getLogName() + ")  [Here we actually update the device cache]");
   }

   @Override
   public void onCalibrationUpdate(BleMeasuringUnit unit,
                                   CalibrationData cal)
   {

   }

   protected void setState(final State newState)
   {
      // Only real changes are logged, e.g. "CONNECTING -> RECONNECTING"; setting the current value
      // again is silent.
      if (mState != newState)
      {
         Log.i(TAG, mState + " -> " + newState);
         mState = newState;
      }
   }

   private void disconnect()
   {
      // Listeners are removed before disconnecting, so the resulting DISCONNECTED reports never
      // reach onStateChange.
      mMovable.unregisterListener(this);
      mStationary.unregisterListener(this);
      mStationary.disconnect();
      mMovable.disconnect();
      setState(State.DISCONNECTED);
   }

   private boolean isConnected(BleMeasuringUnit.State state)
   {
      return state == BleMeasuringUnit.State.CONNECTED;
   }

   private String getStringSafely(String string)
   {
      // Keeps a null serial number readable in log lines as an empty string.
      return string == null ? "" : string;
   }

   /**
    * Checks every second whether both units have sent an event recently;
    * fires the timeout when one of them has been silent for too long.
    */
   private class ReconnectRunnable
         implements Runnable
   {
      private static final long CHECK_RECONNECT_TIME = 1000;
      /**
       * Example: a unit last reported at time t; with checks about once a second, the check near
       * t+8000 sees a gap of about 8000, which is not greater, so the one near t+9000 fires. The
       * comparison is strict.
       */
      private static final long RECONNECT_TIME = 8000;
      /**
       * Set to null by cancel(), which also stops reRun from posting again.
       */
      private Handler mHandler;
      private long mStationaryLastEvent;
      private long mMovableLastEvent;
      private boolean mIsCancelled;

      @Override
      public void run()
      {
         // A run already queued when cancel() was called returns here without checking.
         if (!mIsCancelled)
         {
            checkAndFireReconnect();
         }
      }

      private void reRun()
      {
         if (mHandler != null)
         {
            mHandler.postDelayed(this, CHECK_RECONNECT_TIME);
         }
      }

      private void checkAndFireReconnect()
      {
         boolean fireReconnect = false;
         long now = System.currentTimeMillis();
         if (now - mStationaryLastEvent > RECONNECT_TIME)
         {
            Log.i(TAG, "Stationary timed out. Reconnecting");
            fireReconnect = true;
         }

         if (now - mMovableLastEvent > RECONNECT_TIME)
         {
            Log.i(TAG, "Movable timed out. Reconnecting");
            fireReconnect = true;
         }

         // After firing, the watchdog does not reschedule itself; otherwise each check queues
         // exactly one next check.
         if (fireReconnect)
         {
            onTimer();
         }
         else
         {
            reRun();
         }
      }

      public void cancel()
      {
         Log.v(TAG, "ReconnectRunnable:cancel()");
         mIsCancelled = true;
         mHandler = null;
      }

      public void start()
      {
         Log.v(TAG, "ReconnectRunnable:start()");
         if (mHandler == null)
         {
            // The no-argument Handler is bound to the looper of the thread calling start(), so the
            // checks and any onTimer call they make run on that thread.
            mHandler = new Handler();
         }
         movableEvent();
         stationaryEvent();
         reRun();
      }

      public void movableEvent()
      {
         mMovableLastEvent = System.currentTimeMillis();
      }

      public void stationaryEvent()
      {
         mStationaryLastEvent = System.currentTimeMillis();
      }
   }
}
