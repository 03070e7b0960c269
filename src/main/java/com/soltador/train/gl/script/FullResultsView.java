/*
 * Builds a two-stage script for viewing the results of all machines. A 0.55 s stage hides the
 * arrows, devices, fixed indicators and machines while centering and rotating the view, and it
 * ends with FULL_RESULT_ROT as the user transform. A 1.5 s stage then applies the visibility
 * transforms returned by checkAllResultsVisible, and both stages are queued in that order.
 */
package com.soltador.train.gl.script;

import com.soltador.opengllib.script.QueuedScriptStates;
import com.soltador.opengllib.script.ScriptStateTransforms;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.spatial.Node;

public class FullResultsView extends QueuedScriptStates {

    /**
     * @param scene the main visual scene
     * @param usesFixedPositions false: user does not use fixed positions. true: user use fixed positions
     * @param nbrOfMachines The number of machines in the setup.
     */
    public FullResultsView(Node scene, final boolean usesFixedPositions, final int nbrOfMachines) {
        setLockMovement(true);

        // The centerOnItem index reduces to nbrOfMachines - 1; with 3 machines it is (int) ((2 +
        // 2) * 0.5) = 2.
        ScriptStateTransforms transforms1 = new ScriptStateTransforms(
                Transforms.checkHideLeftArrow(scene),
                Transforms.checkHideRightArrow(scene),
                Transforms.checkHideStationary(scene),
                Transforms.checkHideMovable(scene),
                Transforms.checkHideFixedStationary(scene),
                Transforms.checkHideFixedMovable(scene),
                Transforms.checkAllMachinesHidden(scene),
                Transforms.centerOnItem(scene,  (int) ((nbrOfMachines - 1 + nbrOfMachines - 1) * (0.5f))),
                Transforms.rotateToFullResults(scene),
                Transforms.checkHideAllAdjustmentsArrows(scene)
        );
        transforms1.setDuration(0.55f).setEndUserTransform(Transforms.FULL_RESULT_ROT);

        ScriptedTransform[] visibility = Transforms.checkAllResultsVisible(scene, nbrOfMachines);

        ScriptStateTransforms transforms2 = new ScriptStateTransforms(
                visibility
        );
        transforms2.setDuration(1.5f);

        queueScriptStates(transforms1, transforms2);
    }
}
