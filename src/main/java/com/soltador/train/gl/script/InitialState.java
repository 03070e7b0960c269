/*
 * Puts the scene into its starting layout. A 0.01 s stage rotates the model and resets the shims
 * on all machines. It also sets the visibility of machines, foundations, results, arrows and
 * devices, and places the stationary and movable devices at the coupling. A 0.5 s stage then
 * queues the same two device moves again.
 */
package com.soltador.train.gl.script;

import android.os.Build;

import com.soltador.opengllib.script.QueuedScriptStates;
import com.soltador.opengllib.script.ScriptStateTransforms;
import com.soltador.opengllib.spatial.Node;
import com.soltador.utilities.Log;

public class InitialState extends QueuedScriptStates {

    /**
     * @param visualScene   scene graph.
     * @param atCoupling    which is the selected stationary coupling.
     */
    public InitialState(Node visualScene, final int nbrOfMachines, final int atCoupling, final boolean usesFixedPositions) {
        Log.d(TAG, "InitialState(Scene: " + visualScene.getName() + ", nbrOfMachines: " + nbrOfMachines + ", atCoupling: " + atCoupling +
                ", usesFixedPositions: " + usesFixedPositions + ")");
        setLockMovement(true);

        // The arrow hide transforms are built only on API level 21 and above; on older versions
        // null is passed in their place.
        final boolean supportsArrows = Build.VERSION.SDK_INT >= 21;
        ScriptStateTransforms transforms1 = new ScriptStateTransforms(
                Transforms.rotateModelToInitial(visualScene, atCoupling),
                Transforms.resetShimsForAllMachines(visualScene),
                Transforms.checkFoundationsVisible(visualScene, nbrOfMachines),
                Transforms.checkAllResultsHidden(visualScene),
                Transforms.checkMachinesVisible(visualScene, nbrOfMachines),
                supportsArrows ? Transforms.checkHideLeftArrow(visualScene) : null,
                supportsArrows ? Transforms.checkHideRightArrow(visualScene) : null,
                usesFixedPositions ? Transforms.checkShowFixedMovable(visualScene) : Transforms.checkHideFixedMovable(visualScene),
                usesFixedPositions ? Transforms.checkShowFixedStationary(visualScene) : Transforms.checkHideFixedStationary(visualScene),
                Transforms.checkHideAllAdjustmentsArrows(visualScene),
                Transforms.checkShowStationary(visualScene),
                Transforms.checkShowMovable(visualScene),
                Transforms.moveStationaryTo(visualScene, atCoupling),
                Transforms.moveMovableTo(visualScene, atCoupling));
        // A 0.01 s duration makes this first stage effectively a jump to its end state.
        transforms1.setDuration(0.01f);

        ScriptStateTransforms transforms2 = new ScriptStateTransforms(
                Transforms.moveStationaryTo(visualScene, atCoupling),
                Transforms.moveMovableTo(visualScene, atCoupling));
        transforms2.setDuration(0.5f);

        queueScriptStates(transforms1, transforms2);
    }
}
