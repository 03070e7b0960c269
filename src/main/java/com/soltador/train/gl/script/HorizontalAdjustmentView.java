/*
 * Sets up the horizontal adjustment view for one motor. The adjustment arrows are moved at
 * construction. A 0.75 s stage then moves to the coupling and resets that machine's shims, and a
 * 1.0 s stage chooses which devices and fixed indicators are visible and shows the coupling's
 * results.
 */
package com.soltador.train.gl.script;

import com.soltador.opengllib.script.QueuedScriptStates;
import com.soltador.opengllib.script.ScriptStateTransforms;
import com.soltador.opengllib.spatial.Node;
import com.soltador.train.MachineTrainApplication;
import com.soltador.utilities.Log;

/**
 * Simple class for setting up the view for horizontal alignment.
 */
public class HorizontalAdjustmentView extends QueuedScriptStates {

    /**
     * @param visualScene the main visual scene
     * @param atCoupling which is the selected stationary coupling
     * @param atMotor which motor is currently selected
     */
    public HorizontalAdjustmentView(final Node visualScene, final int atCoupling, int atMotor, final boolean liveShim, final boolean usesFixedPositions) {
        Log.v(TAG, "HorizontalAdjustmentView(visualScene: " + visualScene.getName() + ", atCoupling: " + atCoupling + ", atMotor: " +
                atMotor + ", liveShim: " + liveShim + ", usesFixedPositions: " + usesFixedPositions + ")");

        // Runs at once rather than inside a queued stage, so the arrows are already placed when
        // the stages begin.
        Transforms.moveAdjustmentArrows(visualScene, atMotor, "HORIZONTAL");

        ScriptStateTransforms transforms1 = new ScriptStateTransforms(
                Transforms.moveToCoupling(visualScene, atCoupling),
                Transforms.resetShims(
                        MachineTrainApplication.getMachineNode(visualScene, atMotor)));
        transforms1.setDuration(0.75f);

        // The stationary device is shown only when the motor equals the coupling index, and the
        // movable one only when the motor is the next index; e.g. atCoupling 1 with atMotor 2
        // shows the movable device and hides the stationary one. The fixed indicators use the same
        // test and also need usesFixedPositions.
        ScriptStateTransforms transforms2 = new ScriptStateTransforms(
                (atMotor == atCoupling) ? Transforms.checkShowStationary(visualScene) : Transforms.checkHideStationary(visualScene),
                (atMotor == atCoupling + 1) ? Transforms.checkShowMovable(visualScene) : Transforms.checkHideMovable(visualScene),
                (usesFixedPositions && atMotor == atCoupling + 1) ? Transforms.checkShowFixedMovable(visualScene) : Transforms.checkHideFixedMovable(visualScene),
                (usesFixedPositions && atMotor == atCoupling) ? Transforms.checkShowFixedStationary(visualScene) : Transforms.checkHideFixedStationary(visualScene),
                Transforms.checkShowResultsForCoupling(visualScene, atCoupling, true, false));
        transforms2.setDuration(1.0f);


        queueScriptStates( transforms1, transforms2);
    }
}
