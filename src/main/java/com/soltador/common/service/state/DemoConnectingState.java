/*
 * Simulated connecting step for the demo units: on entry it reports CONNECTING and queues a 500 ms
 * timer, and when that timer fires it builds the next demo state chosen by the last demo event,
 * defaulting to the twelve o'clock measurement. Demo events arriving before then only change that
 * choice, except an idle request, which switches to IdleState at once. On exit it cancels the
 * timer, gives both virtual units fixed calibration tables, then reports CONNECTED, the
 * calibration data and a fixed charging and battery status for each unit, so the next state starts
 * with units that look fully connected. The two units given to the constructor are passed to every
 * state built here.
 */
package com.soltador.common.service.state;

import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.service.DeviceType;
import com.soltador.common.service.SensorService;
import com.soltador.common.service.SensorState;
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

/**
 * Simulates the connecting state and virtual calibration data used for the demo.
 */
public class DemoConnectingState extends DemoBaseState {

    /**
     * Class simple name, passed to the base demo state as its tag.
     */
    private static final String TAG = DemoConnectingState.class.getSimpleName();

    /**
     * Fixed calibration bytes given to the movable virtual unit on exit and then sent with
     * sendCalibrationData; the contents are used as they stand and are not parsed here.
     */
    private static final byte[] CALIBRATION_DATA_MOVABLE = {1, 0, 0, 0, -63, -14, -91, 25, -58, -13, -91, 25, -122, 1, 67, -69, -122, 1, 67, -69, -1, -1, 127, -65, -122, 1, 67, -69, -1, -1, 127, 63, -122, 1, 67, -69, 0, 0, 64, -69, -1, -1, 127, 63, -122, 1, 67, -69, -1, -1, 127, -65, 86, -84, 85, -69, -122, 1, 67, -69, -1, -1, 127, -65, -122, 1, 67, -69, -122, 1, 67, -69, -122, 1, 67, -69, -122, 1, 67, -69, -1, -1, 127, 63, 100, 103, -92, 26, -21, -1, -1, 64, -10, -1, 15, 65, -21, -1, 31, 65, 0, 0, 48, 65, 0, 0, 64, 65, 0, 0, 80, 65, 0, 0, 96, 65, -10, -1, 111, 65, -10, -1, 127, 65, 96, 90, 31, 71, -128, -128, 22, 71, -32, -89, 12, 71, 96, -3, 2, 71, 64, -104, -13, 70, -128, 125, -33, 70, -64, 26, -53, 70, -64, 3, -73, 70, -128, 28, -91, 70, -64, -29, -89, 70, -128, 117, -69, 70, 0, -78, -51, 70, -128, -92, -32, 70, 64, -68, -13, 70, -128, -95, 2, 71, 0, 60, 11, 71, -64, 122, 19, 71, -128, -42, 29, 71, 0, 0, 0, 0};
    /**
     * Same role as the movable table, for the stationary virtual unit.
     */
    private static final byte[] CALIBRATION_DATA_STATIONARY = {1, 0, 0, 0, -63, -14, -91, 25, -58, -13, -91, 25, -122, 1, 67, -69, -122, 1, 67, -69, -1, -1, 127, 63, -122, 1, 67, -69, -1, -1, 127, -65, -122, 1, 67, -69, 0, 0, 64, -69, -1, -1, 127, -65, -122, 1, 67, -69, -1, -1, 127, 63, 86, -84, 85, -69, -122, 1, 67, -69, -1, -1, 127, -65, -122, 1, 67, -69, -122, 1, 67, -69, -122, 1, 67, -69, -122, 1, 67, -69, -1, -1, 127, 63, 100, 103, -92, 26, -21, -1, -1, 64, -10, -1, 15, 65, -21, -1, 31, 65, 0, 0, 48, 65, 0, 0, 64, 65, 0, 0, 80, 65, 0, 0, 96, 65, -10, -1, 111, 65, -10, -1, 127, 65, 96, 90, 31, 71, -128, -128, 22, 71, -32, -89, 12, 71, 96, -3, 2, 71, 64, -104, -13, 70, -128, 125, -33, 70, -64, 26, -53, 70, -64, 3, -73, 70, -128, 28, -91, 70, -64, -29, -89, 70, -128, 117, -69, 70, 0, -78, -51, 70, -128, -92, -32, 70, 64, -68, -13, 70, -128, -95, 2, 71, 0, 60, 11, 71, -64, 122, 19, 71, -128, -42, 29, 71, 0, 0, 0, 0};

    /**
     * Kept here so onExitState can load calibration into the units and onTimer can hand the same
     * instances to the next state.
     */
    private MeasuringUnit mMovable;
    private MeasuringUnit mStationary;

    // demo event that selects the state entered when the timer fires
    private int nextEvent = SensorService.DEMO_REQUEST_12_O_CLOCK_FOUND;

    /**
     * Constructor
     * @param stateMachine instance handling the current state machine
     */
    public DemoConnectingState(ISensorServiceStateMachine stateMachine, MeasuringUnit movable, MeasuringUnit stationary) {
        // The units also go to the base demo state along with the tag.
        super(stateMachine, TAG, movable, stationary);
        mMovable = movable;
        mStationary = stationary;
    }

    /**
     * Reports CONNECTING right away; the actual switch happens only when the queued timer calls
     * onTimer, so a demo event received within the 500 ms can still change which state follows.
     */
    @Override
    public void onEnterState() {
        //Send this first state message to next, when ready.
        sendSensorState(SensorState.CONNECTING);

        getStateMachine().queueTimer(500);
    }

    /**
     * Runs the steps that make the demo look connected. The pending timer from onEnterState is
     * removed first. Calibration is stored on each unit before the units are handed to
     * sendCalibrationData, and CONNECTED is reported before the data and status updates. Nothing
     * here depends on which state comes next, so the same steps run whatever the following state
     * is.
     */
    @Override
    public void onExitState() {
        getStateMachine().removeTimer();

        //Store calibration data for virtual sensors
        mMovable.setCalibrationData(CALIBRATION_DATA_MOVABLE);
        mStationary.setCalibrationData(CALIBRATION_DATA_STATIONARY);

        // making sure the information about sensor state and calibration data is sent.

        sendSensorState(SensorState.CONNECTED);

        // Each call gets the unit that was just given its table above, so these calls must stay
        // after the setCalibrationData calls.
        sendCalibrationData(DeviceType.MOVABLE, mMovable);
        sendCalibrationData(DeviceType.STATIONARY, mStationary);

        // Each unit is reported as not charging with a battery level of 50; both values are
        // constants and are not read from the unit.
        sendChargingUpdate(DeviceType.MOVABLE, false);
        sendBatteryUpdate(DeviceType.MOVABLE, 50); //arbitrary battery level for the demo
        sendChargingUpdate(DeviceType.STATIONARY, false);
        sendBatteryUpdate(DeviceType.STATIONARY, 50); //arbitrary battery level for the demo
    }

    /**
     * Turns nextEvent into the next demo state. Measurement states get the two units plus a start
     * DeviceValue for each, whose first component is an angle in radians and whose other two are
     * zero: nine o'clock uses 0 and 0, twelve o'clock uses -π/2 for the movable and π/2 for the
     * stationary, three o'clock uses -π and π. Example: with no demo event received, nextEvent
     * still holds DEMO_REQUEST_12_O_CLOCK_FOUND, so DemoTwelveState starts at -π/2 and π/2.
     */
    @Override
    public void onTimer() {

        BaseState state;

        switch(nextEvent){
            // Also reached if nextEvent holds the idle request when the timer fires.
            case SensorService.DEMO_REQUEST_IDLE:
                state = new IdleState(getStateMachine());
                break;
            case SensorService.DEMO_REQUEST_9_O_CLOCK_FOUND:
                state =  new DemoNineState(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(0, 0, 0),
                        new DeviceValue(0, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_12_O_CLOCK_FOUND:
                state =  new DemoTwelveState(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_3_O_CLOCK_FOUND:
                state =  new DemoThreeState(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI, 0, 0),
                        new DeviceValue(Math.PI, 0, 0));
                break;
            // Corrected variants take the same start angles as their measurement counterparts.
            case SensorService.DEMO_REQUEST_9_O_CLOCK_CORRECTED:
                state = new DemoNineStateCorrected(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(0, 0, 0),
                        new DeviceValue(0, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_12_O_CLOCK_CORRECTED:
                state = new DemoTwelveStateCorrected(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_3_O_CLOCK_CORRECTED:
                state = new DemoThreeStateCorrected(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI, 0, 0),
                        new DeviceValue(Math.PI, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_ALIGN_VERTICAL:
                state = new DemoAlignStateVertical(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_ALIGN_VERTICAL_CORRECTED:
                // The corrected alignment states take a single angle, π, instead of two
                // DeviceValue start points.
                state = new DemoAlignStateVerticalCorrected(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        Math.PI);
                break;
            case SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL:
                state = new DemoAlignStateHorizontal(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI, 0, 0),
                        new DeviceValue(Math.PI, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_CORRECTED:
                state = new DemoAlignStateHorizontalCorrected(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        Math.PI);
                break;
            case SensorService.DEMO_REQUEST_ALIGN_VERTICAL_ROTATION:
                state = new DemoAlignStateVerticalRotation(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_ROTATION:
                state = new DemoAlignStateHorizontalRotation(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI, 0, 0),
                        new DeviceValue(Math.PI, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_ALIGN_HORIZONTAL_NINE:
                // Unlike the other horizontal alignment cases, the signs are swapped here: π for
                // the movable and -π for the stationary.
                state = new DemoAlignStateHorizontalNine(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(Math.PI, 0, 0),
                        new DeviceValue(-Math.PI, 0, 0));
                break;
            // Every soft foot case below, found and corrected alike, uses the twelve o'clock start
            // angles, -π/2 for the movable and π/2 for the stationary.
            case SensorService.DEMO_REQUEST_FLL_FOUND:
                state = new DemoFLLStateFound(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_FLT_FOUND:
                state = new DemoFLTStateFound(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_BRL_FOUND:
                state = new DemoBRLStateFound(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_BRT_FOUND:
                state = new DemoBRTStateFound(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_FRL_FOUND:
                state = new DemoFRLStateFound(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_FRT_FOUND:
                state = new DemoFRTStateFound(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_BLL_FOUND:
                state = new DemoBLLStateFound(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_BLT_FOUND:
                state = new DemoBLTStateFound(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
                //TODO: Currently, the corrected states do have same angle as measure states. Should be set to angles that leads to visible view changes
            case SensorService.DEMO_REQUEST_FLL_CORRECTED:
                state = new DemoFLLStateCorrected(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_FLT_CORRECTED:
                state = new DemoFLTStateCorrected(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_BRL_CORRECTED:
                state = new DemoBRLStateCorrected(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_BRT_CORRECTED:
                state = new DemoBRTStateCorrected(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_FRL_CORRECTED:
                state = new DemoFRLStateCorrected(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_FRT_CORRECTED:
                state = new DemoFRTStateCorrected(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_BLL_CORRECTED:
                state = new DemoBLLStateCorrected(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            case SensorService.DEMO_REQUEST_BLT_CORRECTED:
                state = new DemoBLTStateCorrected(
                        getStateMachine(),
                        mMovable,
                        mStationary,
                        new DeviceValue(-Math.PI / 2, 0, 0),
                        new DeviceValue(Math.PI / 2, 0, 0));
                break;
            // Any event value not listed above falls back to IdleState.
            default:
                state = new IdleState(getStateMachine());
                break;
        }
        // The transition is skipped when getStateMachine() returns null.
        ISensorServiceStateMachine stateMachine = getStateMachine();
        if (stateMachine != null) {
            stateMachine.onNextState(state);
        }
    }

    /**
     * Laser requests have no effect in the demo connecting state.
     */
    @Override
    public void onControlLaser(MeasuringUnit unit, boolean onOff){
        //do nothing
    }

    /**
     * Called when a demo event has happened.
     *
     * @param event demo event received
     */
    @Override
    public void onDemoEvent(int event) {
        // Only the idle request acts immediately; every event, idle included, is also stored in
        // nextEvent for onTimer.
        IdleState state;
        if (event == SensorService.DEMO_REQUEST_IDLE) { //disconnect event does not wait for the timer
            state = new IdleState(getStateMachine());
            getStateMachine().onNextState(state);
        }
        // Read once when the timer fires; a later event overwrites an earlier one, so only the
        // last event before the timer decides the next state.
        nextEvent = event;
    }
}
