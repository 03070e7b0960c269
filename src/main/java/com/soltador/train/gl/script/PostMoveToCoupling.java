package com.soltador.train.gl.script;

import com.soltador.opengllib.script.QueuedScriptStates;
import com.soltador.opengllib.script.ScriptStateTransforms;
import com.soltador.opengllib.spatial.Node;
import com.soltador.utilities.Log;

public class PostMoveToCoupling extends QueuedScriptStates {

    /**
     * Class for the animations that will be done post animation to coupling. This will take care
     * of correcting arrows and position indicators for fixed positions.
     * @param visualScene       the main visual scene
     * @param usesFixedPositions    is the client using fixed positions
     * @param nbrOfMachines     the number of machines
     * @param atCoupling              the coupling to move to
     */
    public PostMoveToCoupling(final Node visualScene, final boolean usesFixedPositions, final int nbrOfMachines, final int atCoupling) {
        Log.v(TAG, "PostMoveToCoupling(visualScene: " + visualScene.getName() + ", usesFixedPositions: " + usesFixedPositions +
                ", nbrOfMachines: " + nbrOfMachines + ", toCoupling: " + atCoupling + ")");

        setLockMovement(true);
        // Indicators are repositioned regardless of usesFixedPositions, and the stage below then
        // shows or hides them.
        Transforms.moveFixedPositionIndicatorsTo(visualScene, atCoupling);
        // Single 0.5 s stage: sets indicator visibility, hides the left arrow and results, and
        // shows the selected coupling.
        ScriptStateTransforms transforms1 = new ScriptStateTransforms(
                usesFixedPositions ? Transforms.checkShowFixedStationary(visualScene) :
                        Transforms.checkHideFixedStationary(visualScene),
                usesFixedPositions ? Transforms.checkShowFixedMovable(visualScene) :
                        Transforms.checkHideFixedMovable(visualScene),
                Transforms.checkHideLeftArrow(visualScene),
                Transforms.checkAllResultsHidden(visualScene),
                Transforms.checkShowCoupling(visualScene, atCoupling));
        // Ends with the user rotation at Transforms.FULL_RESULT_ROT.
        transforms1.setDuration(0.5f).setEndUserTransform(Transforms.FULL_RESULT_ROT);
        queueScriptStates(transforms1);
    }
}
