/*
 * Drives the measurement control panel: sensor callbacks (tolerance states, measurement states,
 * distances, rotations and shaft warnings) update per-device flags and live values, and
 * updateUIComponents turns those flags into button visibility, enablement and colour on the UI
 * thread. A measurement starts from a record click, or, in auto-measure mode after record has been
 * pressed, once both roll buffers have stayed steady over the averaging window. performMeasurement
 * then runs an AsyncTask that waits mFilterLength seconds and notifies every registered
 * IFragmentListener through onMeasureButtonClicked. The show/hide helpers keep a count of visible
 * buttons that controls the padding views. Subclasses must call createView with the inflated
 * layout before any UI refresh touches the button fields, and they supply the 9-3 toggle action
 * and the record button text.
 */
package com.soltador.common.measurement.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.activity.BaseSensorActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.measurement.helper.DeviceDistanceHelper;
import com.soltador.common.measurement.helper.DeviceRotationHelper;
import com.soltador.common.measurement.listener.IToleranceLimitListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.object.ShaftWarning;
import com.soltador.common.service.DeviceType;
import com.soltador.common.view.ImageAndTextButton;
import com.soltador.objects.Machine;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMeasurementControlFragment extends Fragment implements IMeasurementControlFragment, ShaftWarning.ShaftWarningListener {
    private static final String TAG = "AbstractMeasurementControlFragment";

    private View mPaddingView1;
    private View mPaddingView2;
    protected ButtonRectangle mRecordButton;
    private ButtonRectangle mToggle93Button;
    private ImageAndTextButton mSensorStatusButton;
    private View mSensorValues;
    private ValueFormatter mValueFormatter;
    protected ButtonRectangle mAdjustmentDoneButton;
    protected ButtonRectangle mRemeasureButton;
    private ButtonRectangle mAdjustButton;
    private ButtonRectangle mDoneButton;
    protected TextView mLiveViewMAngle;
    protected TextView mLiveViewMDistance;
    protected TextView mLiveViewSAngle;
    protected TextView mLiveViewSDistance;
    private View mFixedPositionsImage;
    /**
     * Angle fields hold degrees converted from the raw roll in onRotationFeedbackValue; distance
     * fields hold the value exactly as received.
     */
    private double mSAngleValue;
    private double mSDistanceValue;
    private double mMAngleValue;
    private double mMDistanceValue;
    private double mSPitchValue;
    private double mMPitchValue;
    /**
     * Null until the first onNewMeasurementState call; the toggle branch of updateUIComponents
     * reads it without a null check, so that branch expects a state to have arrived.
     */
    protected IMeasureState mCurrentState;
    /**
     * Meant to be set by subclasses; handleDoneButton reads all four together.
     */
    protected boolean mVerticalRatioOK;
    protected boolean mVerticalOffsetOK;
    protected boolean mHorizontalRatioOK;
    protected boolean mHorizontalOffsetOK;
    /**
     * Per-device tolerance flags written by onToleranceLimitReached; "excellent" implies "OK" for
     * the angle pair.
     */
    private boolean mAngleOKMovable;
    private boolean mAngleOKStationary;
    private boolean mAngleExcellentMovable;
    private boolean mAngleExcellentStationary;
    private boolean mDistanceOKMovable;
    private boolean mDistanceOKStationary;
    /**
     * mAutoMeasure comes from the auto_measure preference, and mAutoMeasureStarted is set by a
     * record click and cleared by result and align states.
     */
    protected boolean mAutoMeasure;
    protected boolean mPreMeasuring;
    protected boolean mMeasuring;
    protected boolean mAutoMeasureStarted;
    /**
     * Non-null only while a measurement task is running; onPostExecute and onPause reset it.
     */
    private AsyncTask mMeasuringTask;
    /**
     * Largest allowed spread between the biggest and smallest raw roll value inside the averaging
     * window, in the same units as the roll passed to onRotationFeedbackValue, not the converted
     * degrees.
     */
    private static final float ROLL_TOLERANCE = 0.00872664f;
    /**
     * Milliseconds that each roll buffer must span, and the width of the window whose samples are
     * checked for spread.
     */
    private static final long ROLL_TOLERANCE_AVERAGING_TIME = 1000;
    /**
     * Filled only while mPreMeasuring is true, and cleared on the first rotation feedback after it
     * turns false.
     */
    private final List<TimeStampedRollValue> mMeasuredRollS = new ArrayList<>();
    private final List<TimeStampedRollValue> mMeasuredRollM = new ArrayList<>();
    protected boolean mInitializedView;
    protected List<IFragmentListener> mFragmentListeners = new ArrayList<>();
    /**
     * Number of one-second waits in performMeasurement; the default of 1 gives a measurement of
     * about one second.
     */
    private int mFilterLength = 1;
    /**
     * While true, isAngleAndDistanceStatusOK does not require the angles to be OK; cleared when a
     * measurement completes and set again by remeasure, resetMeasurement or setNewMeasurement.
     */
    private boolean mFirstMeasurement = true;
    protected boolean mFixedPositions = false;
    /**
     * Requested states set from outside; updateRecordButton and handleDoneButton combine them with
     * the sensor status, so a requested "enabled" button can still end up disabled.
     */
    private boolean mRecordButtonShouldBeEnabled = true;
    private boolean mDoneButtonShouldBeEnabled = true;
    private boolean mToggle93ButtonShouldBeEnabled = true;
    /**
     * False only for no connection, no laser and upside-down warnings; it gates the record button
     * and the live distance display.
     */
    private boolean mWarningStatusOK = true;
    /**
     * Count of buttons made visible through the show/hide helpers; it changes only on a real
     * visibility transition, so it matches the number of visible managed buttons.
     */
    private int mNoOfButtons = 0;
    /**
     * Last warning states, stored so updateUIComponents can replay them through onWarning.
     */
    private ShaftWarning.State mLastState = ShaftWarning.State.STATE_NONE;
    private ShaftWarning.State mLastStationaryState = ShaftWarning.State.STATE_NONE;
    private ShaftWarning.State mLastMovableState = ShaftWarning.State.STATE_NONE;

    private long mClickTimeStamp = 0;
    private static final long CLICK_TOLERANCE_MS = 1000; // 1 Second
    private static final long DONE_BUTTON_DELAY = 500; // 500ms
    private static final long ON_ATTACH_UPDATE_DELAY = 200; // 200ms
    private boolean mIsToggling93;

    private static final long STANDARD_MEASUREMENT_TIME = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are read once here; later changes to fixed_positions take effect only when
        // the fragment is created again, unlike live_sensors, which is reread on every refresh.
        mValueFormatter = ValueFormatter.getInstance(getActivity());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mAutoMeasure = sharedPreferences.getBoolean("auto_measure", false);
        mFixedPositions = sharedPreferences.getBoolean("fixed_positions", false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // auto_measure is reread on attach so that a value changed while detached is used.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mAutoMeasure = sharedPreferences.getBoolean("auto_measure", false);
        // The refresh is delayed by 200 ms; it does nothing unless the fragment is visible by
        // then.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                updateUIComponents();
            }
        }, ON_ATTACH_UPDATE_DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) interrupts the background sleep, and the loop then skips its remaining
        // steps. A cancelled AsyncTask does not call onPostExecute, so listeners are not notified,
        // and mMeasuring and mMeasuringTask are reset here.
        if (mMeasuringTask != null) {
            mMeasuringTask.cancel(true);
            mMeasuring = false;
            mMeasuringTask = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Ignore clicks that follow the previous one too closely
        if (System.currentTimeMillis() - mClickTimeStamp > CLICK_TOLERANCE_MS) {
            mClickTimeStamp = System.currentTimeMillis();
            // Setting the flag at once relaxes the angle requirement for the next record, while
            // listeners hear of the remeasure only 3000 ms later.
            if (v == mRemeasureButton) {
                mFirstMeasurement = true;

                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        for (IFragmentListener fragmentListener : mFragmentListeners) {
                            fragmentListener.onRemeasure();
                        }
                    }
                }, 3000);
            } else if (v == mAdjustButton) {
                for (IFragmentListener fragmentListener : mFragmentListeners) {
                    fragmentListener.onStartAlignment();
                }
            } else if (v == mDoneButton) {
                for (IFragmentListener fragmentListener : mFragmentListeners) {
                    fragmentListener.onMeasurementDone();
                }
            } else if (v == mSensorStatusButton) {
                for (IFragmentListener fragmentListener : mFragmentListeners) {
                    fragmentListener.openSensorStatus();
                }
            } else if (v == mRecordButton) {

                // Don't allow a measurement while toggling between 9-3
                if (!mMeasuring && !mIsToggling93) {

                    // The toggle is disabled and the button turns dark green before the task
                    // starts; performMeasurement returns early if the fragment is not visible, but
                    // these steps have already run.
                    disableToggle93Button();
                    mRecordButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dark_green));
                    // Marks that record was pressed, which allows auto pre-measuring in
                    // onToleranceLimitReached until a result or align state clears it.
                    mAutoMeasureStarted = true;
                    performMeasurement();
                    updateUIComponents();
                }

            } else if (v == mToggle93Button) {
                // The toggle only acts when the resource flag is set; mIsToggling93 stays true
                // until setIsToggling93(false) is called, and until then record clicks are
                // ignored.
                if (getResources().getBoolean(R.bool.uses_fixed_positions)) {
                    disableRecordButton();
                    setIsToggling93(true);
                    onToggle93ButtonPressed();
                }
            }
        }
    }

    @Override
    public void onToleranceLimitReached(Class source, DeviceType deviceType, IToleranceLimitListener.ToleranceState toleranceState) {
        Log.v(TAG, "onToleranceLimitReached(" + source.getSimpleName() + ", " + deviceType + ", " + toleranceState + ")");
        // Rotation feedback maps ACCEPTABLE_NEG and ACCEPTABLE_POS to OK but not excellent,
        // EXCELLENT to both, and any other state to neither.
        if (source == DeviceRotationHelper.class) {
            boolean angleOK;
            boolean angleExcellent;
            switch (toleranceState) {
                case ACCEPTABLE_NEG:
                case ACCEPTABLE_POS: {
                    angleOK = true;
                    angleExcellent = false;
                }
                break;
                case EXCELLENT: {
                    angleOK = true;
                    angleExcellent = true;
                }
                break;
                default: {
                    angleOK = false;
                    angleExcellent = false;
                }
            }
            // Any device type other than MOVABLE is stored as stationary.
            if (deviceType == DeviceType.MOVABLE) {
                mAngleOKMovable = angleOK;
                mAngleExcellentMovable = angleExcellent;
            } else {
                mAngleOKStationary = angleOK;
                mAngleExcellentStationary = angleExcellent;
            }
        } else if (source == DeviceDistanceHelper.class) {
            // Distance counts as OK for every tolerance state except WRONG_POS and WRONG_NEG.
            if (deviceType == DeviceType.MOVABLE) {
                mDistanceOKMovable = IToleranceLimitListener.ToleranceState.WRONG_POS != toleranceState
                        && IToleranceLimitListener.ToleranceState.WRONG_NEG != toleranceState;
            } else {
                mDistanceOKStationary = IToleranceLimitListener.ToleranceState.WRONG_POS != toleranceState
                        && IToleranceLimitListener.ToleranceState.WRONG_NEG != toleranceState;

            }
        }
        // Pre-measuring starts only when auto measure is on, record has been pressed, no
        // measurement is running, both angles are excellent and both distances are OK. It stays on
        // while these conditions hold, and once it turns off the roll buffers are cleared on the
        // next rotation feedback.
        mPreMeasuring = mAutoMeasure && mAutoMeasureStarted && !mMeasuring && mAngleExcellentMovable && mAngleExcellentStationary && mDistanceOKMovable && mDistanceOKStationary;
        updateUIComponents();
    }

    @Override
    public void onNewMeasurementState(IMeasureState _newState) {
        Log.v(TAG, "onNewMeasurementState() " + _newState.toString());

        mCurrentState = _newState;
        // Only these states change anything: the measure-1 states re-enable the 9-3 toggle, and
        // the result and align states end auto measuring until record is pressed again.
        switch (_newState.getId()) {
            case BaseStateMachine.STATE_MEASURE_1_FOUND_ID:
            case BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID: {
                enableToggle93Button();
            }
            break;

            case BaseStateMachine.STATE_RESULT_AS_FOUND_ID:
            case BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID:
            case BaseStateMachine.STATE_ALIGN_SHIM:
            case BaseStateMachine.STATE_ALIGN_HORIZONTAL:
            case BaseStateMachine.STATE_ALIGN_VERTICAL:
            {
                mAutoMeasureStarted = false;
            }
        }
    }

    @Override
    public void onDistanceMeasurementValue(DeviceType deviceType, double distance) {
        // Any device type other than STATIONARY is stored as movable.
        if (deviceType == DeviceType.STATIONARY) {
            mSDistanceValue = distance;
        } else {
            mMDistanceValue = distance;
        }
        // The live display is refreshed only while the fragment is attached; the value is stored
        // either way.
        if (isAdded()) {
            updateLiveValues();
        }
    }

    @Override
    public void onDistanceFeedbackValue(DeviceType deviceType, double distance) {

    }

    @Override
    public void onRotationMeasurementValue(DeviceType deviceType, float roll, float pitch) {

    }

    @Override
    public void onRotationFeedbackValue(DeviceType deviceType, float roll, float pitch) {
        if (deviceType == DeviceType.STATIONARY) {
            // Roll and pitch are passed to Math.toDegrees, so they arrive in radians; the
            // converted values are for display, while the buffers below keep raw roll.
            mSAngleValue = Math.toDegrees(roll);
            mSPitchValue = Math.toDegrees(pitch);
        } else {
            mMAngleValue = Math.toDegrees(roll);
            mMPitchValue = Math.toDegrees(pitch);
        }
        // Each feedback adds a sample to its own device's buffer, and both buffers must pass
        // independently. For example, if each buffer spans 1100 ms with a spread below
        // ROLL_TOLERANCE, performMeasurement runs and clears mPreMeasuring, so the next feedback
        // empties both buffers.
        if (mPreMeasuring) {
            if (deviceType == DeviceType.STATIONARY) {
                mMeasuredRollS.add(new TimeStampedRollValue(roll));
            } else {
                mMeasuredRollM.add(new TimeStampedRollValue(roll));
            }
            boolean withinRollToleranceM = withinRollToleranceRange(ROLL_TOLERANCE, ROLL_TOLERANCE_AVERAGING_TIME, mMeasuredRollM);
            boolean withinRollToleranceS = withinRollToleranceRange(ROLL_TOLERANCE, ROLL_TOLERANCE_AVERAGING_TIME, mMeasuredRollS);
            if (withinRollToleranceM && withinRollToleranceS) {
                performMeasurement();
            }
        } else {
            // Only the stationary buffer's size is checked, but both buffers are cleared.
            if (!mPreMeasuring && mMeasuredRollS.size() > 0) {
                mMeasuredRollS.clear();
                mMeasuredRollM.clear();
            }
        }
        if (isAdded()) {
            updateLiveValues();
        }
    }

    @Override
    public void onMeasurementComplete() {

    }

    @Override
    public void onWarning(final ShaftWarning.State state, ShaftWarning.State stationary, ShaftWarning.State movable) {
        // States are stored before the attachment check so that a later updateUIComponents can
        // replay them.
        mLastState = state;
        mLastStationaryState = stationary;
        mLastMovableState = movable;
        if (isAdded()) {
            // The warning text is read on the calling thread and captured for the UI runnable.
            String warningText = ((BaseSensorActivity) getActivity()).getShaftWarning().getWarningText();
            Runnable runnable = new Runnable() {

                public void run() {
                    // No connection, no laser and upside down show a stop sign and block the
                    // record button; the milder warnings show a warning sign but keep
                    // mWarningStatusOK true; any other state shows the OK text with icon -1.
                    switch (state) {
                        case STATE_NO_CONNECTION:
                        case STATE_NO_LASER: {
                            mSensorStatusButton.setIcon(R.drawable.stopsign_mini);
                            mSensorStatusButton.setText("");
                            mWarningStatusOK = false;
                            mSensorStatusButton.setText(warningText);
                        }
                        break;

                        case STATE_BATTERY_LOW:
                        case STATE_NOT_CENTERED:
                            // Display warning if the sensor is near the edge of the measurement window
                        case STATE_NEAR_EDGE:
                        case STATE_BACKLASH:
                        case STATE_ANGLE_DIFF: {
                            mSensorStatusButton.setIcon(R.drawable.warningsign_mini);
                            mSensorStatusButton.setText("");
                            mWarningStatusOK = true;
                            mSensorStatusButton.setText(warningText);
                        }
                        break;
                        case STATE_UPSIDE_DOWN: {
                            mSensorStatusButton.setIcon(R.drawable.stopsign_mini);
                            mSensorStatusButton.setText("");
                            mWarningStatusOK = false;
                            mSensorStatusButton.setText(warningText);
                        }
                        break;
                        default: {
                            mWarningStatusOK = true;
                            mSensorStatusButton.setIcon(-1);
                            mSensorStatusButton.setText(getResources().getString(R.string.SetupOKSensorStatusKey));
                        }
                    }
                    // The record button is recomputed here because mWarningStatusOK feeds
                    // isAngleAndDistanceStatusOK.
                    updateRecordButton();
                }
            };

            getActivity().runOnUiThread(runnable);
        }
    }

    protected void updateUIComponents() {
        // Visibility is checked before posting and again when the runnable runs, because the
        // fragment may be hidden in between.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    updateRecordButton();
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    if (mSensorValues != null) {
                        boolean liveSensors = sharedPreferences.getBoolean("live_sensors", false);
                        boolean fixedPositions = sharedPreferences.getBoolean("fixed_positions", false);
                        if (liveSensors) {
                            mSensorValues.setVisibility(View.VISIBLE);
                        } else {
                            mSensorValues.setVisibility(View.GONE);
                        }
                        // mFixedPositionsImage is only looked up when the resource flag is set, so
                        // it is only touched under the same flag.
                        if (getResources().getBoolean(R.bool.uses_fixed_positions)) {
                            if (fixedPositions) {
                                mFixedPositionsImage.setVisibility(View.VISIBLE);
                            } else {
                                mFixedPositionsImage.setVisibility(View.GONE);
                            }
                        }
                    }
                    handleDoneButton();
                    // Replaying the last warning posts a second runnable that refreshes the status
                    // button and the record button again.
                    onWarning(mLastState, mLastStationaryState, mLastMovableState);

                    // The toggle is shown only when both the preference and the resource flag are
                    // on; mToggle93ButtonShouldBeEnabled matters only for
                    // STATE_MEASURE_1_FOUND_ID, while the corrected and horizontal-align states
                    // show it regardless.
                    if (usesFixedPositions() && getResources().getBoolean(R.bool.uses_fixed_positions)) {
                        if ((mToggle93ButtonShouldBeEnabled && mCurrentState.getId() == BaseStateMachine.STATE_MEASURE_1_FOUND_ID) || mCurrentState.getId() == BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID || mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_HORIZONTAL) {
                            showToggle93Button();
                        } else {
                            hideToggle93Button();
                        }
                    } else {
                        hideToggle93Button();
                    }
                }
            }
        };
        if (isVisible()) {
            getActivity().runOnUiThread(runnable);
        }
    }

    protected void updateLiveValues() {
        // Posting requires an activity, so values received while detached are stored without being
        // shown.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                public void run() {
                    if (mLiveViewSAngle != null) {
                        mLiveViewSAngle.setText(mValueFormatter.fromRollValue(mSAngleValue, true));
                    }
                    if (mLiveViewMAngle != null) {
                        mLiveViewMAngle.setText(mValueFormatter.fromRollValue(mMAngleValue, true));
                    }
                    // When warnings are OK, both distances are formatted; otherwise each device is
                    // decided on its own state.
                    if (mWarningStatusOK) {
                        if (mLiveViewSDistance != null) {
                            mLiveViewSDistance.setText(mValueFormatter.fromOffsetValue(mSDistanceValue, false));
                        }
                        if (mLiveViewMDistance != null) {
                            mLiveViewMDistance.setText(mValueFormatter.fromOffsetValue(mMDistanceValue, false));
                        }
                    } else {
                        // Show "-" instead of the distance for a sensor in a no-laser or worse state
                        if (mLastStationaryState.ordinal() >= ShaftWarning.State.STATE_NO_LASER.ordinal()) {
                            if (mLiveViewSDistance != null) {
                                mLiveViewSDistance.setText("-");
                            }
                        } else {
                            if (mLiveViewSDistance != null) {
                                mLiveViewSDistance.setText(mValueFormatter.fromOffsetValue(mSDistanceValue, false));
                            }
                        }
                        if (mLastMovableState.ordinal() >= ShaftWarning.State.STATE_NO_LASER.ordinal()) {
                            if (mLiveViewMDistance != null) {
                                mLiveViewMDistance.setText("-");
                            }
                        } else {
                            if (mLiveViewMDistance != null) {
                                mLiveViewMDistance.setText(mValueFormatter.fromOffsetValue(mMDistanceValue, false));
                            }
                        }
                    }
                }
            });
        }
    }

    protected void performMeasurement() {
        Log.v(TAG, "performMeasurement()");
        // If the fragment is not visible, keep quiet
        if (!isVisible()) {
            return;
        }
        // Clearing mPreMeasuring stops further auto triggers, and mMeasuring blocks record clicks
        // and pre-measuring until the task finishes.
        mPreMeasuring = false;
        mMeasuring = true;
        mMeasuringTask = new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... strings) {
                // Each pass waits STANDARD_MEASUREMENT_TIME. With mFilterLength 5 the record
                // button shows 5, 4, 3, 2, 1 over about five seconds; with 1 or 2 no countdown
                // text is shown; with 0 or less the loop is skipped and onPostExecute follows at
                // once.
                for (int i = 0; i < mFilterLength; i++) {
                    try {
                        if (!isCancelled()) {
                            final int step = i;
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    if (isVisible()) {
                                        if (mFilterLength > 2) {
                                            mRecordButton.setText("" + (mFilterLength - step));
                                        }
                                    }
                                }
                            });
                            Thread.currentThread();
                            Thread.sleep(STANDARD_MEASUREMENT_TIME);
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                mMeasuring = false;
                mMeasuringTask = null;
                mFirstMeasurement = false;
                for (IFragmentListener fragmentListener : mFragmentListeners) {
                    fragmentListener.onMeasureButtonClicked();
                }
                updateUIComponents();
            }
        };
        // The argument array is ignored by doInBackground.
        mMeasuringTask.execute(new String[1]);
    }

    protected void showAdjustmentDoneButton() {
        // The counter changes only when visibility actually changes, so repeated show calls do not
        // inflate it.
        if (mAdjustmentDoneButton.getVisibility() != View.VISIBLE) {
            incButton();
            mAdjustmentDoneButton.setVisibility(View.VISIBLE);
        }
        // Text depends on the current state and is reapplied even when the button was already
        // visible.
        if (mCurrentState != null && mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_SHIM) {
            mAdjustmentDoneButton.setText(getResources().getString(R.string.ShimmingDoneKey));
        } else {
            mAdjustmentDoneButton.setText(getResources().getString(R.string.AdjustmentDoneKey));
        }
    }

    protected void hideAdjustmentDoneButton() {
        if (mAdjustmentDoneButton.getVisibility() != View.GONE) {
            decButton();
            mAdjustmentDoneButton.setVisibility(View.GONE);
        }
    }

    protected void showDoneButton() {
        if (mDoneButton.getVisibility() != View.VISIBLE) {
            incButton();
            mDoneButton.setVisibility(View.VISIBLE);
        }
        if (mCurrentState != null && mCurrentState.getId() == BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID) {
            mDoneButton.setText(getResources().getString(R.string.AlignmentDoneKey));
        } else {
            mDoneButton.setText(getResources().getString(R.string.DoneKey));
        }
    }

    protected void hideDoneButton() {
        if (mDoneButton.getVisibility() != View.GONE) {
            decButton();
            mDoneButton.setVisibility(View.GONE);
        }
    }

    protected void showAdjustButton() {
        if (mAdjustButton.getVisibility() != View.VISIBLE) {
            incButton();
            mAdjustButton.setVisibility(View.VISIBLE);
        }
    }

    protected void hideAdjustButton() {
        if (mAdjustButton.getVisibility() != View.GONE) {
            decButton();
            mAdjustButton.setVisibility(View.GONE);
        }
    }

    /**
     * Synchronized so that the count and the padding update stay paired.
     */
    protected synchronized void incButton() {
        mNoOfButtons++;
        updatePadding();
    }

    protected synchronized void decButton() {
        mNoOfButtons--;
        updatePadding();
    }

    protected boolean isAngleAndDistanceStatusOK() {
        // Example: on the first measurement with no blocking warning and both distances OK, the
        // result is true even if neither angle is OK; in fixed-positions mode both angles must
        // also be excellent.
        boolean angleAndDistanceStatusOK =
                mWarningStatusOK
                        && mDistanceOKMovable
                        && mDistanceOKStationary
                        && (mFirstMeasurement || (mAngleOKMovable && mAngleOKStationary));
        if (!usesFixedPositions()) {
            return angleAndDistanceStatusOK;
        } else {
            return angleAndDistanceStatusOK && mAngleExcellentMovable && mAngleExcellentStationary;
        }
    }

    protected boolean usesFixedPositions() {
        return mFixedPositions;
    }

    private void handleDoneButton() {
        // Result states delay the done-button update by 500 ms, and all other states apply it at
        // once; it is always posted to the main looper.
        long doneButtonDelay = 0;
        if (mCurrentState != null && (mCurrentState.getId() == BaseStateMachine.STATE_RESULT_AS_FOUND_ID || mCurrentState.getId() == BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID)) {
            doneButtonDelay = DONE_BUTTON_DELAY;
        }
        new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    // Runs only while resumed, since the fragment may have paused during the
                    // delay.
                    if (isResumed()) {
                        if (mDoneButtonShouldBeEnabled) {
                            mDoneButton.setEnabled(true);
                            mAdjustButton.setEnabled(true);
                            // Vertical / horizontal ratio and offset OK do not have an impact on the buttons
                            if (mVerticalRatioOK && mVerticalOffsetOK && mHorizontalRatioOK && mHorizontalOffsetOK) {
                                mDoneButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_mid));
                                mAdjustButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
                            } else {
                                mDoneButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_mid));
                                mAdjustButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
                            }
                        } else {
                            // When disabled, done turns red and adjust stays blue.
                            if (mDoneButton != null) {
                                mDoneButton.setEnabled(false);
                                mDoneButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red));
                            }
                            if (mAdjustButton != null) {
                                mAdjustButton.setEnabled(false);
                                mAdjustButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
                            }
                        }
                    }
                }
            }
        }, doneButtonDelay);
    }

    private void updateRecordButton() {
        // Record is enabled only when requested and not blocked by a 9-3 toggle in fixed-positions
        // mode; it then turns green if both angles are excellent, blue if the status is merely OK,
        // and red and disabled otherwise.
        if (mRecordButtonShouldBeEnabled && (!usesFixedPositions() || !mIsToggling93)) {
            mRecordButton.setEnabled(true);
            if (isAngleAndDistanceStatusOK()) {
                if (mAngleExcellentMovable && mAngleExcellentStationary) {
                    mRecordButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_mid));
                } else {
                    mRecordButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
                }
            } else {
                mRecordButton.setEnabled(false);
                mRecordButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red));
            }
        } else {
            mRecordButton.setEnabled(false);
            mRecordButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red));
        }
    }

    private void updatePadding() {
        // Three or more visible buttons hide both padding views, two hide one, and zero or one
        // keep both.
        if (mNoOfButtons > 2) {
            mPaddingView1.setVisibility(View.GONE);
            mPaddingView2.setVisibility(View.GONE);
        } else if (mNoOfButtons > 1) {
            mPaddingView1.setVisibility(View.VISIBLE);
            mPaddingView2.setVisibility(View.GONE);
        } else {
            mPaddingView1.setVisibility(View.VISIBLE);
            mPaddingView2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when the buffer spans at least the averaging time and the samples inside the
     * newest window differ by less than the tolerance.
     */
    private boolean withinRollToleranceRange(float rollTolerance, long rollToleranceAveragingTime, List<TimeStampedRollValue> measuredRollValues) {
        synchronized (measuredRollValues) {
            if (measuredRollValues == null || measuredRollValues.isEmpty()) {
                Log.v(TAG, "Empty or null roll values returning false");
                return false;
            }
            int size = measuredRollValues.size();
            long firstTimeStamp = measuredRollValues.get(0).getTimeStamp();
            long lastTimeStamp = measuredRollValues.get(size - 1).getTimeStamp();

            // Make sure that the period of time from the earliest roll value to the last roll value in the list is
            // at least rollToleranceAveragingTime
            if (lastTimeStamp - firstTimeStamp < rollToleranceAveragingTime) {
                return false;
            }

            // Iterate through the list of roll values from last to first in order to locate the smallest and largest values within the
            // period rollToleranceAveragingTime
            float minRoll = Float.MAX_VALUE;
            float maxRoll = -Float.MAX_VALUE;
            for (int i = size - 1; i >= 0; i--) {
                float roll = measuredRollValues.get(i).getRoll();
                long timeStamp = measuredRollValues.get(i).getTimeStamp();
                if (roll < minRoll) {
                    minRoll = roll;
                }
                if (roll > maxRoll) {
                    maxRoll = roll;
                }
                if (lastTimeStamp - timeStamp >= rollToleranceAveragingTime) {
                    return maxRoll - minRoll < rollTolerance;
                }
            }
            return false;
        }
    }

    /**
     * The timestamp is taken with System.currentTimeMillis() at construction, so the window
     * measures when feedback arrived, not when the sensor sampled it.
     */
    private class TimeStampedRollValue {

        private float mRoll;
        private long mTimeStamp;

        private TimeStampedRollValue(float roll) {
            mRoll = roll;
            mTimeStamp = System.currentTimeMillis();
        }

        public float getRoll() {
            return mRoll;
        }

        private long getTimeStamp() {
            return mTimeStamp;
        }
    }

    /**
     * Must be called with the inflated layout before the button helpers are used; the required
     * buttons are used unchecked, while the optional ones are null-checked and hidden.
     */
    public View createView(View view) {
        mPaddingView1 = view.findViewById(R.id.padding_view_1);
        mPaddingView2 = view.findViewById(R.id.padding_view_2);
        mRecordButton = (ButtonRectangle) view.findViewById(R.id.record_button);
        mRecordButton.setRippleSpeed(30.0F);
        mRecordButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
        mRecordButton.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
        mRecordButton.setOnClickListener(this);
        mToggle93Button = (ButtonRectangle) view.findViewById(R.id.toggle_9_3_button);

        // The toggle is only styled and made clickable when the resource flag is set.
        if (getResources().getBoolean(R.bool.uses_fixed_positions)) {
            mToggle93Button.setRippleSpeed(30.0F);
            mToggle93Button.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
            mToggle93Button.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
            mToggle93Button.setOnClickListener(this);
        }

        mSensorStatusButton = (ImageAndTextButton) view.findViewById(R.id.sensor_status_button);
        mSensorStatusButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        mSensorStatusButton.setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
        mSensorStatusButton.setTextSize(getResources().getDimension(R.dimen.text_size_sensor_status_button));
        mSensorStatusButton.setOnClickListener(this);
        mSensorValues = view.findViewById(R.id.sensor_values_table);
        // The live TextViews exist only if the layout has the sensor table; updateLiveValues
        // null-checks each one.
        if (mSensorValues != null) {
            mLiveViewSAngle = (TextView) mSensorValues.findViewById(R.id.live_view_s_angle);
            mLiveViewMAngle = (TextView) mSensorValues.findViewById(R.id.live_view_m_angle);
            mLiveViewSDistance = (TextView) mSensorValues.findViewById(R.id.live_view_s_distance);
            mLiveViewMDistance = (TextView) mSensorValues.findViewById(R.id.live_view_m_distance);
        }
        if (getResources().getBoolean(R.bool.uses_fixed_positions)) {
            mFixedPositionsImage = view.findViewById(R.id.fixed_positions);
        }
        mAdjustmentDoneButton = (ButtonRectangle) view.findViewById(R.id.adjustment_done_button);
        if (mAdjustmentDoneButton != null) {
            mAdjustmentDoneButton.setRippleSpeed(30.0F);
            mAdjustmentDoneButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
            mAdjustmentDoneButton.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
            mAdjustmentDoneButton.setOnClickListener(this);
            mAdjustmentDoneButton.setVisibility(View.GONE);
        }
        mRemeasureButton = (ButtonRectangle) view.findViewById(R.id.remeasure_button);
        if (mRemeasureButton != null) {
            mRemeasureButton.setRippleSpeed(30.0F);
            mRemeasureButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
            mRemeasureButton.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
            mRemeasureButton.setOnClickListener(this);
            mRemeasureButton.setVisibility(View.GONE);
        }
        mAdjustButton = (ButtonRectangle) view.findViewById(R.id.align_button);
        if (mAdjustButton != null) {
            mAdjustButton.setRippleSpeed(30.0F);
            mAdjustButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
            mAdjustButton.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
            mAdjustButton.setOnClickListener(this);
            mAdjustButton.setVisibility(View.GONE);
        }
        mDoneButton = (ButtonRectangle) view.findViewById(R.id.done_button);
        if (mDoneButton != null) {
            mDoneButton.setRippleSpeed(30.0F);
            mDoneButton.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), Typeface.BOLD));
            mDoneButton.getTextView().setTextSize(getResources().getDimension(R.dimen.measurement_buttons));
            mDoneButton.setOnClickListener(this);
            mDoneButton.setVisibility(View.GONE);
        }
        // Record starts hidden without touching the counter, which matches its initial value of 0;
        // it becomes visible through showRecordButton.
        mRecordButton.setVisibility(View.GONE);
        // In auto mode the fixed automatic text is used; otherwise the subclass sets the text, but
        // only once a state is known.
        if (mAutoMeasure) {
            mRecordButton.setText(getResources().getString(R.string.Automatic1Key));
        } else {
            if (mCurrentState != null) {
                updateButtonText();
            }
        }
        // Refreshes the UI after setup; the refresh posts nothing unless the fragment is visible.
        mInitializedView = true;
        updateUIComponents();

        return view;
    }

    /**
     * Called from onClick after the record button is disabled and mIsToggling93 is set.
     */
    protected abstract void onToggle93ButtonPressed();

    @Override
    public void addMeasureButtonListener(IFragmentListener fragmentListener) {
        mFragmentListeners.add(fragmentListener);
    }

    /**
     * Read when the task runs, so a change during a running measurement alters its remaining
     * countdown.
     */
    public void setFilterLength(int filterLength) {
        mFilterLength = filterLength;
    }

    /**
     * Returns the live list, so changes made by callers affect who is notified.
     */
    public List<IFragmentListener> getListeners() {
        return mFragmentListeners;
    }

    public void setRecordButtonText(String text) {
        mRecordButton.setText(text);
    }

    public void hideRecordButton() {
        if (mRecordButton.getVisibility() != View.GONE) {
            decButton();
            mRecordButton.setVisibility(View.GONE);
        }
    }

    public void showRecordButton() {
        if (mRecordButton.getVisibility() != View.VISIBLE) {
            incButton();
            mRecordButton.setVisibility(View.VISIBLE);
        }
    }

    public void showToggle93Button() {
        // Both toggle helpers only act with the resource flag set, so the counter stays consistent
        // when no toggle exists.
        if (getResources().getBoolean(R.bool.uses_fixed_positions) && mToggle93Button.getVisibility() != View.VISIBLE) {
            incButton();
            mToggle93Button.setVisibility(View.VISIBLE);
        }
    }

    public void hideToggle93Button() {
        if (getResources().getBoolean(R.bool.uses_fixed_positions) && mToggle93Button.getVisibility() != View.GONE) {
            decButton();
            mToggle93Button.setVisibility(View.GONE);
        }
    }

    public void hideRemeasureButton() {
        if (mRemeasureButton.getVisibility() != View.GONE) {
            decButton();
            mRemeasureButton.setVisibility(View.GONE);
        }
    }

    public void showRemeasureButton() {
        if (mRemeasureButton.getVisibility() != View.VISIBLE) {
            incButton();
            mRemeasureButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each enable/disable call stores the request and then refreshes, and the refresh applies it
     * only while visible.
     */
    public void enableRecordButton() {
        mRecordButtonShouldBeEnabled = true;
        updateUIComponents();
    }

    public void disableRecordButton() {
        mRecordButtonShouldBeEnabled = false;
        updateUIComponents();
    }

    public void enableToggle93Button() {
        mToggle93ButtonShouldBeEnabled = true;
        updateUIComponents();
    }

    public void disableToggle93Button() {
        mToggle93ButtonShouldBeEnabled = false;
        updateUIComponents();
    }

    public void enableDoneButton() {
        mDoneButtonShouldBeEnabled = true;
        updateUIComponents();
    }

    public void disableDoneButton() {
        mDoneButtonShouldBeEnabled = false;
        updateUIComponents();
    }

    public Machine getMachine() {
        // Returns null whenever the fragment is not visible.
        if (isVisible()) {
            return ((TksaApplication) getActivity().getApplication()).getMachine();
        }
        return null;
    }

    protected abstract void updateButtonText();

    public boolean isDistanceOKMovable() {
        return mDistanceOKMovable;
    }

    public boolean isDistanceOKStationary() {
        return mDistanceOKStationary;
    }

    public boolean isAngleExcellentMovable() {
        return mAngleExcellentMovable;
    }

    public boolean isAngleExcellentStationary() {
        return mAngleExcellentStationary;
    }

    public boolean isWarningStatusOK() {
        return mWarningStatusOK;
    }

    public void setIsToggling93(boolean isToggling93) {
        mIsToggling93 = isToggling93;
    }

    public double getSDistanceValue() {
        return mSDistanceValue;
    }

    /**
     * These setters do not refresh the UI; the new values appear on the next update.
     */
    public void setSDistanceValue(double mSDistanceValue) {
        this.mSDistanceValue = mSDistanceValue;
    }

    public double getMDistanceValue() {
        return mMDistanceValue;
    }

    public void setMDistanceValue(double mMDistanceValue) {
        this.mMDistanceValue = mMDistanceValue;
    }

    public void setDistanceOKMovable(boolean distanceOKMovable) {
        mDistanceOKMovable = distanceOKMovable;
    }

    public boolean isAngleOKMovable() {
        return mAngleOKMovable;
    }

    public void setAngleOKMovable(boolean angleOKMovable) {
        mAngleOKMovable = angleOKMovable;
    }

    public boolean isAngleOKStationary() {
        return mAngleOKStationary;
    }

    public void setAngleOKStationary(boolean angleOKStationary) {
        mAngleOKStationary = angleOKStationary;
    }

    public void setDistanceOKStationary(boolean distanceOKStationary) {
        mDistanceOKStationary = distanceOKStationary;
    }

    public double getmSAngleValue() {
        return mSAngleValue;
    }

    public double getmMAngleValue() {
        return mMAngleValue;
    }

    public void setAngleExcellentMovable(boolean angleExcellentMovable) {
        Log.v(TAG, "setAngleExcellentMovable() " + angleExcellentMovable);
        mAngleExcellentMovable = angleExcellentMovable;
    }

    public void setAngleExcellentStationary(boolean angleExcellentStationary) {
        Log.v(TAG, "setAngleExcellentStationary() " + angleExcellentStationary);
        mAngleExcellentStationary = angleExcellentStationary;
    }

    public void removeMeasureButtonListener(IFragmentListener fragmentListener) {
        mFragmentListeners.remove(fragmentListener);
    }

    /**
     * Restores the relaxed angle check for the next record.
     */
    public void resetMeasurement() {
        mFirstMeasurement = true;
    }

    public void setNewMeasurement(boolean newMeasurement) {
        mFirstMeasurement = newMeasurement;
    }

    public boolean isNewMeasurement() {
        return mFirstMeasurement;
    }

    public boolean isIsToggling93() {
        return mIsToggling93;
    }
}
