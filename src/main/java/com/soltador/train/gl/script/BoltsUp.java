/*
 * Animates the four bolts of one machine over one second. Each bolt moves along z from its current
 * local position to a target taken from Transforms.sInitialBoltsTranslations, raised by
 * SCREW_HEIGHT when up is true. The constructor fetches the bolts and records both end positions.
 * Each update interpolates the positions by elapsed time while spinning the bolts, then snaps all
 * four to their targets once the duration is reached.
 */
package com.soltador.train.gl.script;

import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.train.MachineTrainApplication;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class BoltsUp extends ScriptState {
    private static final String TAG = "BoltsUp";
    private static final float ROTATION_ANGLE = 5f;
    private static final float SCREW_HEIGHT = 0.01f;

    private final List<Vector3f> mScrewsInitialTranslation = new ArrayList<>();
    private final List<Vector3f> mScrewsFinalTranslation = new ArrayList<>();
    private final List<Spatial> mScrews = new ArrayList<>();
    private boolean mUp;
    private int mMachineIndex;
    private float mRotationFactor;

    /**
     * Class used to animate the bolts that will go up or down.
     */
    public BoltsUp(Node scene, boolean up, int machineIndex) {
        Log.v(TAG, "BoltsUp(Scene: " + scene.getName() + ", up: " + up + ", machineIndex: " + machineIndex + ")");
        setDuration(1f);
        mUp = up;
        mMachineIndex = machineIndex;

        for (int bolt = 0; bolt < 4; ++bolt) {
            final Spatial screw = MachineTrainApplication.getBolt(scene,
                    machineIndex, bolt);
            mScrews.add(screw);
            mScrewsInitialTranslation.add(screw.getLocalTranslation().clone());

            // Targets come from the stored table, not from the bolt's current position, so going
            // down returns the bolt to the table height wherever it started.
            if (mUp) {
                mScrewsFinalTranslation.add(Transforms.sInitialBoltsTranslations[mMachineIndex][bolt].clone().
                        add(0, 0, SCREW_HEIGHT));
            } else {
                mScrewsFinalTranslation.add(Transforms.sInitialBoltsTranslations[mMachineIndex][bolt].clone().
                        add(0, 0, 0));
            }
        }

        mRotationFactor = -ROTATION_ANGLE;
    }

    @Override
    public void update(float tpf) {
        super.update(tpf);
        Log.v(TAG, "update() " + getCurrentTime() + " " + getDuration() + " " + tpf);
        final float factor = getCurrentTime() / getDuration();

        if (getCurrentTime() < getDuration()) {
            for (int i = 0; i < 4; ++i) {
                // Per-bolt z distance, e.g. 0.01 for a rise from table height, which gives a -0.05
                // rotation on every update; the rotation is not scaled by tpf, so its total
                // depends on how many updates run.
                final float zTransLATION = mScrewsFinalTranslation.get(i).getZ() -
                        mScrewsInitialTranslation.get(i).getZ();
                mScrews.get(i).rotate(mRotationFactor * zTransLATION, 0, 0);
                mScrews.get(i).setLocalTranslation(mScrewsInitialTranslation.get(i).clone().
                        add(0, 0, zTransLATION * factor));
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                mScrews.get(i).setLocalTranslation(mScrewsFinalTranslation.get(i));
            }
        }
    }
}
