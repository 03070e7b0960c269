/*
 * Repeats a 1.5 s shim-moving animation on one machine until it is cancelled. Each instance queues
 * one stage unless the shared static flag is set. Its completion callback appends a fresh instance
 * with the same arguments while the flag is still clear, so the loop ends only through
 * setIsCancelled(true).
 */
package com.soltador.train.gl.script;

import com.soltador.opengllib.script.QueuedScriptStates;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.script.ScriptStateTransforms;
import com.soltador.opengllib.spatial.Node;
import com.soltador.train.MachineTrainApplication;
import com.soltador.utilities.Log;

/**
 * Support class to margin the animation of moving the shims. This class is scripted to imitate motion when the
 * shims are moved.
 */
public class MoveShims extends QueuedScriptStates {
    public static final String PAUSE = "Pause";
    /**
     * Static, so one flag governs every instance; it stays set until setIsCancelled(false) is
     * called, and while it is set the constructor queues nothing.
     */
    public static boolean sIsCancelled;

    public MoveShims(final Node scene, final int machineIndex, final float currentFrontShims, final float currentBackShims) {
        if (!sIsCancelled) {
            Log.d(TAG, "MoveShims(Scene: " + scene.getName() +
                    ", machineIndex: " + machineIndex +
                    ", frontShims: " + currentFrontShims +
                    ", backShims: " + currentBackShims + ")");

            ScriptStateTransforms transforms1 = new ScriptStateTransforms(
                    Transforms.moveShims(MachineTrainApplication.getMachineNode(scene, machineIndex), currentFrontShims, currentBackShims));
            transforms1.setDuration(1.5f);

            queueScriptStates(transforms1);
        }

        setCallback(new ScriptState.Callback() {
            @Override
            public void onComplete() {
                if (!sIsCancelled) {
                    addStateToEnd(new MoveShims(scene, machineIndex, currentFrontShims, currentBackShims));
                }
            }
        });
    }

    public static void setIsCancelled(boolean isCancelled) {
        sIsCancelled = isCancelled;
    }
}
