package com.soltador.opengllib.spatial;

import com.soltador.common.util.SceneSerializer;
import com.soltador.opengllib.GeometryUtil;
import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.train.gl.script.SpatialNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The scene graph's math and the scene files, without GL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SceneGraphTest {

    private static final float EPS = 1e-5f;

    /** As TestSlerp uses it: a half turn and three quarter turns about Z. */
    @Test
    public void slerpRunsFromTheFirstRotationToTheSecond() {
        Quaternion a1 = new Quaternion().fromAngles(0f, 0f, 3.1415927f);
        Quaternion a2 = new Quaternion().fromAngles(0f, 0f, 4.712389f);
        Quaternion slerp = new Quaternion();

        slerp.slerp(a1, a2, 0);
        assertRotation(a1, slerp);
        slerp.slerp(a1, a2, 0.5f);
        assertRotation(new Quaternion().fromAngles(0f, 0f, 3.926991f), slerp);
        slerp.slerp(a1, a2, 1f);
        assertRotation(a2, slerp);

        // toAngles gives angles that fromAngles turns back into the same rotation.
        float[] angles = slerp.slerp(a1, a2, 0.5f).toAngles(null);
        assertRotation(slerp, new Quaternion().fromAngles(angles[0], angles[1], angles[2]));
    }

    /** Spatial's own example: a parent at (5,0,0) turned a quarter about Z moves a child at (1,0,0) to (5,1,0). */
    @Test
    public void childWorldTransformFollowsItsParent() {
        // Under a root, as the renderer's root node holds every scene.
        Node root = new Node("root");
        Node parent = new Node("parent");
        root.attachChild(parent);
        parent.setLocalTranslation(new Vector3f(5f, 0f, 0f));
        parent.setLocalRotation(new Quaternion().fromAngles(0f, 0f, 1.5707964f));
        Node child = new Node("child");
        child.setLocalTranslation(new Vector3f(1f, 0f, 0f));
        parent.attachChild(child);

        root.updateTransforms();

        // Column-major for GL: translation in 12..14, the child's x axis turned onto y.
        assertEquals(5f, child.worldTransform[12], EPS);
        assertEquals(1f, child.worldTransform[13], EPS);
        assertEquals(0f, child.worldTransform[14], EPS);
        assertEquals(0f, child.worldTransform[0], EPS);
        assertEquals(1f, child.worldTransform[1], EPS);
        // The local transform (row-major, translation in 3, 7, 11) reads back the same rotation.
        Node copy = new Node("copy");
        copy.setLocalTransform(parent.getLocalTransform().clone());
        assertRotation(parent.getLocalRotation(), copy.getLocalRotation());
        assertEquals(5f, copy.getLocalTranslation().getX(), EPS);
    }

    /** The committed scene holds every named part and comes back equal from SceneSerializer. */
    @Test
    public void sceneFileHoldsTheNamedPartsAndRoundTrips() throws Exception {
        Node scene = read("src/main/assets/machine_train.scene");
        Node train = (Node) scene.getChildNamed(SpatialNames.MACHINES_ROOT, false);
        Node start = (Node) train.getChildNamed(SpatialNames.StartMachine.NODE, false);
        Node second = (Node) train.getChildNamed(SpatialNames.Machine.NODE, false);
        for (String name : SpatialNames.StartMachine.SHIMS) {
            assertTrue(name, start.getChildNamed(name, false) instanceof Geometry);
        }
        // The scripts read a machine's fade from its child 12 and a coupling's from its child 0.
        assertTrue(((Geometry) start.getChild(12)).getMaterial() instanceof AbstractMaterial);
        Node coupling = (Node) second.getChildNamed(SpatialNames.Machine.COUPLING, false);
        assertTrue(coupling.getChild(0) instanceof Geometry);
        assertEquals(36, ((Geometry) coupling.getChild(0)).getNumIndices());
        assertNotNull(train.getChildNamed("TKSA61_M", true));
        assertNotNull(train.getChildNamed(SpatialNames.AdjustmentArrows.VERTICAL[7], true));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SceneSerializer(null).writeScene(scene, out);
        Node copy = new SceneSerializer(null).readScene(new ByteArrayInputStream(out.toByteArray()));
        Geometry shim = (Geometry) ((Node) ((Node) copy.getChild(0)).getChildNamed(SpatialNames.Machine.NODE, false))
                .getChildNamed(SpatialNames.Machine.SHIMS[0], false);
        Geometry original = (Geometry) second.getChildNamed(SpatialNames.Machine.SHIMS[0], false);
        assertNotSame(original, shim);
        assertEquals(original.getLocalTranslation(), shim.getLocalTranslation());
        // Writing leaves the original's buffers read to their end, so compare with a fresh read.
        Geometry fresh = (Geometry) read("src/main/assets/machine_train.scene").getChildNamed(SpatialNames.Machine.SHIMS[0], true);
        assertEquals(fresh.getMesh(), shim.getMesh());
    }

    @Test
    public void aStreamThatIsNoSceneIsAnIOException() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(out)) {
            oos.writeObject("not a scene");
        }
        try {
            new SceneSerializer(null).readScene(new ByteArrayInputStream(out.toByteArray()));
            fail();
        } catch (IOException expected) {
            // the loader logs it and the scene stays unloaded
        }
    }

    /** Meshes left with the default empty identifier are not taken for one another. */
    @Test
    public void unnamedMeshesAreNotSharedAsDuplicates() {
        Mesh.clearMeshCache();
        Mesh first = point(0f);
        Mesh second = point(1f);
        Geometry a = new Geometry("a", first, null);
        Geometry b = new Geometry("b", second, null);

        GeometryUtil.processMeshDuplicates(a);
        GeometryUtil.processMeshDuplicates(b);

        assertSame(first, a.getMesh());
        assertSame(second, b.getMesh());
    }

    /** A mesh of one vertex at (x, x, x), with no identifier set. */
    private static Mesh point(float x) {
        Mesh mesh = new Mesh();
        mesh.setVertices(new float[] {x, x, x});
        mesh.setNormals(new float[] {0f, 0f, 1f});
        mesh.setIndices(new short[] {0});
        return mesh;
    }

    private static Node read(String path) throws Exception {
        return new SceneSerializer(null).readScene(new FileInputStream(path));
    }

    private static void assertRotation(Quaternion expected, Quaternion actual) {
        // q and -q are the same rotation: compare what they do to two axes.
        Vector3f[] axes = {new Vector3f(1f, 0f, 0f), new Vector3f(0f, 1f, 0f)};
        for (Vector3f axis : axes) {
            Vector3f e = expected.multLocal(axis.clone());
            Vector3f a = actual.multLocal(axis.clone());
            assertEquals(e.getX(), a.getX(), EPS);
            assertEquals(e.getY(), a.getY(), EPS);
            assertEquals(e.getZ(), a.getZ(), EPS);
        }
    }
}
