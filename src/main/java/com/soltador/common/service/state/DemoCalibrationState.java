/*
 * Animates simulated sensor readings for demo mode: both units move from a start pose (angle and
 * two photodiode values) to an end pose over a set travel time. On each timer tick the eased
 * position becomes accelerometer and photodiode updates. onEnterState starts the tick chain, each
 * onTimer call reschedules itself, and onExitState removes the timer. onDemoEvent samples the same
 * eased position and passes it to the next demo state as that state's starting values, so the
 * readings continue from where the animation is; pause, resume and laser requests are ignored.
 */
package com.soltador.common.service.state;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.SensorService;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontal;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontalCorrected;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontalNine;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateHorizontalRotation;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateVertical;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateVerticalCorrected;
import com.soltador.common.service.state.shaftalignment.DemoAlignStateVerticalRotation;
import com.soltador.common.service.state.shaftalignment.DemoNineState;
import com.soltador.common.service.state.shaftalignment.DemoNineStateCorrected;
import com.soltador.common.service.state.shaftalignment.DemoThreeState;
import com.soltador.common.service.state.shaftalignment.DemoThreeStateCorrected;
import com.soltador.common.service.state.shaftalignment.DemoTwelveState;
import com.soltador.common.service.state.shaftalignment.DemoTwelveStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBLLStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBLLStateFound;
import com.soltador.common.service.state.softfoot.DemoBLTStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBLTStateFound;
import com.soltador.common.service.state.softfoot.DemoBRLStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBRLStateFound;
import com.soltador.common.service.state.softfoot.DemoBRTStateCorrected;
import com.soltador.common.service.state.softfoot.DemoBRTStateFound;
import com.soltador.common.service.state.softfoot.DemoFLLStateCorrected;
import com.soltador.common.service.state.softfoot.DemoFLLStateFound;
import com.soltador.common.service.state.softfoot.DemoFLTStateCorrected;
import com.soltador.common.service.state.softfoot.DemoFLTStateFound;
import com.soltador.common.service.state.softfoot.DemoFRLStateCorrected;
import com.soltador.common.service.state.softfoot.DemoFRLStateFound;
import com.soltador.common.service.state.softfoot.DemoFRTStateCorrected;
import com.soltador.common.service.state.softfoot.DemoFRTStateFound;
import com.soltador.common.service.state.vertical.DemoAlignStateAxisA;
import com.soltador.common.service.state.vertical.DemoAlignStateAxisB;
import com.soltador.common.service.state.vertical.DemoAlignStateRotateToNinety;
import com.soltador.common.service.state.vertical.DemoAlignStateRotateToOneEighty;
import com.soltador.common.service.state.vertical.DemoAlignStateShimVertical;
import com.soltador.math.FloatMath;
import com.soltador.utilities.Log;

/**
 * The from/to poses are final, so a different animation segment needs a new instance of this
 * state.
 */
public class DemoCalibrationState extends DemoBaseState {
	private static final String TAG = "DemoCalibrationState";
	/**
	 * Start and end poses of each unit: angle in radians, kept within ±PI by getAngle, plus the
	 * two photodiode values y1 and y2.
	 */
	private final DeviceValue mMovableFrom;
	private final DeviceValue mMovableTo;
	private final DeviceValue mStationaryFrom;
	private final DeviceValue mStationaryTo;
	/**
	 * Animation length in milliseconds. getNormalizedTime divides by it, so a zero travel time
	 * gives NaN while no millisecond has passed and 1 afterwards.
	 */
	private long mTravelTime;
	/**
	 * This is taken in the constructor, not in onEnterState, so any time between creating the
	 * state and entering it already counts toward the animation.
	 */
	private long mStartTime;
	/**
	 * Eases the linear time fraction so movement is slow at both ends and fastest in the middle;
	 * 0.25 maps to about 0.146 and 0.5 to 0.5.
	 */
	private Interpolator mInterpolator;
	/**
	 * Every photodiode update sends this as the amplification, unchanged.
	 */
	private static final double AMPLIFICATION_VALUE = 40.0;
    /**
     * Target period between ticks in milliseconds; onTimer subtracts its own run time from it
     * before queueing the next tick.
     */
    private static final int UPDATE_INTERVAL_MS = 83;
	
	public DemoCalibrationState(ISensorServiceStateMachine stateMachine, String tag, MeasuringUnit movable, MeasuringUnit stationary, DeviceValue movableFrom, DeviceValue movableTo, DeviceValue stationaryFrom, DeviceValue stationaryTo, long interpolationTime) {
		super(stateMachine, tag, movable, stationary);
		
		mInterpolator = new AccelerateDecelerateInterpolator();

		this.mMovableFrom = movableFrom;
		this.mMovableTo = movableTo;
		this.mStationaryFrom = stationaryFrom;
		this.mStationaryTo = stationaryTo;
		this.mTravelTime = interpolationTime;		
		this.mStartTime = System.currentTimeMillis();
	}
	
    /**
     * Only the first tick is queued here; after that each onTimer call queues the next one itself.
     */
    @Override
    public void onEnterState() {
        // kickoff a timer
        getStateMachine().queueTimer(UPDATE_INTERVAL_MS);
    }

    /**
     * Removing the pending tick stops the self-rescheduling chain from onTimer once the state
     * machine leaves this state.
     */
    @Override
    public void onExitState() {
        // stop timer
        getStateMachine().removeTimer();
    }

    @Override
    public void onTimer() {
        // Marks the start of this tick so that its own run time can be taken off the next delay.
        long now = System.currentTimeMillis();
               
    	// Get the appropriate interpolation values and send them out
    	float normalizedTime = getNormalizedTime(mStartTime, mTravelTime, System.currentTimeMillis());
    	// Both units share this one eased fraction, so they start and finish their movement
    	// together.
    	float interpolatedValue = mInterpolator.getInterpolation(normalizedTime);

    	// The interpolated angle drives all three accelerometer axes, while y1 and y2 are
    	// interpolated straight from the poses.
    	double movableAngle = getAngle(mMovableFrom, mMovableTo, interpolatedValue);
    	double movableX = getXfromAngle(movableAngle);
    	double movableY = getYfromAngle(movableAngle);
    	double movableZ = getZfromAngle(DeviceType.MOVABLE, movableAngle);
    	double movableY1 = getY1(mMovableFrom, mMovableTo, interpolatedValue);
    	double movableY2 = getY2(mMovableFrom, mMovableTo, interpolatedValue);
    	
    	double stationaryAngle = getAngle(mStationaryFrom, mStationaryTo, interpolatedValue);
    	// The stationary axis values pass through float precision before being stored as double,
    	// unlike the movable ones.
    	double stationaryX = (float)getXfromAngle(stationaryAngle);
    	double stationaryY = (float)getYfromAngle(stationaryAngle);
    	double stationaryZ = (float)getZfromAngle(DeviceType.STATIONARY, stationaryAngle);
    	double stationaryY1 = getY1(mStationaryFrom, mStationaryTo, interpolatedValue);
    	double stationaryY2 = getY2(mStationaryFrom, mStationaryTo, interpolatedValue);
    	
    	// The accelerometer updates for both units go out before either photodiode update.
    	sendAccelerometerUpdate(DeviceType.MOVABLE, movableX, movableY, movableZ);
    	sendAccelerometerUpdate(DeviceType.STATIONARY, stationaryX, stationaryY, stationaryZ);
    	sendPhotoDiodeUpdate(DeviceType.MOVABLE, movableY1, movableY2, AMPLIFICATION_VALUE);
    	sendPhotoDiodeUpdate(DeviceType.STATIONARY, stationaryY1, stationaryY2, AMPLIFICATION_VALUE);
    	
        ISensorServiceStateMachine stateMachine = getStateMachine();
        // When the state machine is null, no further timer is queued and the tick chain ends here.
        if (stateMachine != null) {
            // schedule a timer
            long executionTime = System.currentTimeMillis() - now;
            // Example: if this tick took 5 ms, the next one is queued in 78 ms, keeping ticks
            // about 83 ms apart; work lasting 83 ms or more makes the delay zero or negative.
            long queueTime = UPDATE_INTERVAL_MS - executionTime;
            stateMachine.queueTimer(queueTime);
        }
    }
    
	/** Returns the elapsed fraction of the travel time, capped at 1.
	 * The current time is always read from the system clock.
	 * 
	 * @param startTime - initial time
	 * @param endTime - travel time
	 * @param currentTime - current time
	 * @return elapsed fraction of the travel time, at most 1
	 */
	private float getNormalizedTime(long startTime, long endTime, long currentTime) {
		// The fraction is 1 minus the remaining share of the travel time. With a 1000 ms travel
		// time and 250 ms elapsed, 750 ms remain and the result is 0.25. Right after construction
		// the result is about 0. Past the end the remaining time turns negative, so the value
		// exceeds 1 and is capped.
		float retValue = 1.0f - ((float)((mStartTime + mTravelTime) - System.currentTimeMillis()) / (float)mTravelTime);
		
		if (1.0f < retValue) {
			retValue = 1.0f;
		}
		
		return retValue;
	}

    /** Gets the interpolated angle, taking the shorter way around the circle
     * 
     * @param from from value
     * @param to to value
     * @param currentTime interpolation fraction
     * @return interpolated angle value
     */
    private double getAngle(DeviceValue from, DeviceValue to, float currentTime) {
    	// Raw difference of the two angles; a gap of more than half a turn one way is shorter the
    	// other way round.
    	double netValue = to.angle - from.angle;
    	double retValue;
    	
    	// A climb of more than half a turn becomes the shorter turn downward. For example, 0.5 to
    	// 5.5 differs by 5.0 and becomes a step of about 5.0 − 2π ≈ −1.283.
    	if (netValue > FloatMath.PI) {
    		retValue = from.angle + ((netValue - FloatMath.TWO_PI)  * currentTime);
    	} else if (netValue < -FloatMath.PI) {
    		// Example with PI as π: from 3.0 to −3.0 differs by −6.0, which is below −π. The step
    		// becomes −6.0 + 2π ≈ 0.283, so the angle moves up through π instead of down through
    		// 0.
    		retValue = from.angle + ((FloatMath.TWO_PI + netValue) * currentTime);  
    	} else {
    		retValue = from.angle + (netValue * currentTime);
    	}

		// The short way can carry the result past ±π, and one wrap brings it back. In the example
		// above, 3.0 + 0.283 ≈ 3.283 at the end becomes about −3.0, the requested target. One wrap
		// is enough as long as from.angle itself lies within ±π.
		if (retValue > FloatMath.PI) {
    		retValue = retValue - FloatMath.TWO_PI;
    	} else if (retValue < -FloatMath.PI) {
    		retValue = retValue + FloatMath.TWO_PI;
    	}
		
    	
    	return retValue;
    }
    
    /** Gets the interpolated value of the y1 element
     * 
     * @param from from value
     * @param to to value
     * @param currentTime interpolation fraction
     * @return interpolated value between the from and to y1 values
     */
    private static double getY1(DeviceValue from, DeviceValue to, float currentTime) {
    	// Plain linear interpolation with no easing of its own, because the easing is already in
    	// the fraction passed in. For example, y1 from 100 to 200 at 0.25 gives 125.
    	return from.y1 + ((to.y1 - from.y1) * currentTime);
    }
    
    /** Gets the interpolated value of the y2 element
     * 
     * @param from from value
     * @param to to value
     * @param currentTime interpolation fraction
     * @return interpolated value between the from and to y2 values
     */
    private static double getY2(DeviceValue from, DeviceValue to, float currentTime) {
    	// Same linear interpolation as getY1, applied to the y2 photodiode value.
    	return from.y2 + ((to.y2 - from.y2) * currentTime);
    }
  
    /**
     * @param angle rotation angle
     * @return simulated accelerometer x value
     */
    protected static double getXfromAngle(double angle) {
    	// Angle 0 gives x = −1 and angle π/2 gives about 0; together with getYfromAngle the x and
    	// y values always lie on the unit circle.
    	return -Math.cos(angle);
    }   

    /**
     * @param angle rotation angle
     * @return simulated accelerometer y value
     */
    protected static double getYfromAngle(double angle) {
    	// Angle 0 gives y = −0 and angle π/2 gives −1, a quarter turn behind the x value.
    	return -Math.sin(angle);
    }   

    /**
     * @param angle rotation angle (unused)
     * @return simulated accelerometer z value, fixed per device
     */
    protected static double getZfromAngle(DeviceType device, double angle) {
    	// The angle plays no part here. The movable unit always reports −π/2 and every other
    	// device type π/2, so z stays constant for the whole animation.
    	if (device == DeviceType.MOVABLE) {
    		return -Math.PI / 2;
    	} else {
    		return Math.PI / 2;
    	}
    }
    
    
    /**
     * Method to handle events 
     * @param event
     */
    @Override
    public void onDemoEvent(int event){

    	
        ISensorServiceStateMachine stateMachine = getStateMachine();

    	BaseState newState = null;

    	Log.d(TAG, "onDemoEvent " + event);
    	
		// Get the current interpolated values
    	float normalizedTime = getNormalizedTime(mStartTime, mTravelTime, System.currentTimeMillis());
    	// This is a snapshot of the current animated pose, computed the same way as in onTimer.
    	// Most target states below receive it as their starting values, so the simulated readings
    	// carry on from the present position.
    	float interpolatedValue = mInterpolator.getInterpolation(normalizedTime);

    	double movableAngle = getAngle(mMovableFrom, mMovableTo, interpolatedValue);
    	double movableY1 = getY1(mMovableFrom, mMovableTo, interpolatedValue);
    	double movableY2 = getY2(mMovableFrom, mMovableTo, interpolatedValue);
    	
    	double stationaryAngle = getAngle(mStationaryFrom, mStationaryTo, interpolatedValue);
    	double stationaryY1 = getY1(mStationaryFrom, mStationaryTo, interpolatedValue);
    	double stationaryY2 = getY2(mStationaryFrom, mStationaryTo, interpolatedValue);

		
		
		// DEMO_REQUEST_START and any event without a case leave newState null, so no transition is
		// requested.
		switch (event) {    	
		
		case SensorService.DEMO_REQUEST_IDLE:
			// Idle receives only the state machine and none of the current pose.
			newState = new IdleState(stateMachine);
			break;
	
		//Shaft alignment	
		case SensorService.DEMO_REQUEST_9_O_CLOCK_FOUND:
			// The shaft-alignment, horizontal and vertical alignment, and found soft-foot cases
			// wrap the snapshot in new DeviceValue objects for each unit.
			newState = new DemoNineState(getStateMachine(),
					this.getMovable(), this.getStationary(),  new DeviceValue(movableAngle, movableY1, movableY2), 
					new DeviceValue(stationaryAngle, stationaryY1, stationaryY2)); 
				break;
			case SensorService.DEMO_REQUEST_12_O_CLOCK_FOUND:
				newState = new DemoTwelveState(getStateMachine(),
						this.getMovable(), this.getStationary(),  new DeviceValue(movableAngle, movableY1, movableY2), 
						new DeviceValue(stationaryAngle, stationaryY1, stationaryY2)); 
			break;
			case SensorService.DEMO_REQUEST_3_O_CLOCK_FOUND:
				newState = new DemoThreeState(getStateMachine(),
						this.getMovable(), this.getStationary(),  new DeviceValue(movableAngle, movableY1, movableY2), 
						new DeviceValue(stationaryAngle, stationaryY1, stationaryY2)); 
				break;
			case SensorService.DEMO_REQUEST_9_O_CLOCK_CORRECTED:
				newState = new DemoNineStateCorrected(getStateMachine(),
						this.getMovable(), this.getStationary(),  new DeviceValue(movableAngle, movableY1, movableY2), 
						new DeviceValue(stationaryAngle, stationaryY1, stationaryY2)); 
				break;
			case SensorService.DEMO_REQUEST_12_O_CLOCK_CORRECTED:
				newState = new DemoTwelveStateCorrected(getStateMachine(),
						this.getMovable(), this.getStationary(),  new DeviceValue(movableAngle, movableY1, movableY2), 
						new DeviceValue(stationaryAngle, stationaryY1, stationaryY2)); 
				break;
			case SensorService.DEMO_REQUEST_3_O_CLOCK_CORRECTED:
				newState = new DemoThreeStateCorrected(getStateMachine(),
						this.getMovable(), this.getStationary(),  new DeviceValue(movableAngle, movableY1, movableY2), 
						new DeviceValue(stationaryAngle, stationaryY1, stationaryY2)); 
				break;
				
			case SensorService.DEMO_REQUEST_ALIGN_VERTICAL_ROTATION:
				newState = new DemoAlignStateVerticalRotation(getStateMachine(),
				this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY2), 
				new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
			break;
			
				case SensorService.DEMO_REQUEST_ALIGN_VERTICAL:
					newState = new DemoAlignStateVertical(getStateMachine(),
					this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY2), 
					new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
				break;
				case SensorService.DEMO_REQUEST_ALIGN_VERTICAL_CORRECTED:
					// The corrected alignment state gets only the movable angle, not the
					// photodiode values or the stationary pose.
					newState = new DemoAlignStateVerticalCorrected(getStateMachine(),
					this.getMovable(), this.getStationary(), movableAngle);
				break;
				
			//Horizontal alignment	
				case SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_ROTATION:
					newState = new DemoAlignStateHorizontalRotation(getStateMachine(),
					this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY2), 
					new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
				break;	
				case SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL:
					newState = new DemoAlignStateHorizontal(getStateMachine(),
					this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY2), 
					new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
				break;
				case SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_NINE:
					newState = new DemoAlignStateHorizontalNine(getStateMachine(),
					this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY2), 
					new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
				break;
				case SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_CORRECTED:	
					// As with the vertical corrected case, only the movable angle is passed on.
					newState = new DemoAlignStateHorizontalCorrected(getStateMachine(),
					this.getMovable(), this.getStationary(), movableAngle);
				break;
				
		
				
			//Connect
				case SensorService.DEMO_REQUEST_CONNECTING:
					// A demo reconnect gets just the two units and starts without the current
					// pose.
					newState = new DemoConnectingState(getStateMachine(),
					this.getMovable(), this.getStationary());
				break;
				case SensorService.DEMO_REQUEST_START:
					// Do nothing
				break;
				
				//Soft foot	
				case SensorService.DEMO_REQUEST_FLL_FOUND: //LLF
					newState = new DemoFLLStateFound(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY2), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
				break;	
				case SensorService.DEMO_REQUEST_FLT_FOUND: //LTF
					newState = new DemoFLTStateFound(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY2), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
				break;	
				case SensorService.DEMO_REQUEST_FRL_FOUND: //RLF
					newState = new DemoFRLStateFound(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY2), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
				break;	
				case SensorService.DEMO_REQUEST_FRT_FOUND: //RTF
					newState = new DemoFRTStateFound(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY2), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
				break;	
				case SensorService.DEMO_REQUEST_BLL_FOUND: //LLA
					newState = new DemoBLLStateFound(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY2), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
				break;	
				case SensorService.DEMO_REQUEST_BLT_FOUND: //LTA
					newState = new DemoBLTStateFound(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY2), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
				break;	
				case SensorService.DEMO_REQUEST_BRL_FOUND: //RLA
					newState = new DemoBRLStateFound(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY2), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
				break;	
				case SensorService.DEMO_REQUEST_BRT_FOUND: //RTA
					newState = new DemoBRTStateFound(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY2), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
				break;	
				
				
				
				case SensorService.DEMO_REQUEST_FLL_CORRECTED: //LLF corrected
					// The corrected soft-foot cases put y1 into both photodiode slots, for the
					// movable and the stationary unit alike, so the sampled y2 values are not
					// passed on.
					newState = new DemoFLLStateCorrected(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY1), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
				break;	
				case SensorService.DEMO_REQUEST_FLT_CORRECTED: //LTF corrected
					newState = new DemoFLTStateCorrected(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY1), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
				break;	
				case SensorService.DEMO_REQUEST_FRL_CORRECTED: //RLF corrected
					newState = new DemoFRLStateCorrected(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY1), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
				break;	
				case SensorService.DEMO_REQUEST_FRT_CORRECTED: // RTF corrected
					newState = new DemoFRTStateCorrected(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY1), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
				break;	
				case SensorService.DEMO_REQUEST_BLL_CORRECTED: // LLA corrected
					newState = new DemoBLLStateCorrected(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY1), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
				break;	
				case SensorService.DEMO_REQUEST_BLT_CORRECTED: // LTA corrected
					newState = new DemoBLTStateCorrected(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY1), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
				break;	
				case SensorService.DEMO_REQUEST_BRL_CORRECTED: // RLA corrected
					newState = new DemoBRLStateCorrected(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY1), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
				break;	
				case SensorService.DEMO_REQUEST_BRT_CORRECTED: // RTA corrected
					newState = new DemoBRTStateCorrected(getStateMachine(),
							this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY1), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY1));
				break;	
				

				case SensorService.DEMO_REQUEST_ALIGN_AXIS_A:
					// Axis A keeps the current angles of both units but replaces their
					// interpolated photodiode values with fixed ones.
					DeviceValue mMovableFrom2 = new DeviceValue(movableAngle,  31810, 31181); 
					DeviceValue mStationaryFrom2 = new DeviceValue(stationaryAngle, 28617, 34028); 
					newState = new DemoAlignStateAxisA(getStateMachine(),
					this.getMovable(), this.getStationary(),  mMovableFrom2, 
					mStationaryFrom2);
				break;	
				case SensorService.DEMO_REQUEST_ALIGN_AXIS_B:
					newState = new DemoAlignStateAxisB(getStateMachine(),
					this.getMovable(), this.getStationary(), new DeviceValue(movableAngle,  movableY1, movableY2), 
					new DeviceValue(stationaryAngle, stationaryY1, stationaryY2));
				break;
				
				case SensorService.DEMO_REQUEST_ALIGN_ROTATE_TO_NINETY:
					newState = new DemoAlignStateRotateToNinety(getStateMachine(),
							this.getMovable(), this.getStationary(),  new DeviceValue(movableAngle, movableY1, movableY2), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY2)); 
				break;	
				case SensorService.DEMO_REQUEST_ALIGN_ROTATE_TO_ONE_EIGHTY:
					newState = new DemoAlignStateRotateToOneEighty(getStateMachine(),
							this.getMovable(), this.getStationary(),  new DeviceValue(movableAngle, movableY1, movableY2), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY2)); 
				break;
				
				case SensorService.DEMO_REQUEST_ALIGN_SHIM_VERTICAL:
					newState = new DemoAlignStateShimVertical(getStateMachine(),
							this.getMovable(), this.getStationary(),  new DeviceValue(movableAngle, movableY1, movableY2), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY2)); 
				break;
				
				
				case SensorService.DEMO_REQUEST_6_O_CLOCK_FOUND:
					// This case passes the local stateMachine, which holds the same object that
					// getStateMachine returns in the other cases.
					newState = new DemoSixState(stateMachine,
							this.getMovable(), this.getStationary(),  new DeviceValue(movableAngle, movableY1, movableY2), 
							new DeviceValue(stationaryAngle, stationaryY1, stationaryY2)); 
				break;
				
		}
		
		// String concatenation prints null here when no transition was chosen.
		Log.d(DemoCalibrationState.class.getSimpleName(), "onDemoEvent" + newState);
		if (newState != null) {
			// Move to the new state
			stateMachine.onNextState(newState);
		}    	
    }	
    
    /**
     * Pause and resume leave the tick chain untouched, so the animation keeps running and sending
     * updates.
     */
    @Override
    public void onPauseRequest() {
    	// Do nothing
    }
    
	@Override
	public void onResumeRequest() {
		// Do nothing
	}

	/**
	 * The simulated readings in this class do not depend on the laser, so the request has no
	 * effect on them.
	 */
	@Override
	public void onControlLaser(MeasuringUnit measuringUnit, boolean mOn){
	    // Do nothing
	}
}
