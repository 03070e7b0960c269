/*
 * Shared base for demo sensor-service states. It keeps the state machine and the movable and
 * stationary units it was built with. Connect and disconnect requests become transitions: a new
 * state is handed to the state machine's onNextState. Calibration-data requests are ignored.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.utilities.Log;

public abstract class DemoBaseState extends BaseState implements ISensorServiceState {
	
	/**
	 * The overridden getStateMachine returns this copy, so subclasses use it; setStateMachine
	 * changes only this field, not the one passed to the superclass constructor.
	 */
	private ISensorServiceStateMachine mStateMachine;
	private MeasuringUnit mMovable;
	private MeasuringUnit mStationary;

	/**
	 * @return Returns the stateMachine.
	 */
	@Override
	protected ISensorServiceStateMachine getStateMachine() {
		return this.mStateMachine;
	}

	/**
	 * @param stateMachine The stateMachine to set.
	 */
	protected void setStateMachine(ISensorServiceStateMachine stateMachine) {
		this.mStateMachine = stateMachine;
	}
	
	public DemoBaseState(ISensorServiceStateMachine stateMachine, String tag, MeasuringUnit movable, MeasuringUnit stationary)
	{
		super(stateMachine, tag);
		this.mStateMachine = stateMachine;
		this.mMovable = movable;
		this.mStationary = stationary;
	}

	@Override
	public void onConnectRequest(MeasuringUnit movable, MeasuringUnit stationary) {
		Log.v(getTag(), "onConnectRequest()");
		
		// A null for either unit leaves the current state unchanged.
		if (movable == null || stationary == null) {
			return;
		}
		
		BaseState nextState;
		// A Demo movable unit always leads to a demo connection, whatever the non-null stationary
		// unit is.
		if (movable instanceof Demo) {
			nextState = new DemoConnectingState(getStateMachine(), movable, stationary);
		} 
		else if (movable instanceof BleMeasuringUnit && stationary instanceof BleMeasuringUnit) {
			// This compares references with the units this state was built with; equal but
			// distinct objects still start a new connection.
			if (mMovable == movable && mStationary == stationary) {
				// This is already connected.  Ignore.
				Log.v(getTag(), "Movable and stationary already connected");
				return;
			}

			// Both units were checked to be BleMeasuringUnit above, so these casts cannot fail.
			nextState = new ConnectingState(getStateMachine(), 
					(BleMeasuringUnit)movable, 
					(BleMeasuringUnit)stationary);		
		}
		else
		{
			Log.w(getTag(), "Unknown MeasuringUnit subclass");
			// don't understand this measuring unit
			nextState = new IdleState(getStateMachine());	
		}
		
		getStateMachine().onNextState(nextState);
	}

	@Override
	public void onDisconnectRequest() {
		IdleState nextState = new IdleState(getStateMachine());
		getStateMachine().onNextState(nextState);		
	}
	
	protected MeasuringUnit getMovable()
	{
		return this.mMovable;
	}
	
	protected MeasuringUnit getStationary()
	{
		return this.mStationary;
	}

	@Override
	public void onCalibrationDataRequest() {
		// Ignores calibration requests
	}
}
