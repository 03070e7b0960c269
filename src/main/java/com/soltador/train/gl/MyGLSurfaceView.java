/*
 * Drives the 3D machine-train view that follows an alignment measurement. Measurement-state,
 * coupling, motor, sensor-rotation and tolerance callbacks arrive from outside; each one updates
 * shared fields such as the current state, coupling, motor, foot values and arrow state, and then
 * queues camera scripts or OpenGL work. The scene must be set through setScene before the state
 * handlers that index the result geometries run, because those arrays and the arrow geometries are
 * filled only there. A default view requested before the scene exists is stored and replayed at
 * the end of setScene. Texture uploads are passed to the renderer queue, so they run later on the
 * GL thread, while bitmaps are drawn from inflated layouts on the calling thread. Full-result
 * screenshots are read from the GL framebuffer and saved by an AsyncTask, which also records the
 * image path in the ongoing report.
 */
package com.soltador.train.gl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.activity.MeasureActivity;
import com.soltador.calculation.CalculationUtil;
import com.soltador.calculation.TrainCalculation;
import com.soltador.common.activity.BaseSensorActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.measurement.helper.DeviceRotationHelper;
import com.soltador.common.measurement.listener.IDeviceRotationListener;
import com.soltador.common.measurement.listener.IMeasureStateListener;
import com.soltador.common.measurement.listener.IToleranceLimitListener;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.common.measurement.state.IMeasureState;
import com.soltador.common.measuringunit.Demo;
import com.soltador.common.measuringunit.Tksa71;
import com.soltador.common.service.DeviceType;
import com.soltador.math.FloatMath;
import com.soltador.opengllib.AbstractGLSurfaceView;
import com.soltador.opengllib.OpenGLUtil;
import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.script.ArrowScriptState;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.script.ScriptStateTransforms;
import com.soltador.opengllib.shader.AdvancedMaterial;
import com.soltador.opengllib.shader.NoEnvMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.train.MachineTrainApplication;
import com.soltador.train.R;
import com.soltador.train.gl.script.BoltsUp;
import com.soltador.train.gl.script.DefaultView;
import com.soltador.train.gl.script.FullResultsView;
import com.soltador.train.gl.script.HorizontalAdjustmentView;
import com.soltador.train.gl.script.InitialState;
import com.soltador.train.gl.script.MoveShims;
import com.soltador.train.gl.script.MoveToCoupling;
import com.soltador.train.gl.script.PostMoveToCoupling;
import com.soltador.train.gl.script.ResultsView;
import com.soltador.train.gl.script.SpatialNames;
import com.soltador.train.gl.script.Transforms;
import com.soltador.train.gl.script.VerticalAdjustmentView;
import com.soltador.train.measurement.MachineTrainMeasurementManager;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.TrainReport;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.nio.IntBuffer;
import java.util.concurrent.Callable;

@SuppressWarnings("ALL")
public class MyGLSurfaceView extends AbstractGLSurfaceView implements IDeviceRotationListener, IMeasureStateListener, IToleranceLimitListener, MachineTrainMeasurementManager.MachineTrainChangeListener {
    private static final String TAG = MyGLSurfaceView.class.getSimpleName();
    /**
     * Full turn in radians (2π), passed as both the lower and upper limit to setZConstraints in
     * init, so the z rotation stays within -2π..2π.
     */
    private static final float CONSTRAINT = FloatMath.PI * 2f;

    private static final boolean SUPPORT_NEW_ANIMATIONS = true;

    /**
     * Magnitude threshold for foot moves and shims: a value whose absolute size is 0.00001 or less
     * is treated as zero, and no texture is built or uploaded for it.
     */
    private static final float MINIMUM_OFFSET = 0.00001f;
    /**
     * Zoom used at start, on resume to default, and as the fallback full-result zoom for two or
     * fewer couplings.
     */
    private static final int DEFAULT_ZOOM = 30;

    private static final float ARROW_ALPHA = 0.75f;

    private static final boolean USE_VBOS = true;
    /**
     * Fixed extra rotation of -π/2 on the second angle, multiplied onto the sensor rotations in
     * update when the fixed-position mode is active.
     */
    private static final Quaternion ROTATION_OFFSET = new Quaternion().fromAngles(0, -1.5707964f, 0);
    private Bitmap mFrontMoveTexture;
    private Bitmap mBackMoveTexture;
    private GlSurfaceHelper mHelper;
    private Geometry mRotateLeftArrow;
    private Geometry mRotateRightArrow;

    private IMeasureState mCurrentState;
    private int mCurrentMotor;
    /**
     * -1 means the component count is not yet known; setScene and
     * updateNumberOfMachinesConditionally replace it with the machine's component count.
     */
    private int mNumberOfMachines = -1;

    /**
     * Default-view task stored when a measure-1 state arrives before a scene exists; setScene runs
     * it once the scene is built.
     */
    private Runnable mDefaultViewCallback;
    private boolean mSceneInitialized;

    /**
     * One-shot request set from outside; onNewMeasurementState copies it into showSetter and
     * clears it, so it affects only the next measure-1 state.
     */
    private boolean mShowMeasuringUnitSetter;
    private float mFrontFootMove;
    private float mBackFootMove;
    private float mFrontFootShims;
    private float mBackFootShims;

    /**
     * mCurrentArrowState is what the arrow script last showed, mWantedArrowState is what tolerance
     * callbacks ask for; updateArrowState builds a new arrow script only when the two differ.
     */
    private ArrowState mCurrentArrowState = ArrowState.NO_ARROWS_VISIBLE;
    private ArrowState mWantedArrowState = ArrowState.NO_ARROWS_VISIBLE;

    /**
     * Set when a coupling change arrives before the scene is initialized, so setScene fetches the
     * coupling node again once it can.
     */
    private boolean mUpdateCoupling;
    private Node mCouplingNode;

    /**
     * Latest tolerance reported for each sensor; both start at EXCELLENT and are combined in
     * onToleranceLimitReached and checked in updateArrowState for greying out results.
     */
    private ToleranceState mMovableToleranceState = ToleranceState.EXCELLENT;
    private ToleranceState mStationaryToleranceState = ToleranceState.EXCELLENT;
    private float[] mCurrentArrowColor = Transforms.RED_COLOR;

    private Geometry[] mResultsVertical;
    private Geometry[] mResultsHorizontal;
    private Geometry mFoundation1Geometry;
    private Geometry mFoundation2Geometry;
    /**
     * mPreviousCoupling and mTransitionToCoupling are set in onCouplingChanged and consumed by the
     * next measure or horizontal-align state to animate from the old coupling to the new one.
     */
    private int mPreviousCoupling = 0;
    private boolean mTransitionToCoupling;

    /**
     * -1 means no coupling has been reported yet; setScene falls back to coupling 0 in that case.
     */
    private int mCurrentCoupling = -1;
    private boolean mRotationStateNotOK = false;
    private boolean showSetter;

    private float[] lastArrowColor;
    private ArrowState lastArrowState;
    TrainCalculation calculation = new TrainCalculation();
    /**
     * Indices of the two locked feet, read from preferences in onResume; displayLiveValues zeroes
     * the move of any foot of the current motor that matches one of them.
     */
    private int foot1FromSF;
    private int foot2FromSF;
    /**
     * Set by onMotorChanged during an alignment state; the next displayLiveValues call delays its
     * texture upload by one second and clears the flag.
     */
    private boolean isMotorChanged;

    public MyGLSurfaceView(Context context) {
        this(context, null);
    }

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "MyGLSurfaceView()");
        init();
    }

    /**
     * Applies the fixed view settings once per instance: new animations on, zoom 30 on both
     * default and target, VBO use on the renderer, and the ±2π z limits.
     */
    private void init() {
        Log.d(TAG, "init()");
        setSupportNewAnimations(SUPPORT_NEW_ANIMATIONS);
        setZoom(DEFAULT_ZOOM);
        mRenderer.setUseVBOs(USE_VBOS);
        setZConstraints(-CONSTRAINT, CONSTRAINT);
    }


    /**
     * Sets both default and target zoom so a later reset to default returns to this same level.
     */
    private void setZoom(int zoom) {
        Log.d(TAG, "setZoom() " + zoom);
        setDefaultZoom(zoom);
        setTargetZoom(zoom);
    }

    /**
     * Picks the full-result zoom from the number of couplings, not components: for example 4
     * couplings give 50 and 5 give 62, while 2 or any count not listed (such as 1 or 6) falls to
     * DEFAULT_ZOOM 30.
     */
    private int resolveFullResultZoomLevel() {
        Log.d(TAG, "resolveFullResultZoomLevel()");
        MachineTrain machine = (MachineTrain) ((TksaApplication) ((Activity) getContext()).getApplication()).getMachine();
        int components = machine.getCouplings().size();
        Log.d(TAG, "resolveFullResultZoomLevel()" + components);
        switch (components) {
            case 5:
                return 62;
            case 4:
                return 50;
            case 3:
                return 38;
            case 2:
            default:
                return DEFAULT_ZOOM;
        }
    }

    /**
     * Getter for the current arrow state.
     *
     * @return the last active arrow state.
     */
    public ArrowState getLastArrowState() {
        // Returns the wanted state, which may still differ from the one on screen until
        // updateArrowState runs.
        lastArrowState = mWantedArrowState;
        return lastArrowState;
    }

    /**
     * Getter for current arrow color.
     *
     * @return an array with rgba values between 0 - 1.
     */
    public float[] getLastArrowColor() {
        lastArrowColor = mCurrentArrowColor;
        return lastArrowColor;
    }

    /**
     * Constant zoom level used for the shim screen.
     */
    private int resolveShimZoomLevel() {
        Log.d(TAG, "resolveShimZoomLevel()");
        return 28;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Only acts once a scene exists; before that, setScene reads the machine count itself.
        if (mScene != null) {
            // Queued with enqueue so the machine-count check and the scripts it may queue run
            // through the view's task queue rather than inside onResume.
            Callable<Object> task = new Callable<Object>() {


                @Override
                public Object call() throws Exception {
                    updateNumberOfMachinesConditionally();
                    return null;
                }
            };
            enqueue(task);
            BaseSensorActivity context = (BaseSensorActivity) getContext();
            // The unit counts as active when it is a Tksa71, a Demo, or when no unit is set at
            // all.
            setActiveUnit(context.getUnitM() instanceof Tksa71
                    || context.getUnitM() instanceof Demo
                    || context.getUnitM() == null);

            SharedPreferences prefCh = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Locked feet default to 0 and 1 when nothing is stored, which with motor 0 means both
            // of its feet (0 and 1) are treated as locked in displayLiveValues.
            foot1FromSF = prefCh.getInt("EXTRA_LOCKED_FOOT_ONE", 0);
            foot2FromSF = prefCh.getInt("EXTRA_LOCKED_FOOT_TWO", 1);
            Log.d(TAG, "foot1FromSF " + foot1FromSF + " foot2FromSF " + foot2FromSF);

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }


    @Override
    protected void readResources() {
        super.readResources();
        Log.d(TAG, "readResources()");
        // The helper is created here with the renderer and then reads its own resources;
        // displayLiveValues, displayShimValues and setScene rely on it, so they need this to have
        // run first.
        mHelper = new GlSurfaceHelper(getContext(), getResources(), mRenderer);

        mHelper.readResources(getContext());
    }

    @Override
    public void onMeasurementComplete() {
        Log.d(TAG, "onMeasurementComplete()");
    }

    @Override
    public void setSceneTransform(float[] transform) {
        super.setSceneTransform(transform);
        Log.d(TAG, "setSceneTransform()");
    }

    @Override
    public void onRotationMeasurementValue(DeviceType type, float roll, float pitch) {
    }

    @Override
    public void onRotationFeedbackValue(DeviceType type, float roll, float pitch) {
        // A NaN roll or pitch skips the per-sensor update, but the averaged arrow rotation below
        // is still recomputed from the stored rolls.
        if (!Float.isNaN(roll) && !Float.isNaN(pitch)) {
            switch (type) {
                case MOVABLE:
                    setUpdateRotationMoving(true);
                    // The roll is negated before use, so a sensor roll of 0.3 rotates the movable
                    // part to -0.3 around the second axis.
                    float value = -roll;
                    updateTargetRotationMovable(0, value, 0);

                    updateMovableRoll(value);
                    break;
                case STATIONARY:
                    setUpdateRotationStationary(true);
                    float valueStationary = -roll;
                    updateTargetRotationStationary(0, valueStationary, 0);
                    updateStationaryRoll(valueStationary);
                    break;
            }
        }
        // Arrow rotation is the mean of both stored rolls, e.g. movable -0.2 and stationary -0.4
        // give -0.3.
        float roll1 = (getMovableRoll() + getStationaryRoll()) * 0.5f;
        updateTargetRotationArrows(roll1);
        if (mCurrentState != null) {
            // When the current state's target roll is more than 1.2 × π/2 (about 1.885 rad) away
            // from the negated mean roll, the state's target roll is reversed so the target stays
            // on the side the device is turned toward.
            if ((mCurrentState.getTargetRoll() != Float.NaN) && CalculationUtil.diffAngles(mCurrentState.getTargetRoll(), -roll1) > FloatMath.HALF_PI * 1.2f) {
                mCurrentState.reverseTargetRoll();
            }
        }
    }


    @Override
    public void onNewMeasurementState(final IMeasureState newState) {
        Log.d(TAG, "onNewMeasurementState(" + BaseStateMachine.resolveStateName(newState) + ") couplingIndex: " + mCurrentCoupling + " motor: " + mCurrentMotor);
        // A repeated state object is ignored, so its scripts and zoom changes are not queued
        // twice.
        if (mCurrentState == newState) {
            Log.d(TAG, "New State and Current State are equal");
            return;
        }
        mCurrentState = newState;
        // state ids come from the measurement state machine
        switch (newState.getId()) {

            // The first as-found measure state marks the first measurement, then shares the
            // measure-1 handling below.
            case BaseStateMachine.STATE_MEASURE_1_FOUND_ID:
                mFirstMeasurement = true;
                // no break, fall through
            case BaseStateMachine.STATE_MEASURE_1_CORRECTED_ID:
                resetToDefaultZoom();
                mDefaultViewCallback = null;
                // Captures the one-shot setter request now, because mShowMeasuringUnitSetter is
                // cleared right after this task is built or run.
                showSetter = mShowMeasuringUnitSetter;
                Runnable task = new Runnable() {
                    @Override
                    public void run() {


                        // When a coupling change is pending, the camera moves from the previous
                        // coupling to the new one, then PostMoveToCoupling runs and its completion
                        // opens the measuring-unit setter; the setter is shown in that branch
                        // regardless of showSetter.
                        if (mTransitionToCoupling) {
                            mTransitionToCoupling = false;
                            MoveToCoupling moveToCoupling = new MoveToCoupling(mScene, mPreviousCoupling, mCurrentCoupling, mUsesFixedPosition, mNumberOfMachines);
                            moveToCoupling.setCallback(new ScriptState.Callback() {
                                @Override
                                public void onComplete() {
                                    Log.d(TAG, "OnComplete move to coupling ");
                                    PostMoveToCoupling postMoveToCoupling = new PostMoveToCoupling(mScene, mUsesFixedPosition, mNumberOfMachines, mCurrentCoupling);
                                    postMoveToCoupling.setCallback(new ScriptState.Callback() {
                                        @Override
                                        public void onComplete() {
                                            ((MeasureActivity) getContext()).showMeasuringUnitsSetter();
                                        }
                                    });


                                    queueScript(postMoveToCoupling);
                                }
                            });

                            queueScript(moveToCoupling);
                        } else {
                            Log.d(TAG, "Show default view");
                            // Without a coupling change the default view is queued; its completion
                            // hides both rotation arrows and opens the setter only when showSetter
                            // was true.
                            final DefaultView dView = new DefaultView(mScene, mNumberOfMachines, mCurrentCoupling, mUsesFixedPosition, true);
                            queueScript(dView);
                            Log.d(TAG, "showsetter " + showSetter);
                            if (showSetter) {
                                dView.setCallback(new ScriptState.Callback() {
                                    @Override
                                    public void onComplete() {
                                        mCurrentArrowState = ArrowState.NO_ARROWS_VISIBLE;
                                        updateArrowState();
                                        ((MeasureActivity) getContext()).showMeasuringUnitsSetter();
                                    }
                                });
                            }


                        }
                    }
                };
                // With a scene the task runs now; otherwise it waits in mDefaultViewCallback for
                // setScene. By then mTransitionToCoupling has been cleared at the end of this
                // method, so a deferred run takes the default-view branch.
                if (mScene != null) {
                    task.run();
                } else {
                    mDefaultViewCallback = task;
                }
                mShowMeasuringUnitSetter = false;
                break;
            case BaseStateMachine.STATE_ALIGN_SHIM:
                // Shim screen: zooms to 28, hides the rotation arrows, builds the shim textures
                // and shows the vertical adjustment view with the shim values.
                setZoom(resolveShimZoomLevel());
                mWantedArrowState = ArrowState.NO_ARROWS_VISIBLE;
                updateArrowState();
                displayShimValues();
                ScriptState scriptState = new VerticalAdjustmentView(mScene, mNumberOfMachines, mCurrentCoupling, mCurrentMotor, mFrontFootShims, mBackFootShims, false, mUsesFixedPosition);
                queueScript(scriptState);
                break;
            case BaseStateMachine.STATE_ALIGN_HORIZONTAL: {
                resetToDefaultZoom();
                mCurrentArrowState = ArrowState.NO_ARROWS_VISIBLE;
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The live_shims preference, false when unset, decides whether the horizontal view
                // also shows shims.
                boolean showShims = pref.getBoolean("live_shims", false);

                final ScriptState state = new HorizontalAdjustmentView(mScene, mCurrentCoupling, mCurrentMotor, showShims, mUsesFixedPosition);

                // After a coupling change the move-to-coupling script is queued first and chains
                // into the horizontal view through setNextState.
                if (mTransitionToCoupling) {
                    ScriptState linkedScript = new MoveToCoupling(mScene, mPreviousCoupling, mCurrentCoupling, mUsesFixedPosition, mNumberOfMachines);
                    linkedScript.setNextState(state);
                    queueScript(linkedScript);
                    if (mUsesFixedPosition) {

                    }
                } else {
                    queueScript(state);
                }

                // The callback is attached after queueing; the arrows and live move textures are
                // refreshed only once the horizontal view finishes.
                state.setCallback(new ScriptState.Callback() {
                    @Override
                    public void onComplete() {
                        updateArrowState();
                        displayLiveValues();
                    }
                });
                // Sets the shared MoveShims cancel flag so shim movement does not continue on the
                // horizontal screen.
                MoveShims.setIsCancelled(true);
                break;
            }
            case BaseStateMachine.STATE_REMEASURE:
                ((NoEnvMaterial) mResultsVertical[mCurrentCoupling].getMaterial()).setColor(Transforms.WHITE_COLOR);
                ((NoEnvMaterial) mResultsHorizontal[mCurrentCoupling].getMaterial()).setColor(Transforms.WHITE_COLOR);
                if (mUsesFixedPosition) {
                    mFixedPositionArrowsS.setVisible(false);
                    mFixedPositionArrowsM.setVisible(false);
                }
                resetToDefaultZoom();
                ScriptState dView = new DefaultViewForRemeasure(mScene, mNumberOfMachines, mCurrentCoupling, mUsesFixedPosition, false);
                dView.setCallback(new ScriptState.Callback() {
                    @Override
                    public void onComplete() {
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MeasureActivity) getContext()).getMeasurementControlFragment().showRemeasureButton();
                            }
                        });
                    }
                });
                ScriptState boltsUp = new BoltsUp(mScene, false, mCurrentMotor);
                boltsUp.setNextState(dView);
                // setScript is used instead of queueScript, so this chain starts directly rather
                // than waiting behind queued scripts.
                setScript(boltsUp);
                break;
            case BaseStateMachine.STATE_ALIGN_VERTICAL: {
                // Vertical alignment uses zoom 40 and passes the foot moves with the flag true,
                // whereas the shim screen passes shim values with false.
                setTargetZoom(40);
                mCurrentArrowState = ArrowState.NO_ARROWS_VISIBLE;
                ScriptState vState = new VerticalAdjustmentView(mScene, mNumberOfMachines, mCurrentCoupling, mCurrentMotor, mFrontFootMove, mBackFootMove, true, mUsesFixedPosition);
                vState.setCallback(new ScriptState.Callback() {
                    @Override
                    public void onComplete() {
                        updateArrowState();
                        displayLiveValues();
                    }
                });
                queueScript(vState);
                break;
            }
            case BaseStateMachine.STATE_FULL_RESULT_FOUND_ID:
            case BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID: {
                // Full result: zooms by coupling count, locks free rotation and disables done and
                // analyze; when the overview script ends, the framebuffer is read on the GL thread
                // and saved by TrainAsyncTask, whose onPostExecute re-enables both buttons.
                setTargetZoom(resolveFullResultZoomLevel());
                setAllowFreeRotation(false);
                disableDoneButton();
                disableAnalyzeButton();
                ScriptState resultViewTk71 = new FullResultsView(mScene, mUsesFixedPosition, mNumberOfMachines);
                resultViewTk71.setCallback(new ScriptState.Callback() {
                    @Override
                    public void onComplete() {
                        mRenderer.enqueue(new Callable<Object>() {
                            @Override
                            public Object call() {
                                IntBuffer pixelBuffer = OpenGLUtil.readFullPixels();
                                new TrainAsyncTask().execute(getContext(), pixelBuffer);
                                return null;
                            }
                        });
                        setAllowFreeRotation(true);
                    }
                });
                setScript(resultViewTk71);
                break;
            }
            case BaseStateMachine.STATE_RESULT_AS_FOUND_ID:
            case BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID: {
                // Force no free rotation
                setAllowFreeRotation(false);

                disableDoneButton();
                ((NoEnvMaterial) mResultsHorizontal[mCurrentCoupling].getMaterial()).setColor(Transforms.WHITE_COLOR);
                ((NoEnvMaterial) mResultsVertical[mCurrentCoupling].getMaterial()).setColor(Transforms.WHITE_COLOR);

                ScriptState rState = new ResultsView(mScene, mCurrentCoupling, mUsesFixedPosition);
                queueScript(rState);

                rState.setCallback(new ScriptState.Callback() {
                    @Override
                    public void onComplete() {
                        mMovablePart.setVisible(false);
                        mStationaryPart.setVisible(false);
                        setAllowFreeRotation(true);
                    }
                });

                break;
            }
        }
        // Any pending coupling transition is consumed by whichever state arrives next, even if
        // that state does not use it.
        mTransitionToCoupling = false;
    }

    /**
     * Disables the analyze button if it is enabled and paints it red; a missing button is skipped.
     */
    private void disableAnalyzeButton() {
        View view = ((MeasureActivity) getContext()).getMeasurementControlFragmentTrain().getAnalyzeButton();
        if (view != null) {
            if (view.isEnabled())
                view.setEnabled(false);

            view.setBackgroundColor(getResources().getColor(R.color.red));
        }

    }

    /**
     * Counterpart of disableAnalyzeButton, called from TrainAsyncTask when the result image has
     * been saved.
     */
    private void enableAnalyzeButton() {
        View view = ((MeasureActivity) getContext()).getMeasurementControlFragmentTrain().getAnalyzeButton();
        if (view != null) {
            view.setEnabled(true);

            view.setBackgroundColor(getResources().getColor(R.color.skf_blue));
        }

    }

    @Override
    public void onToleranceLimitReached(Class caller, DeviceType deviceType, ToleranceState rotationState) {
        // Only tolerance reports from DeviceRotationHelper are handled; reports from any other
        // caller are ignored.
        if (caller == DeviceRotationHelper.class) {
            if (deviceType == DeviceType.MOVABLE) {
                mMovableToleranceState = rotationState;
            } else {
                mStationaryToleranceState = rotationState;
            }

            // The two sensor states are combined by taking whichever is declared first in
            // ToleranceState, so both sensors decide the arrow shown.
            ToleranceState combinedState = ToleranceState.values()[Math.min(mMovableToleranceState.ordinal(), mStationaryToleranceState.ordinal())];
            switch (combinedState) {
                // A negative deviation asks for the right arrow and a positive one for the left
                // arrow; the check against the current state avoids re-requesting an arrow already
                // shown.
                case ACCEPTABLE_NEG:
                case WRONG_NEG:
                    if (mCurrentArrowState != ArrowState.RIGHT_ARROW_VISIBLE) {
                        mWantedArrowState = ArrowState.RIGHT_ARROW_VISIBLE;
                    }
                    break;
                case ACCEPTABLE_POS:
                case WRONG_POS:
                    if (mCurrentArrowState != ArrowState.LEFT_ARROW_VISIBLE) {
                        mWantedArrowState = ArrowState.LEFT_ARROW_VISIBLE;
                    }
                    break;
                case EXCELLENT:
                    mWantedArrowState = ArrowState.NO_ARROWS_VISIBLE;
                    break;
            }

            // Color depends on this report only, not the combined state: WRONG is blue during the
            // first measurement and red otherwise, ACCEPTABLE is blue, and EXCELLENT keeps the
            // previous color.
            switch (rotationState) {
                case WRONG_NEG:
                case WRONG_POS:
                    if (mFirstMeasurement) {
                        mCurrentArrowColor = Transforms.BLUE_COLOR;
                    } else {
                        mCurrentArrowColor = Transforms.RED_COLOR;
                    }
                    break;
                case ACCEPTABLE_NEG:
                case ACCEPTABLE_POS:
                    mCurrentArrowColor = Transforms.BLUE_COLOR;
                    break;
            }

            // On the as-found full result the arrows are always hidden, whatever the tolerance.
            if (mCurrentState != null && mCurrentState.getId() == BaseStateMachine.STATE_FULL_RESULT_FOUND_ID) {
                Log.d(TAG, "onToleranceLimitReached: no arrows visible ");
                mWantedArrowState = ArrowState.NO_ARROWS_VISIBLE;
            }
            // Without a scene the arrow geometries are not loaded yet, so the visual update waits
            // for setScene, which calls updateArrowState itself.
            if (mScene != null) {
                updateArrowState();
            }
        }
    }

    /**
     * Restores the arrow state from a saved string; only NO_ARROWS_VISIBLE and RIGHT_ARROW_VISIBLE
     * are recognized, matched without case, and any other string leaves the state unchanged.
     */
    public void setArrowStateFromBundle(String string) {
        Log.d(TAG, "setArrowStateFromBundle: " + string);
        if (string.equalsIgnoreCase("NO_ARROWS_VISIBLE")) {
            mWantedArrowState = ArrowState.NO_ARROWS_VISIBLE;
            updateArrowState();
        } else if (string.equalsIgnoreCase("RIGHT_ARROW_VISIBLE")) {
            Log.d(TAG, "setArrowStateFromBundle:  right arrow");
            mWantedArrowState = ArrowState.RIGHT_ARROW_VISIBLE;
            updateArrowState();
        }

    }

    /**
     * Restores a saved RGBA color and reapplies it to both arrows through updateArrowState.
     */
    public void setArrowColorFrombundle(float[] colorFromBundle) {
        android.util.Log.d(TAG, "setArrowColorFrombundle: arrowFrombundle " + colorFromBundle);
        mCurrentArrowColor = colorFromBundle;
        updateArrowState();
    }


    /**
     * Updates the arrow state, sets arrow color and warnings.
     */

    private void updateArrowState() {
        // A new arrow script is built only when the wanted state changed, so repeated calls do not
        // restart the fade.
        if (mWantedArrowState != mCurrentArrowState) {
            Log.d(TAG, "updateArrowState: mWantedArrowState != mCurrentArrowState ");
            switch (mWantedArrowState) {
                case RIGHT_ARROW_VISIBLE:
                    Log.d(TAG, "updateArrowState: RIGHT_ARROW_VISIBLE");
                    mArrowState = new ArrowScriptState(mRotateLeftArrow, false, mRotateRightArrow, true, ARROW_ALPHA);
                    break;
                case LEFT_ARROW_VISIBLE:
                    Log.d(TAG, "updateArrowState: LEFT_ARROW_VISIBLE ");
                    mArrowState = new ArrowScriptState(mRotateLeftArrow, true, mRotateRightArrow, false, ARROW_ALPHA);
                    break;
                case NO_ARROWS_VISIBLE:
                    Log.d(TAG, "updateArrowState: NO_ARROWS_VISIBLE");
                    mArrowState = new ArrowScriptState(mRotateLeftArrow, false, mRotateRightArrow, false, ARROW_ALPHA);
                    break;

            }
            // Recorded as current immediately, even though the arrow script animates afterwards.
            mCurrentArrowState = mWantedArrowState;

        }

        lastArrowState = mWantedArrowState;

        ((NoEnvMaterial) mRotateLeftArrow.getMaterial()).setColor(mCurrentArrowColor);
        ((NoEnvMaterial) mRotateRightArrow.getMaterial()).setColor(mCurrentArrowColor);
        // Rotation is not OK when either sensor is in a WRONG state; ACCEPTABLE still counts as
        // OK.
        mRotationStateNotOK = mMovableToleranceState == ToleranceState.WRONG_NEG
                || mMovableToleranceState == ToleranceState.WRONG_POS
                || mStationaryToleranceState == ToleranceState.WRONG_NEG
                || mStationaryToleranceState == ToleranceState.WRONG_POS;


        // check for greyOut
        if (mCurrentState != null) {
            // Only the result label of the active alignment screen is greyed or whitened:
            // horizontal for horizontal alignment, vertical for vertical alignment.
            if (mRotationStateNotOK) {

                if (mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_HORIZONTAL) {
                    ((NoEnvMaterial) mResultsHorizontal[mCurrentCoupling].getMaterial()).setColor(Transforms.GREY_COLOR);
                } else if (mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_VERTICAL) {
                    ((NoEnvMaterial) mResultsVertical[mCurrentCoupling].getMaterial()).setColor(Transforms.GREY_COLOR);
                }
            } else {

                if (mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_HORIZONTAL) {
                    ((NoEnvMaterial) mResultsHorizontal[mCurrentCoupling].getMaterial()).setColor(Transforms.WHITE_COLOR);
                } else if (mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_VERTICAL) {
                    ((NoEnvMaterial) mResultsVertical[mCurrentCoupling].getMaterial()).setColor(Transforms.WHITE_COLOR);
                }
            }
        }

    }


    /**
     * Renders the foot-move values into textures from the horizontal_offset layout and uploads
     * them to the adjustment arrows on the GL thread; called after alignment scripts finish, on
     * new results and while the view is being flung.
     */
    private void displayLiveValues() {
        Log.d(TAG, "displayLiveValues() frontFootMove: " + mFrontFootMove + " backfootMove: " + mBackFootMove);
        ValueFormatter formatter = ValueFormatter.getInstance(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.horizontal_offset, null);
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        // Full arrows show only when the motor index equals coupling + 1, e.g. coupling 0 with
        // motor 1.
        boolean showFull = mCurrentMotor == mCurrentCoupling + 1;

        // Feet are numbered two per motor: motor 2 owns front foot 4 and back foot 5.
        int frontfoot = mCurrentMotor * 2;
        int backfoot = frontfoot + 1;

        // A locked foot never shows a move: e.g. with locked feet 2 and 3 and motor 1, both the
        // front and back moves become 0 and no texture is made for them.
        if (foot2FromSF == frontfoot)
            mFrontFootMove = 0;

        if (foot2FromSF == backfoot)
            mBackFootMove = 0;

        if (foot1FromSF == frontfoot)
            mFrontFootMove = 0;

        if (foot1FromSF == backfoot)
            mBackFootMove = 0;


        // The label is flipped when the z rotation lies outside 0..π, e.g. 4.0 rad, but only for
        // the full-arrow case.
        boolean shouldInvert = getRotationZ() > FloatMath.PI || getRotationZ() < 0;

        try {

            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Values within ±0.00001 keep the previous texture, and the upload below also skips
            // them.
            if (mBackFootMove > MINIMUM_OFFSET || mBackFootMove < -MINIMUM_OFFSET) {
                Log.d(TAG, "Creating back foot move texture with value: " + mBackFootMove);

                mBackMoveTexture = mHelper.createArrowTexture(view, mBackFootMove, formatter, shouldInvert && showFull);
            }
            if (mFrontFootMove > MINIMUM_OFFSET || mFrontFootMove < -MINIMUM_OFFSET) {
                Log.d(TAG, "Creating front foot move texture with value: " + mFrontFootMove);
                mFrontMoveTexture = mHelper.createArrowTexture(view, mFrontFootMove, formatter, shouldInvert && showFull);
            }

        } catch (Exception ex) {
            // Any failure while drawing the textures is logged; the drawing cache is turned off
            // either way.
            Log.e(TAG, ex.getMessage());
        } finally {
            view.setDrawingCacheEnabled(false);
        }


        final Callable<Object> textureUpload = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Log.d(TAG, "Executing enqueued values");
                // Read on the GL thread when the task runs, so it reflects the state at that time.
                boolean thirdScreenActive = mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_VERTICAL;
                // The back texture goes onto arrows 1, 3, 5 and 7: the first two are enabled for a
                // positive move and the last two for a negative one, so one direction is shown at
                // a time.
                if (mBackMoveTexture != null && !mBackMoveTexture.isRecycled() && Math.abs(mBackFootMove) > MINIMUM_OFFSET) {
                    NoEnvMaterial mat = (NoEnvMaterial) ((Geometry) MachineTrainApplication.getVerticalArrow(mScene, 1)).getMaterial();

                    // Passing the material's current texture lets loadTexture work with the
                    // existing texture ID instead of allocating one per frame.
                    int texID = OpenGLUtil.loadTexture(mBackMoveTexture, true, mat.getTexture());
                    mHelper.setupArrow(mScene, 1, 5, texID, thirdScreenActive, mBackFootMove > 0);
                    mHelper.setupArrow(mScene, 3, 7, texID, thirdScreenActive, mBackFootMove > 0);
                    mHelper.setupArrow(mScene, 5, 1, texID, thirdScreenActive, mBackFootMove < 0);
                    mHelper.setupArrow(mScene, 7, 3, texID, thirdScreenActive, mBackFootMove < 0);
                }
                // The front texture is handled the same way on arrows 0, 2, 4 and 6.
                if (mFrontMoveTexture != null && !mFrontMoveTexture.isRecycled() && Math.abs(mFrontFootMove) > MINIMUM_OFFSET) {
                    NoEnvMaterial mat = (NoEnvMaterial) ((Geometry) MachineTrainApplication.getVerticalArrow(mScene, 0)).getMaterial();
                    int texID = OpenGLUtil.loadTexture(mFrontMoveTexture, true, mat.getTexture());
                    mHelper.setupArrow(mScene, 0, 4, texID, thirdScreenActive, mFrontFootMove > 0);
                    mHelper.setupArrow(mScene, 2, 6, texID, thirdScreenActive, mFrontFootMove > 0);
                    mHelper.setupArrow(mScene, 4, 0, texID, thirdScreenActive, mFrontFootMove < 0);
                    mHelper.setupArrow(mScene, 6, 2, texID, thirdScreenActive, mFrontFootMove < 0);
                }

                return null;
            }
        };
        // After a motor change, the texture upload is enqueued one second later. It is posted, so
        // the calling thread does not wait. The flag is cleared so only that one call waits.
        if (isMotorChanged) {
            isMotorChanged = false;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    enqueue(textureUpload);
                }
            }, 1000);
        } else {
            enqueue(textureUpload);
        }
        //updating results color
        if (mNoDetectorValues || mRotationStateNotOK) {
            ((NoEnvMaterial) mResultsHorizontal[mCurrentCoupling].getMaterial()).setColor(Transforms.GREY_COLOR);
            ((NoEnvMaterial) mResultsVertical[mCurrentCoupling].getMaterial()).setColor(Transforms.GREY_COLOR);

        } else {
            ((NoEnvMaterial) mResultsHorizontal[mCurrentCoupling].getMaterial()).setColor(Transforms.WHITE_COLOR);
            ((NoEnvMaterial) mResultsVertical[mCurrentCoupling].getMaterial()).setColor(Transforms.WHITE_COLOR);
        }


    }

    /**
     * Builds the shim labels from the shim_distance layout and uploads them onto the shim models
     * of the current motor on the GL thread.
     */
    private void displayShimValues() {
        Log.d(TAG, "displayShimValues() FFS:" + mFrontFootShims + " BFS: " + mBackFootShims);
        ValueFormatter formatter = ValueFormatter.getInstance(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // One inflated view is reused for both labels, so the back label is copied to a bitmap
            // before the front values overwrite the text and arrow rotations.
            View    view = inflater.inflate(R.layout.shim_distance, null);
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        Bitmap bitmap1 = null, bitmap2 = null;
        try {

            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (mBackFootShims > MINIMUM_OFFSET || mBackFootShims < -MINIMUM_OFFSET) {
                // Negative shims turn both arrows of the label by 180°, while the text always
                // shows the absolute value, e.g. -0.25 shows 0.25 with the arrows flipped.
                if (mBackFootShims < 0) {
                    view.findViewById(R.id.left_arrow).setRotation(180);
                    view.findViewById(R.id.right_arrow).setRotation(180);
                } else {
                    view.findViewById(R.id.left_arrow).setRotation(0);
                    view.findViewById(R.id.right_arrow).setRotation(0);
                }


                TextView text = (TextView) view.findViewById(R.id.distance);
                text.setText(formatter.fromOffsetValue(Math.abs(mBackFootShims), false));
                bitmap1 = ImageHelper.getBitmapFromView(view);
                //scale bitmap
                int width = 256;

                int height = 256;
                // Scaled to a fixed 256×256 texture without filtering.
                bitmap1 = Bitmap.createScaledBitmap(bitmap1, width, height, false);
            }
            if (mFrontFootShims > MINIMUM_OFFSET || mFrontFootShims < -MINIMUM_OFFSET) {
                if (mFrontFootShims < 0) {
                    view.findViewById(R.id.left_arrow).setRotation(180);
                    view.findViewById(R.id.right_arrow).setRotation(180);
                } else {
                    view.findViewById(R.id.left_arrow).setRotation(0);
                    view.findViewById(R.id.right_arrow).setRotation(0);
                }
                TextView text = (TextView) view.findViewById(R.id.distance);
                text.setText(formatter.fromOffsetValue(Math.abs(mFrontFootShims), false));
                bitmap2 = ImageHelper.getBitmapFromView(view);
                int width = 256;

                int height = 256;
                bitmap2 = Bitmap.createScaledBitmap(bitmap2, width, height, false);


            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            view.setDrawingCacheEnabled(false);
        }
        // Final copies for the task below; a bitmap stays null when its shim value is within
        // ±0.00001, and the matching upload is skipped by the same check.
        final Bitmap shimBitmapWidth = bitmap1;
        final Bitmap shimBitmapFeet = bitmap2;
        Callable<Object> task = new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                Spatial shimBL = MachineTrainApplication.getShimBL(mScene, getCurrentMachineIndex());
                Spatial shimBR = MachineTrainApplication.getShimBR(mScene, getCurrentMachineIndex());
                Spatial shimFL = MachineTrainApplication.getShimFL(mScene, getCurrentMachineIndex());
                Spatial shimFR = MachineTrainApplication.getShimFR(mScene, getCurrentMachineIndex());

                // The back label is loaded once and its texture ID is set on both back shims; the
                // front label is shared by the two front shims the same way.
                if (mBackFootShims > MINIMUM_OFFSET || mBackFootShims < -MINIMUM_OFFSET) {
                    AdvancedMaterial mat = (AdvancedMaterial) ((Geometry) shimBL).getMaterial();

                    int texID = OpenGLUtil.loadTexture(shimBitmapWidth, true, mat.getTexture());
                    mat.setTexture(texID);
                    mat = (AdvancedMaterial) ((Geometry) shimBR).getMaterial();
                    mat.setTexture(texID);
                }
                if (mFrontFootShims > MINIMUM_OFFSET || mFrontFootShims < -MINIMUM_OFFSET) {
                    AdvancedMaterial mat = (AdvancedMaterial) ((Geometry) shimFL).getMaterial();
                    int texID = OpenGLUtil.loadTexture(shimBitmapFeet, true, mat.getTexture());
                    mat.setTexture(texID);
                    mat = (AdvancedMaterial) ((Geometry) shimFR).getMaterial();
                    mat.setTexture(texID);

                }

                return null;
            }
        };
        enqueue(task);

    }

    @Override
    public void onCouplingChanged(int couplingIndex) {
        Log.d(TAG, "onCouplingChanged(" + couplingIndex + ") Current coupling: " + mCurrentCoupling);
        if (mCurrentCoupling != couplingIndex && mCurrentCoupling != -1) {
            mTransitionToCoupling = true;
        }
        if (mCurrentCoupling != -1) {
            mPreviousCoupling = mCurrentCoupling;
        }
        mCurrentCoupling = couplingIndex;
        // Before the scene exists the coupling node cannot be found, so the lookup is deferred to
        // setScene.
        if (mSceneInitialized) {
            mCouplingNode = (Node) MachineTrainApplication.getCoupling(mScene, mCurrentCoupling);
        } else {
            mUpdateCoupling = true;
        }

    }

    @Override
    public void isCurrentMotorLocked(int foot1, int foot2) {
        // Forwards the locked feet to the calculation object; the locked feet used for drawing
        // come from preferences in onResume.
        calculation.setLockedFeet(foot1, foot2);
    }

    @Override
    public void onMotorChanged(int index) {
        Log.d(TAG, "onMotorChanged() " + index);
        // Changing motor during an alignment screen first raises the bolts of the old motor, e.g.
        // going from 1 to 2 queues BoltsUp for motor 1, and marks the next move-texture upload for
        // a delay.
        if (mCurrentMotor != index) {
            if (mCurrentState != null) {
                if (mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_HORIZONTAL
                        || mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_VERTICAL
                        || mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_SHIM) {
                    ScriptState boltsUp = new BoltsUp(mScene, false, mCurrentMotor);
                    queueScript(boltsUp);
                    isMotorChanged = true;
                }
            }
        }
        mCurrentMotor = index;
    }

    private int getCurrentMachineIndex() {
        return mCurrentMotor;
    }

    /**
     * When the component count changed, queues two very short transform scripts (0.01 s each):
     * first setting which machines and foundations are visible, then moving the foundations for
     * the new count; otherwise it only refreshes the arrows.
     */
    private void updateNumberOfMachinesConditionally() {
        Log.d(TAG, "updateNumberOfMachinesConditionally()");
        MachineTrain machine = (MachineTrain) ((TksaApplication) ((Activity) getContext()).getApplication()).getMachine();
        int nMachines = machine.getComponents().size();
        if (mNumberOfMachines != nMachines) {
            Log.d(TAG, "inside if updateNumberOfMachines ");
            mNumberOfMachines = nMachines;
            ScriptState state = new ScriptStateTransforms(Transforms.checkMachinesVisible(mScene, mNumberOfMachines),
                    Transforms.checkFoundationsVisible(mScene, mNumberOfMachines)).setDuration(0.01f)
                    .setNextState(new ScriptStateTransforms(Transforms.moveFoundationByOffset(mFoundation1Geometry, mFoundation2Geometry, mNumberOfMachines))
                            .setDuration(0.01f));

            queueScript(state);

        } else {
            updateArrowState();
            Log.d(TAG, "inside else updateNumberOfMachines ");
        }
    }

    private void disableDoneButton() {
        Log.d(TAG, "disableDoneButton()");
        ((MeasureActivity) getContext()).getMeasurementControlFragment().disableDoneButton();
    }

    private void enableDoneButton() {
        Log.d(TAG, "enableDoneButton()");
        ((MeasureActivity) getContext()).getMeasurementControlFragment().enableDoneButton();
    }


    @Override
    public void update(float tpf) {
        super.update(tpf);
        // Pending sensor rotations are applied here, once per frame, and only while a measurement
        // state other than not-measuring is active.
        if (mCurrentState != null && mCurrentState.getId() != BaseStateMachine.STATE_NOT_MEASURING_ID) {
            if (isUpdateRotationMoving() || isUpdateRotationStationary()) {
                mRotateLeftArrow.updateTransforms();
                mRotateRightArrow.updateTransforms();
            }
            // The coupling node gets the same rotation as the movable part, so the rotation arrows
            // attached to it in setScene turn with the movable machine.
            if (isUpdateRotationMoving() && mMovablePart != null) {
                if (mUsesFixedPosition) {
                    // In fixed-position mode the fixed offset is multiplied onto a copy, so the
                    // stored target rotation is not changed.
                    Quaternion rot = new Quaternion();
                    rot.set(getTargetRotationMovable());
                    rot.multLocal(ROTATION_OFFSET);
                    mMovablePart.setLocalRotation(rot);

                    mCouplingNode.setLocalRotation(rot);
                } else {
                    mMovablePart.setLocalRotation(getTargetRotationMovable());
                    mCouplingNode.setLocalRotation(getTargetRotationMovable());
                }
                mCouplingNode.updateTransforms();
                mMovablePart.updateTransforms();
                // The flag is cleared after applying, so each feedback value is applied once until
                // the next onRotationFeedbackValue sets it again.
                setUpdateRotationMoving(false);
            }
            if (isUpdateRotationStationary() && mStationaryPart != null) {
                if (mUsesFixedPosition) {
                    Quaternion rot = new Quaternion();
                    rot.set(getTargetRotationStationary());
                    rot.multLocal(ROTATION_OFFSET);
                    mStationaryPart.setLocalRotation(rot);
                } else {
                    mStationaryPart.setLocalRotation(getTargetRotationStationary());
                }
                mStationaryPart.updateTransforms();
                setUpdateRotationStationary(false);
            }

            if (mUsesFixedPosition) {
                if (isUpdateFixedPositionRotationM() && mFixedPositionArrowsM != null) {
                    mFixedPositionArrowsM.setLocalRotation(getTargetFixedPositionRotationM());
                    mFixedPositionArrowsM.updateTransforms();
                    setUpdateFixedPositionRotationM(false);
                }
                if (isUpdateFixedPositionRotationS() && mFixedPositionArrowsS != null) {
                    mFixedPositionArrowsS.setLocalRotation(getTargetFixedPositionRotationS());
                    mFixedPositionArrowsS.updateTransforms();
                    setUpdateFixedPositionRotationS(false);
                }
            }
        }

        // While the view is still moving faster than 0.01 in x or y on an alignment screen, the
        // move labels are rebuilt every frame so their flipping follows the rotation.
        if (mCurrentState != null && (mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_HORIZONTAL || mCurrentState.getId() == BaseStateMachine.STATE_ALIGN_VERTICAL)
                && ((getVelocityY() > 0.01f || getVelocityY() < -0.01f)
                || (getVelocityX() > 0.01f || getVelocityX() < -0.01f))) {
            displayLiveValues();
        }


    }

    /**
     * Loads the given bitmaps as result label textures of one coupling on the GL thread; a null
     * bitmap leaves that label as it is.
     */
    public void setResultImages(final int coupling, final Bitmap verticalBitmap, final Bitmap horizontalBitmap) {
        Log.d(TAG, "setResultImages(" + coupling + ", " + verticalBitmap + ", " + horizontalBitmap + ")");
        Callable<Object> task = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (verticalBitmap != null) {
                    NoEnvMaterial mat = (NoEnvMaterial) mResultsVertical[coupling].getMaterial();
                    mat.setTexture(OpenGLUtil.loadTexture(verticalBitmap, true, mat.getTexture()));
                }
                if (horizontalBitmap != null) {
                    NoEnvMaterial mat = (NoEnvMaterial) mResultsHorizontal[coupling].getMaterial();
                    mat.setTexture(OpenGLUtil.loadTexture(horizontalBitmap, true, mat.getTexture()));
                }
                return null;
            }
        };
        mRenderer.enqueue(task);
    }


    /**
     * Stores new shim and move values and redraws live values for alignment states; outside the
     * shim, vertical and horizontal states the values are stored and nothing is drawn. A state
     * must already have arrived, because its id is read.
     */
    public void setResults(int motor,
                           float frontFootShims,
                           float backFootShims,
                           float frontFootMove,
                           float backFootMove) {
        Log.d(TAG, "setResults() motor: " + motor + " frontFootShims: " + frontFootShims + " backFootShims:" + backFootShims + " frontFootMove: " + frontFootMove + " backFootMove: " + backFootMove);
        mFrontFootShims = frontFootShims;
        mBackFootShims = backFootShims;
        mFrontFootMove = frontFootMove;
        mBackFootMove = backFootMove;

        switch (mCurrentState.getId()) {
            case BaseStateMachine.STATE_ALIGN_SHIM:
                // On the shim and vertical screens the move fields carry the shim values, e.g.
                // front shims 0.4 replaces a front move of 1.2, so the vertical arrows show shims.
                mFrontFootMove = frontFootShims;
                mBackFootMove = backFootShims;
                break;
            case BaseStateMachine.STATE_ALIGN_VERTICAL:
                mFrontFootMove = frontFootShims;
                mBackFootMove = backFootShims;

                break;
            case BaseStateMachine.STATE_ALIGN_HORIZONTAL:
                break;
            default:
                return;
        }
        // Drawing proceeds unless both values are NaN.
        if (!Float.isNaN(mFrontFootMove) || !Float.isNaN(mBackFootMove)) {
            displayLiveValues();
        }
    }

    @Override
    public void setScene(final Node scene) {
        setUseTksa71(true);
        // Children of the previous coupling node, which include the rotation arrows attached
        // below, are detached before the new scene replaces it.
        if (mCouplingNode != null) {
            mCouplingNode.detachAll();
        }
        super.setScene(scene);
        Log.d(TAG, "setScene() " + scene + " " + mCurrentCoupling);
        MachineTrain machine = (MachineTrain) ((TksaApplication) ((Activity) getContext()).getApplication()).getMachine();
        mNumberOfMachines = machine.getComponents().size();
        if (mCurrentCoupling == -1) {
            mCurrentCoupling = 0;
        }
        mFoundation1Geometry = (Geometry) MachineTrainApplication.getFoundation1(scene);
        mFoundation2Geometry = (Geometry) MachineTrainApplication.getFoundation2(scene);
        // Scene references are looked up in a fixed order: foundations, coupling node, then
        // arrows, which need the coupling node to be attached to.
        mCouplingNode = (Node) MachineTrainApplication.getCoupling(scene, mCurrentCoupling);

        mRotateLeftArrow = (Geometry) MachineTrainApplication.getLeftArrow(scene);
        // Each rotation arrow gets its own non-specular material so its color can be set
        // separately in updateArrowState.
        mRotateLeftArrow.setMaterial(new NoEnvMaterial());
        ((NoEnvMaterial) mRotateLeftArrow.getMaterial()).setSpecularFactor(0f);

        mRotateRightArrow = (Geometry) MachineTrainApplication.getRightArrow(scene);
        mRotateRightArrow.setMaterial(new NoEnvMaterial());
        ((NoEnvMaterial) mRotateRightArrow.getMaterial()).setSpecularFactor(0f);
        Node rotationArrows = MachineTrainApplication.getRotationArrows(scene);
        ((Node) rotationArrows.getParent()).detachChild(rotationArrows);
        mCouplingNode.attachChild(rotationArrows);


        // One vertical and one horizontal result geometry per coupling, sized by the vertical
        // names list; the horizontal names list is assumed to be at least as long.
        mResultsVertical = new Geometry[SpatialNames.VERTICAL_RESULTS.length];
        mResultsHorizontal = new Geometry[SpatialNames.HORIZONTAL_RESULTS.length];
        for (int i = 0; i < mResultsVertical.length; i++) {
            mResultsVertical[i] = (Geometry) MachineTrainApplication.getVerticalResult(scene, i);
            mResultsHorizontal[i] = (Geometry) MachineTrainApplication.getHorizontalResult(scene, i);
        }

        // Label textures need the GL context, so they are set on the renderer queue rather than
        // here.
        mRenderer.enqueue(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                mHelper.setupUnitTexture(mScene, "_5V-051-61001-100_1", R.drawable.labeltops);
                mHelper.setupUnitTexture(mScene, "_5V-051-61000-100_1", R.drawable.labeltopm);
                mHelper.setupUnitTexture(mScene, "_5V-080-61001-100_1", R.drawable.tksa61_panel_s);
                mHelper.setupUnitTexture(mScene, "_5V-080-61000-100_1", R.drawable.tksa61_panel_m);
                return null;
            }
        });

        // Template material for all adjustment arrows: unlit, non-specular, yellow; each arrow
        // receives a clone so their textures can differ.
        NoEnvMaterial horMaterial = new NoEnvMaterial();
        horMaterial.setSpecularFactor(0.0f);
        horMaterial.setUseLighting(false);
        horMaterial.setColor(new float[]{1, 1, 0, 1});

        for (int arrowIndex = 0; arrowIndex < SpatialNames.AdjustmentArrows.HORIZONTAL.length; arrowIndex++)
            ((Geometry) MachineTrainApplication.getHorizontalArrow(mScene, arrowIndex)).setMaterial(horMaterial.clone());

        for (int arrowIndex = 0; arrowIndex < SpatialNames.AdjustmentArrows.VERTICAL.length; arrowIndex++)
            ((Geometry) MachineTrainApplication.getVerticalArrow(mScene, arrowIndex)).setMaterial(horMaterial.clone());

        mRenderer.enqueue(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                mHelper.setMaterials(mScene, mStationaryPart, mMovablePart);

                return null;
            }
        });
        // Order matters from here: the cover fades, the arrows get their current state, rendering
        // and free rotation start, and only then is the scene rotated and the initial script set.
        fadeOutCover();
        updateArrowState();
        setShouldRenderContinuously(true);
        setAllowFreeRotation(true);
        if (mUpdateCoupling) {
            mCouplingNode = (Node) MachineTrainApplication.getCoupling(scene, mCurrentCoupling);
            mUpdateCoupling = false;
        }
        // Turns the whole scene a half turn (π) about z before the initial camera script runs.
        scene.setLocalRotation(new Quaternion().fromAngles(0, 0, 3.1415927f));
        InitialState initialState = new InitialState(scene, mNumberOfMachines, mCurrentCoupling, mUsesFixedPosition);
        setScript(initialState);
        // Marks the scene ready so later coupling changes fetch the node directly, then replays
        // any default view requested before the scene existed.
        mSceneInitialized = true;
        if (mDefaultViewCallback != null) {
            mDefaultViewCallback.run();
        }


    }


    public void setShowMeasuringUnitSetter(boolean showMeasuringUnitsSetter) {
        Log.d(TAG, "setShowMeasuringUnitSetter() " + showMeasuringUnitsSetter);
        mShowMeasuringUnitSetter = showMeasuringUnitsSetter;
    }

    @Override
    public void setReverseMeasurement(boolean reverseMeasurement) {

    }

    /**
     * Starts the same full-results capture as the full-result states on request; the analyze
     * button is not disabled here, but the save task's onPostExecute still enables it.
     */
    public void captureImage() {
        Log.d(TAG, "@captureImage");
        setTargetZoom(resolveFullResultZoomLevel());
        setAllowFreeRotation(false);
        disableDoneButton();
        ScriptState resultViewTk71 = new FullResultsView(mScene, mUsesFixedPosition, mNumberOfMachines);
        resultViewTk71.setCallback(new ScriptState.Callback() {
            @Override
            public void onComplete() {
                mRenderer.enqueue(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        IntBuffer pixelBuffer = OpenGLUtil.readFullPixels();
                        new TrainAsyncTask().execute(getContext(), pixelBuffer);
                        return null;
                    }
                });
                setAllowFreeRotation(true);
            }
        });
        setScript(resultViewTk71);
    }


    public enum ArrowState {
        NO_ARROWS_VISIBLE,
        RIGHT_ARROW_VISIBLE,
        LEFT_ARROW_VISIBLE,
    }

    /**
     * Saves a framebuffer capture. params[0] must be the MeasureActivity and params[1] the
     * IntBuffer from readFullPixels.
     */
    public class TrainAsyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The bitmap uses the renderer's current width and height, which must match the buffer
            // that was read.
            Bitmap bitmap = OpenGLUtil.createBitmapFromIntBuffer((IntBuffer) params[1], GLRenderer.getWidth(), GLRenderer.getHeight());
            String imageName = ImageHelper.generateFilename();

            String saveTo = ImageHelper.generateFullPath((Context) params[0], imageName);
            // Grey pixels are turned white, then the image is cropped before it is written to a
            // newly generated file path.
            ImageHelper.replaceGreyWithWhite(bitmap);
            bitmap = ImageHelper.cropResultImage(bitmap);
            ImageHelper.storeImage(bitmap, saveTo);
            TrainReport report = (TrainReport) ((TksaApplication) ((MeasureActivity) params[0]).getApplication()).getOngoingMeasurement();
            if (report != null) {
                // mCurrentState is read when the background work runs, so the state at that time
                // decides where the path is stored.
                if (mCurrentState.getId() == BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID) {
                    report.setResultImageDataAsCorrected(saveTo);

                } else {
                    // In gap mode the as-found image is always replaced and the coupling-diameter
                    // flag is reset; otherwise the first stored as-found image is kept and later
                    // captures only write the file.
                    if (((MeasureActivity) getContext()).ismUseGap()) {
                        report.setResultImageDataAsFound(saveTo);
                        ((MeasureActivity) getContext()).setcouplingDiamter(false);
                    } else {
                        // keep an already stored as-found image
                        if (report.getResultImageDataAsFound() == null) {
                            report.setResultImageDataAsFound(saveTo);
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread after saving, re-enabling the buttons disabled when the
            // capture began.
            enableDoneButton();
            enableAnalyzeButton();
            super.onPostExecute(o);

        }
    }
}
