/*
 * Switches to the result view for one coupling. A 1.5 s stage hides both arrows, the fixed
 * indicators and all machines while rotating to the result camera, and it ends with RESULT_ROT as
 * the user transform. A second 1.5 s stage then hides the stationary and movable devices and shows
 * that coupling's results, and both stages are queued in that order.
 */
package com.soltador.train.gl.script;

import com.soltador.opengllib.script.QueuedScriptStates;
import com.soltador.opengllib.script.ScriptStateTransforms;
import com.soltador.opengllib.spatial.Node;
import com.soltador.utilities.Log;

public class ResultsView extends QueuedScriptStates {

    public ResultsView(Node scene, final int atCoupling, final boolean usesFixedPositions) {
        Log.d(TAG, "ResultsView(Scene: " + scene.getName() + ", atCoupling: " +
                atCoupling + ", usesFixedPositions: " + usesFixedPositions + ")");

        setLockMovement(true);

        ScriptStateTransforms transforms1 = new ScriptStateTransforms(
                Transforms.checkHideLeftArrow(scene),
                Transforms.checkHideRightArrow(scene),
                Transforms.rotateToResult(scene),
                Transforms.checkHideFixedStationary(scene),
                Transforms.checkHideFixedMovable(scene),
                Transforms.checkAllMachinesHidden(scene));
        transforms1.setDuration(1.5f).setEndUserTransform(Transforms.RESULT_ROT);

        ScriptStateTransforms transforms2 = new ScriptStateTransforms(
                Transforms.checkHideStationary(scene),
                Transforms.checkHideMovable(scene),
                Transforms.checkShowResultsForCoupling(scene, atCoupling, true, true));
        transforms2.setDuration(1.5f);

        queueScriptStates(transforms1, transforms2);
    }
}
