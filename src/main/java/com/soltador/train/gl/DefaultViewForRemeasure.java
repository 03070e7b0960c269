package com.soltador.train.gl;

import com.soltador.opengllib.script.QueuedScriptStates;
import com.soltador.opengllib.script.ScriptStateTransforms;
import com.soltador.opengllib.spatial.Node;
import com.soltador.train.gl.script.Transforms;
import com.soltador.utilities.Log;

/**
 * Brings the view from the results of a coupling back to the default camera before that coupling
 * is measured again: the results view hid the machines and the measuring units and showed the
 * coupling's result papers, so the papers are hidden and the machines and units shown again.
 */
public class DefaultViewForRemeasure extends QueuedScriptStates {

    /**
     * @param scene                 the main visual scene
     * @param nbrOfMachines         the number of machines
     * @param atCoupling            the coupling to measure again
     * @param usesFixedPositions    is the user using fixed positions
     * @param isViewFromInitialView TRUE when called from the default view initialization
     */
    public DefaultViewForRemeasure(Node scene, final int nbrOfMachines, final int atCoupling,
                                   final boolean usesFixedPositions, final boolean isViewFromInitialView) {
        Log.d(TAG, "DefaultViewForRemeasure(Scene: " + scene.getName() + " nrOfMachines: " + nbrOfMachines
                + ", atCoupling: " + atCoupling + ", usesFixedPositions: " + usesFixedPositions
                + " isViewFromInitialView " + isViewFromInitialView + ")");
        setLockMovement(true);

        if (usesFixedPositions) {
            Transforms.moveFixedPositionIndicatorsTo(scene, atCoupling);
        }

        // The result papers fade out while the machines come back and the camera turns to the
        // default view at the coupling.
        ScriptStateTransforms transforms1 = new ScriptStateTransforms(
                Transforms.checkAllResultsHidden(scene),
                Transforms.checkMachinesVisible(scene, nbrOfMachines),
                Transforms.checkHideAllAdjustmentsArrows(scene),
                Transforms.moveToCoupling(scene, atCoupling),
                Transforms.rotateToDefaultCamera(scene));
        transforms1.setDuration(Transforms.ANIMATION_DEFAULTVIEW).setEndUserTransform(Transforms.DEFAULT_ROT);

        // Then the measuring units (and the fixed-position pointers) are shown again.
        ScriptStateTransforms transforms2 = new ScriptStateTransforms(
                usesFixedPositions ? Transforms.checkShowFixedStationary(scene) : Transforms.checkHideFixedStationary(scene),
                usesFixedPositions ? Transforms.checkShowFixedMovable(scene) : Transforms.checkHideFixedMovable(scene),
                Transforms.checkShowStationary(scene),
                Transforms.checkShowMovable(scene));
        transforms2.setDuration(0.5f);

        queueScriptStates(transforms1, transforms2);
    }
}
