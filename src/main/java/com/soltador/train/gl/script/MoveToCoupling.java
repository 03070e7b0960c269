/*
 * Switches the scene from one coupling to another. When the couplings differ, the rotation arrows
 * node is moved at construction from the coupling child of machine fromCoupling + 1 to the same
 * child of machine toCoupling + 1, and the fixed position indicators are moved if they are in use.
 * A 0.75 s stage then resets visibility for machines, foundations, results, arrows and fixed
 * indicators. A 1.25 s stage moves the devices and the view to the new coupling and rotates to the
 * default camera.
 */
package com.soltador.train.gl.script;

import com.soltador.opengllib.script.QueuedScriptStates;
import com.soltador.opengllib.script.ScriptStateTransforms;
import com.soltador.opengllib.spatial.Node;
import com.soltador.train.MachineTrainApplication;
import com.soltador.utilities.Log;

public class MoveToCoupling extends QueuedScriptStates {

    /**
     * @param visualScene           the main visual scene
     * @param fromCoupling          which was the previously selected stationary coupling
     * @param toCoupling            which is the newly selected stationary coupling, can be the same as fromCoupling
     * @param usesFixedPositions    is the client using fixed positions
     * @param nbrOfMachines         the number of machines
     */
    public MoveToCoupling(final Node visualScene, final int fromCoupling,
                          final int toCoupling, final boolean usesFixedPositions, final int nbrOfMachines) {
        Log.v(TAG, "MoveToCoupling(Scene: " + visualScene.getName() + ", fromCoupling: " + fromCoupling +
                ", toCoupling: " + toCoupling + ", usesFixedPositions: " + usesFixedPositions + ", nbrOfMachines: " + nbrOfMachines + ")");

        if (fromCoupling != toCoupling) {
            // The machine index is coupling + 1, e.g. moving from coupling 0 to coupling 2 takes
            // the arrows from machine 1's coupling to machine 3's; the child found by name must be
            // a Node, or the cast fails.
            final Node sourceCoupling = (Node) MachineTrainApplication.getMachineNode(visualScene, fromCoupling + 1).
                    getChildNamed("_0-0034_Koppling25x60_1", false);
            final Node jfpArrows = MachineTrainApplication.getRotationArrows(visualScene);
            sourceCoupling.detachChild(jfpArrows);

            ((Node) MachineTrainApplication.getMachineNode(visualScene, toCoupling + 1).
                    getChildNamed("_0-0034_Koppling25x60_1", false)).attachChild(jfpArrows);

            if (usesFixedPositions) {
                Transforms.moveFixedPositionIndicatorsTo(visualScene, toCoupling);
            }
        }

        setLockMovement(true);

        ScriptStateTransforms transforms1 = new ScriptStateTransforms(
                Transforms.checkMachinesVisible(visualScene, nbrOfMachines),
                Transforms.checkAllResultsHidden(visualScene),
                Transforms.checkHideFixedMovable(visualScene),
                Transforms.checkHideRightArrow(visualScene),
                Transforms.checkHideLeftArrow(visualScene),
                Transforms.checkHideFixedStationary(visualScene),
                Transforms.checkHideAllAdjustmentsArrows(visualScene),
                Transforms.checkFoundationsVisible(visualScene, nbrOfMachines));
        transforms1.setDuration(0.75f);

        // When both couplings are the same, every move slot is null and only the camera rotation
        // runs; in both cases the end user transform is set to 0.2π ≈ 0.628 on the second axis.
        ScriptStateTransforms transforms2 = new ScriptStateTransforms(
                fromCoupling == toCoupling ?
                        null : Transforms.moveStationaryTo(visualScene, toCoupling),
                fromCoupling == toCoupling ?
                        null : Transforms.moveMovableTo(visualScene, toCoupling),
                fromCoupling != toCoupling ?
                        Transforms.moveToCoupling(visualScene, toCoupling) : null,
                Transforms.rotateToDefaultCamera(visualScene)
        );
        transforms2.setDuration(1.25f);
        transforms2.setEndUserTransform(new float[]{0.0f, (float) (Math.PI * 0.2), 0.0f});

        queueScriptStates(transforms1, transforms2);
    }
}
