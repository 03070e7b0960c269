package com.soltador.train.gl;

import android.app.Activity;

import com.soltador.common.measurement.state.AlignHorizontalState;
import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.spatial.Node;
import com.soltador.train.MachineTrainApplication;
import com.soltador.train.objects.MachineTrain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.soltador.train.SceneLoadTest.assertVector;
import static com.soltador.train.SceneLoadTest.loadedScene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The measurement screen's 3D view (J27) with the scene the Application loaded. GL draws nothing
 * here; the view's scene graph and scripts run as in the app, one update per frame.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneViewTest {

    @Test
    public void theViewTakesTheSceneAndRunsItsInitialScript() throws Exception {
        Node scene = loadedScene();
        MachineTrainApplication app = (MachineTrainApplication) RuntimeEnvironment.getApplication();
        app.setMachine(MachineTrain.newTrain(2));
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        MyGLSurfaceView view = new MyGLSurfaceView(activity);

        view.setScene(scene);
        // The rotation arrows ride on the first coupling; the first script starts at once.
        assertEquals(MachineTrainApplication.getCoupling(scene, 0), MachineTrainApplication.getRotationArrows(scene).getParent());
        for (int frame = 0; frame < 100 && view.getCurrentScriptState() != null; frame++) {
            view.update(0.05f);
        }

        assertNull(view.getCurrentScriptState());
        // Three machines shown, the others hidden; the measuring units at the first coupling.
        assertTrue(MachineTrainApplication.getMachineNode(scene, 2).isVisible());
        assertFalse(MachineTrainApplication.getMachineNode(scene, 3).isVisible());
        Vector3f atCoupling = MachineTrainApplication.getMachineNode(scene, 1).getLocalTranslation()
                .add(MachineTrainApplication.getCoupling(scene, 0).getLocalTranslation())
                .add(0f, -0.058781996f, 0f);
        assertVector(atCoupling, view.getStationaryPart().getLocalTranslation());
        assertVector(atCoupling, view.getMovablePart().getLocalTranslation());

        // Moving to the next machine while adjusting: the new move values are drawn without
        // holding the calling thread for the second that the bolts-up script takes.
        view.onNewMeasurementState(new AlignHorizontalState(null));
        view.onMotorChanged(1);
        long start = System.currentTimeMillis();
        view.setResults(1, 0.0001f, 0.0002f, 0.0001f, 0.0002f);
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
