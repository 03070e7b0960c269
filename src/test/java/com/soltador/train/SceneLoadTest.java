package com.soltador.train;

import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;
import com.soltador.train.gl.script.MoveToCoupling;
import com.soltador.train.gl.script.SpatialNames;
import com.soltador.train.gl.script.Transforms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The 3D scene as the app builds it: MachineTrainApplication loads the scenes of R.array.scenes
 * from the assets at start and sets up the train; the view's scripts then move it.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneLoadTest {

    private static final float EPS = 1e-4f;

    @Test
    public void startLoadsEveryScene_andSetsUpSixMachines() throws Exception {
        Node scene = loadedScene();

        // The second scene's first child hangs under the first scene.
        assertEquals("_0-0064_FixedAnglePointerTannenbaum2_iam", scene.getChild(1).getName());
        assertNotNull(MachineTrainApplication.getFixedMovable(scene));

        // Machines 3 to 6 are clones of machine 2, each one step further down the train, each
        // with its plaque, coupling and bolts; every coupling has its two result papers.
        for (int i = 0; i < SpatialNames.MACHINES.length; i++) {
            Node machine = MachineTrainApplication.getMachineNode(scene, i);
            assertEquals(-0.455f * i, machine.getLocalTranslation().getY(), EPS);
            Geometry plaque = (Geometry) machine.getChildNamed(SpatialNames.PLAQUES[i], false);
            assertTrue(plaque.isVisible());
            assertNotNull(Transforms.sInitialBoltsTranslations[i][3]);
        }
        float paperY = MachineTrainApplication.getHorizontalResult(scene, 0).getLocalTranslation().getY();
        for (int i = 0; i < SpatialNames.HORIZONTAL_RESULTS.length; i++) {
            assertNotNull(MachineTrainApplication.getCoupling(scene, i));
            assertEquals(paperY - 0.455f * i, MachineTrainApplication.getHorizontalResult(scene, i).getLocalTranslation().getY(), EPS);
            assertNotNull(MachineTrainApplication.getVerticalResult(scene, i));
        }
        // Each result paper has its own material, so each coupling's result can be recoloured.
        assertNotSame(((Geometry) MachineTrainApplication.getHorizontalResult(scene, 0)).getMaterial(),
                ((Geometry) MachineTrainApplication.getHorizontalResult(scene, 1)).getMaterial());
        assertEquals(-1.365f, MachineTrainApplication.getFoundation2(scene).getLocalTranslation().getY()
                - MachineTrainApplication.getFoundation1(scene).getLocalTranslation().getY(), EPS);
    }

    @Test
    public void moveToCoupling_bringsTheUnitsAndTheViewToTheCouplingStepByStep() throws Exception {
        Node scene = loadedScene();
        // As in the view: the scene hangs under the user movement node, and new animations are on.
        Node userMovement = new Node("UserMovementNode");
        userMovement.attachChild(scene);
        GLRenderer.setSupportNewAnimations(true);

        Node stationary = MachineTrainApplication.getStationaryNode(scene);
        Vector3f start = stationary.getLocalTranslation().clone();
        Vector3f target = MachineTrainApplication.getMachineNode(scene, 3).getLocalTranslation()
                .add(MachineTrainApplication.getCoupling(scene, 2).getLocalTranslation())
                .add(0f, -0.058781996f, 0f);

        ScriptState state = new MoveToCoupling(scene, 0, 2, false, 6);
        boolean sawBetween = false;
        for (int frame = 0; frame < 200 && state != null; frame++) {
            // The same steps as AbstractGLSurfaceView.update, 50 ms a frame.
            if (state.isEnded()) {
                state = state.getNextState();
            } else if (state.isStarted()) {
                state.update(0.05f);
            } else {
                state.start();
            }
            float y = stationary.getLocalTranslation().getY();
            sawBetween |= y < start.getY() - EPS && y > target.getY() + EPS;
        }

        assertTrue("moved in steps", sawBetween);
        assertVector(target, stationary.getLocalTranslation());
        assertVector(target, MachineTrainApplication.getMovableNode(scene).getLocalTranslation());
        // The scene is moved so the coupling is at the view's centre, and the camera is turned to
        // its default angles; the rotation arrows went to the new coupling.
        assertVector(target.add(0f, 0.058781996f, 0f), scene.getLocalTranslation());
        float[] rot = Transforms.DEFAULT_ROT;
        Quaternion expected = new Quaternion().fromAngles(rot[0], rot[1], rot[2]);
        Vector3f axis = expected.multLocal(new Vector3f(1f, 0f, 0f));
        assertVector(axis, userMovement.getLocalRotation().multLocal(new Vector3f(1f, 0f, 0f)));
        Spatial arrows = MachineTrainApplication.getRotationArrows(scene);
        assertEquals(MachineTrainApplication.getCoupling(scene, 2), arrows.getParent());
    }

    /** The scenes load on a worker thread started by the Application's onCreate. */
    public static Node loadedScene() throws InterruptedException {
        MachineTrainApplication app = (MachineTrainApplication) RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 30000;
        while (!app.hasLoadedAllScenes() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("all scenes loaded", app.hasLoadedAllScenes());
        return app.getScene();
    }

    public static void assertVector(Vector3f expected, Vector3f actual) {
        assertEquals(expected.getX(), actual.getX(), EPS);
        assertEquals(expected.getY(), actual.getY(), EPS);
        assertEquals(expected.getZ(), actual.getZ(), EPS);
    }
}
