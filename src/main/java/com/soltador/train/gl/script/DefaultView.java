package com.soltador.train.gl.script;

import com.soltador.opengllib.script.QueuedScriptStates;
import com.soltador.opengllib.script.ScriptStateTransforms;
import com.soltador.opengllib.spatial.Node;
import com.soltador.utilities.Log;

/**
 * Simple class for bringing the view back to its default camera setup.
 */
public class DefaultView extends QueuedScriptStates {
    /**
     * @param scene                 the main visual scene
     * @param nbrOfMachines         the number of machines
     * @param atCoupling            which is the selected stationary coupling
     * @param usesFixedPositions    is the user using fixed positions
     * @param isViewFromInitialView
     *  TRUE: the ScriptState was called from the default view initialization.
     *  FALSE: the ScriptState was called from another ViewOptionState transition.
     */
    public DefaultView(Node scene, final int nbrOfMachines, final int atCoupling, final boolean usesFixedPositions, final boolean isViewFromInitialView) {
        Log.d(TAG, "DefaultView(Scene: " + scene.getName() + " nrOfMachines: " + nbrOfMachines + ", atCoupling: " + atCoupling +
                ", usesFixedPositions: " + usesFixedPositions + " isViewFromInitialView " + isViewFromInitialView + ")");
        setLockMovement(true);

        // First stage: fixed-position indicators follow usesFixedPositions. Results and adjustment
        // arrows are hidden while the camera moves to the coupling and rotates to the default
        // view.
        ScriptStateTransforms transforms1 = new ScriptStateTransforms(
                usesFixedPositions ? Transforms.checkShowFixedStationary(scene) : Transforms.checkHideFixedStationary(scene),
                usesFixedPositions ? Transforms.checkShowFixedMovable(scene) : Transforms.checkHideFixedMovable(scene),
                Transforms.checkAllResultsHidden(scene),
                Transforms.checkMachinesVisible(scene, nbrOfMachines),
                Transforms.checkHideAllAdjustmentsArrows(scene),
                Transforms.moveToCoupling(scene, atCoupling),
                Transforms.rotateToDefaultCamera(scene)

        );

        if (usesFixedPositions) {
            // Indicators are repositioned at construction, before any queued stage runs.
            Transforms.moveFixedPositionIndicatorsTo(scene, atCoupling);
        }

        // The stage ends with the user rotation set to Transforms.DEFAULT_ROT.
        transforms1.setDuration(1.5f).setEndUserTransform(Transforms.DEFAULT_ROT);

        // Stationary and movable are shown only after the 1.5 s camera stage, over a further 0.5
        // s.
        ScriptStateTransforms transforms2 = new ScriptStateTransforms(
                Transforms.checkShowStationary(scene),
                Transforms.checkShowMovable(scene));
        transforms2.setDuration(0.5f);

        queueScriptStates(transforms1, transforms2);
    }
}
