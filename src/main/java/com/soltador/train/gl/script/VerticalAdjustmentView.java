/*
 * Builds and queues the animation steps that bring the scene to a vertical adjustment view for one
 * machine. A short first step sets which marker groups and arrows are shown or hidden. A longer
 * second step moves to the machine's feet and sets result and foundation visibility. A BoltsUp
 * step then runs, followed by a MoveShims step when not live. The live flag also decides whether
 * shims are reset and arrows moved right away, and it sets the class-wide cancel flag of
 * MoveShims.
 */
package com.soltador.train.gl.script;

import com.soltador.opengllib.script.QueuedScriptStates;
import com.soltador.opengllib.script.ScriptStateTransforms;
import com.soltador.opengllib.spatial.Node;
import com.soltador.utilities.Log;

public class VerticalAdjustmentView extends QueuedScriptStates {

    public VerticalAdjustmentView(Node visualScene, int nbrOfMachines, final int atCoupling, final int machineIndex, float frontShims, float backShims, boolean live, boolean usesFixedPositions) {
        super();

        Log.v(TAG, "VerticalAdjustmentView(visualScene: "+visualScene.getName()+", atCoupling: "+atCoupling+", machineIndex: "+machineIndex+", frontShims: "+frontShims+", backShims: "+backShims+", live: "+live+", usesFixedPositions: "+usesFixedPositions+")");

        if (live) {
            Transforms.resetShimsForAllMachines(visualScene);
            Transforms.moveAdjustmentArrows(visualScene, machineIndex, "VERTICAL");
            MoveShims.setIsCancelled(true);
        } else {
            MoveShims.setIsCancelled(false);
        }

        // Stationary markers show only when machineIndex equals atCoupling, and movable ones only
        // when it is atCoupling + 1; with atCoupling 2, machine 2 shows stationary, machine 3
        // shows movable, and any other machine hides both.
        ScriptStateTransforms step1 = new ScriptStateTransforms(
                (machineIndex == atCoupling) ? Transforms.checkShowStationary(visualScene) : Transforms.checkHideStationary(visualScene),
                (machineIndex == atCoupling+1) ? Transforms.checkShowMovable(visualScene) : Transforms.checkHideMovable(visualScene),
                Transforms.checkHideAllAdjustmentsArrows(visualScene),
                Transforms.checkHideFixedMovable(visualScene),
                Transforms.checkHideFixedStationary(visualScene),
                Transforms.checkHideLeftArrow(visualScene),
                Transforms.checkHideRightArrow(visualScene)
        );
        step1.setDuration(0.25f);

        ScriptStateTransforms step2 = new ScriptStateTransforms(
                Transforms.moveToMachineFeet(visualScene, machineIndex),
                Transforms.checkFoundationsVisible(visualScene, nbrOfMachines),
                Transforms.rotateToFullResults(visualScene),
                Transforms.checkShowResultsForCoupling(visualScene, atCoupling, false, live),
                Transforms.checkShowOnlyMachine(visualScene, machineIndex)
        );
        step2.setDuration(1.25f);

        if (live) {
            queueScriptStates(step1, step2, new BoltsUp(visualScene, false, machineIndex));
        } else {
            queueScriptStates(step1, step2, new BoltsUp(visualScene, true, machineIndex), new MoveShims(visualScene, machineIndex, frontShims, backShims));
        }

    }
}
