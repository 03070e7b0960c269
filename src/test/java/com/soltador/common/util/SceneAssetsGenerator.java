package com.soltador.common.util;

import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.shader.AdvancedMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Mesh;
import com.soltador.opengllib.spatial.Node;
import com.soltador.train.gl.script.SpatialNames;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Not a test: makes the placeholder scenes in src/main/assets (the model is missing art). Each node
 * that the code looks up by name is a box in a plain colour, laid out around a train of two
 * machines along -Y with Z up. Run once, with Robolectric on the class path (the mesh logs):
 * see the README, "3D scenes".
 */
public final class SceneAssetsGenerator {

    private static final float[] FOUNDATION = {0.45f, 0.35f, 0.25f, 1f};
    private static final float[] ENGINE = {0.25f, 0.4f, 0.6f, 1f};
    private static final float[] SHIM = {0.8f, 0.8f, 0.8f, 1f};
    private static final float[] BOLT = {0.3f, 0.3f, 0.3f, 1f};
    private static final float[] WASHER = {0.65f, 0.65f, 0.65f, 1f};
    private static final float[] AXIS = {0.55f, 0.55f, 0.6f, 1f};
    private static final float[] COUPLING = {0.95f, 0.55f, 0.1f, 1f};
    private static final float[] WHITE = {1f, 1f, 1f, 1f};
    private static final float[] STATIONARY = {0.2f, 0.35f, 0.8f, 1f};
    private static final float[] MOVABLE = {0.2f, 0.7f, 0.3f, 1f};
    private static final float[] APERTURE = {0.85f, 0.2f, 0.2f, 1f};
    private static final float[] ROTATION_ARROW = {1f, 0f, 0f, 1f};
    private static final float[] ADJUSTMENT_ARROW = {1f, 1f, 0f, 1f};
    private static final float[] POINTER = {0.6f, 0.3f, 0.7f, 1f};

    private static final float MACHINE_STEP = -0.455f;
    private static final float SHAFT_Z = 0.1f;

    private SceneAssetsGenerator() {
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/assets");
        write(machineTrain(), new File(dir, "machine_train.scene"));
        write(fixedAnglePointer(), new File(dir, "fixed_angle_pointer.scene"));
    }

    private static void write(Node scene, File file) throws IOException {
        scene.updateTransforms();
        try (FileOutputStream out = new FileOutputStream(file)) {
            new SceneSerializer(null).writeScene(scene, out);
        }
        System.out.println("Wrote " + file + " (" + file.length() + " bytes)");
    }

    static Node machineTrain() {
        Node scene = new Node("MachineTrainScene");
        Node train = new Node(SpatialNames.MACHINES_ROOT);
        scene.attachChild(train);

        // Under the first three machines.
        train.attachChild(box(SpatialNames.FOUNDATIONS[0], 0.3f, 1.365f, 0.04f, 0f, MACHINE_STEP, -0.04f, FOUNDATION));

        Node start = machine(SpatialNames.StartMachine.NODE, 0f, SpatialNames.StartMachine.ENGINE_PARTS,
                new String[]{SpatialNames.StartMachine.SHIMS[SpatialNames.StartMachine.SHIM_FL],
                        SpatialNames.StartMachine.SHIMS[SpatialNames.StartMachine.SHIM_FR],
                        SpatialNames.StartMachine.SHIMS[SpatialNames.StartMachine.SHIM_BL],
                        SpatialNames.StartMachine.SHIMS[SpatialNames.StartMachine.SHIM_BR]},
                new String[]{SpatialNames.StartMachine.BOLTS[SpatialNames.StartMachine.BOLT_FL],
                        SpatialNames.StartMachine.BOLTS[SpatialNames.StartMachine.BOLT_FR],
                        SpatialNames.StartMachine.BOLTS[SpatialNames.StartMachine.BOLT_BL],
                        SpatialNames.StartMachine.BOLTS[SpatialNames.StartMachine.BOLT_BR]},
                new String[]{SpatialNames.StartMachine.WASHERS[SpatialNames.StartMachine.WASHER_FL],
                        SpatialNames.StartMachine.WASHERS[SpatialNames.StartMachine.WASHER_FR],
                        SpatialNames.StartMachine.WASHERS[SpatialNames.StartMachine.WASHER_BL],
                        SpatialNames.StartMachine.WASHERS[SpatialNames.StartMachine.WASHER_BR]},
                SpatialNames.StartMachine.AXIS, SpatialNames.StartMachine.PLAQUE);
        train.attachChild(start);

        Node second = machine(SpatialNames.Machine.NODE, MACHINE_STEP, SpatialNames.Machine.ENGINE_PARTS,
                SpatialNames.Machine.SHIMS, SpatialNames.Machine.BOLTS, SpatialNames.Machine.WASHERS,
                SpatialNames.Machine.AXIS, SpatialNames.Machine.PLAQUE);
        // The coupling sits half a machine step in front, between this machine and the one before.
        Node coupling = node(SpatialNames.Machine.COUPLING, 0f, -MACHINE_STEP / 2f, SHAFT_Z);
        coupling.attachChild(box("_0-0034_Koppling25x60_hub_1", 0.06f, 0.03f, 0.06f, 0f, 0.025f, 0f, COUPLING));
        coupling.attachChild(box("_0-0034_Koppling25x60_hub_2", 0.06f, 0.03f, 0.06f, 0f, -0.025f, 0f, COUPLING));
        coupling.attachChild(box("_0-0034_Koppling25x60_spacer", 0.04f, 0.02f, 0.04f, 0f, 0f, 0f, WHITE));
        second.attachChild(coupling);
        train.attachChild(second);

        // Measuring units, at the first coupling; both kinds of unit are in each bracket.
        float unitY = MACHINE_STEP - MACHINE_STEP / 2f - 0.058781996f;
        train.attachChild(bracket(SpatialNames.MeasuringUnits.S, unitY, 0.045f, "TKSA51_S", "_0-0063_PanelS_1",
                "_0-0034_Label_S_1", "Label_Aperture_S", "TKSA61_S", "_5V-080-61001-100_1", "_5V-051-61001-100_1",
                STATIONARY));
        train.attachChild(bracket(SpatialNames.MeasuringUnits.M, unitY, -0.045f, "TKSA51_M", "_0-0063_PanelM_1",
                "_0-0034_Label_M_1", "Label_Aperture_M", "TKSA61_M", "_5V-080-61000-100_1", "_5V-051-61000-100_1",
                MOVABLE));

        Node rotating = node(SpatialNames.RotationArrows.NODE, 0f, 0f, 0f);
        rotating.attachChild(box(SpatialNames.RotationArrows.LEFT_ARROW, 0.02f, 0.02f, 0.08f, -0.1f, 0f, 0f, ROTATION_ARROW));
        rotating.attachChild(box(SpatialNames.RotationArrows.RIGHT_ARROW, 0.02f, 0.02f, 0.08f, 0.1f, 0f, 0f, ROTATION_ARROW));
        train.attachChild(rotating);

        // Adjustment arrows at the feet of the second machine: F/B = front/back foot (y), L/R =
        // side (x), U/D = the two directions.
        for (int i = 0; i < SpatialNames.AdjustmentArrows.HORIZONTAL.length; i++) {
            int corner = i % 4; // FR, BR, FL, BL
            float x = (corner < 2 ? 1f : -1f) * (i < 4 ? 0.2f : 0.15f);
            float y = MACHINE_STEP + (corner % 2 == 0 ? 0.06f : -0.06f);
            train.attachChild(box(SpatialNames.AdjustmentArrows.HORIZONTAL[i], 0.05f, 0.015f, 0.015f, x, y, 0.05f, ADJUSTMENT_ARROW));
        }
        for (int i = 0; i < SpatialNames.AdjustmentArrows.VERTICAL.length; i++) {
            int corner = i % 4; // FR, BR, FL, BL
            float x = (corner < 2 ? 1f : -1f) * 0.13f;
            float y = MACHINE_STEP + (corner % 2 == 0 ? 0.06f : -0.06f);
            train.attachChild(box(SpatialNames.AdjustmentArrows.VERTICAL[i], 0.015f, 0.015f, 0.05f, x, y, i < 4 ? -0.03f : 0.09f, ADJUSTMENT_ARROW));
        }

        // The result papers of the first coupling: one lying above it, one standing beside it.
        train.attachChild(box(SpatialNames.HORIZONTAL_RESULTS[0], 0.12f, 0.12f, 0.004f, 0f, MACHINE_STEP / 2f, 0.32f, WHITE));
        train.attachChild(box(SpatialNames.VERTICAL_RESULTS[0], 0.004f, 0.12f, 0.12f, 0.22f, MACHINE_STEP / 2f, 0.2f, WHITE));
        return scene;
    }

    static Node fixedAnglePointer() {
        Node scene = new Node("FixedAnglePointerScene");
        Node pointer = new Node("_0-0064_FixedAnglePointerTannenbaum2_iam");
        pointer.attachChild(box("_pos_1", 0.01f, 0.01f, 0.06f, 0f, MACHINE_STEP / 2f - 0.1f, 0.22f, POINTER));
        pointer.attachChild(box("_pos_2", 0.01f, 0.01f, 0.06f, 0f, MACHINE_STEP / 2f + 0.02f, 0.22f, POINTER));
        scene.attachChild(pointer);
        return scene;
    }

    /**
     * A machine: engine parts along the shaft, a shim, washer and bolt at each foot (in the order
     * front left, front right, back left, back right), the shaft ends and a plaque on its side.
     */
    private static Node machine(String name, float y, String[] engine, String[] shims, String[] bolts,
                                String[] washers, String[] axis, String plaque) {
        Node machine = node(name, 0f, y, 0f);
        machine.attachChild(box(engine[0], 0.15f, 0.03f, 0.15f, 0f, 0.09f, SHAFT_Z, ENGINE));
        machine.attachChild(box(engine[1], 0.14f, 0.15f, 0.14f, 0f, 0f, SHAFT_Z, ENGINE));
        machine.attachChild(box(engine[2], 0.15f, 0.03f, 0.15f, 0f, -0.09f, SHAFT_Z, ENGINE));
        float[][] feet = {{-0.09f, 0.06f}, {0.09f, 0.06f}, {-0.09f, -0.06f}, {0.09f, -0.06f}};
        for (int i = 0; i < 4; i++) {
            machine.attachChild(box(shims[i], 0.05f, 0.04f, 0.006f, feet[i][0], feet[i][1], 0f, SHIM));
        }
        for (int i = 0; i < 4; i++) {
            machine.attachChild(box(bolts[i], 0.015f, 0.015f, 0.03f, feet[i][0], feet[i][1], 0.03f, BOLT));
        }
        for (int i = 0; i < 4; i++) {
            machine.attachChild(box(washers[i], 0.03f, 0.03f, 0.004f, feet[i][0], feet[i][1], 0.012f, WASHER));
        }
        machine.attachChild(box(axis[0], 0.025f, 0.08f, 0.025f, 0f, 0.145f, SHAFT_Z, AXIS));
        machine.attachChild(box(axis[1], 0.025f, 0.08f, 0.025f, 0f, -0.145f, SHAFT_Z, AXIS));
        machine.attachChild(box(plaque, 0.002f, 0.08f, 0.05f, 0.072f, 0f, SHAFT_Z, WHITE));
        return machine;
    }

    /**
     * A measuring-unit bracket holding the TKSA 51 unit (panel, label, aperture) and the TKSA 61
     * unit (panel, top label), offset along the shaft to its side of the coupling.
     */
    private static Node bracket(String name, float y, float side, String unit51, String panel51, String label51,
                                String aperture51, String unit61, String panel61, String label61, float[] colour) {
        Node bracket = node(name, 0f, y, SHAFT_Z);
        Node tksa51 = node(unit51, 0f, side, 0f);
        tksa51.attachChild(box(panel51, 0.05f, 0.03f, 0.07f, 0f, 0f, 0.06f, colour));
        tksa51.attachChild(box(label51, 0.04f, 0.005f, 0.02f, 0f, side > 0 ? 0.017f : -0.017f, 0.08f, WHITE));
        tksa51.attachChild(box(aperture51, 0.01f, 0.005f, 0.01f, 0f, side > 0 ? -0.017f : 0.017f, 0.05f, APERTURE));
        bracket.attachChild(tksa51);
        Node tksa61 = node(unit61, 0f, side, 0f);
        tksa61.attachChild(box(panel61, 0.05f, 0.03f, 0.07f, 0f, 0f, 0.06f, colour));
        tksa61.attachChild(box(label61, 0.04f, 0.02f, 0.004f, 0f, 0f, 0.097f, WHITE));
        bracket.attachChild(tksa61);
        return bracket;
    }

    private static Node node(String name, float x, float y, float z) {
        Node node = new Node(name);
        node.setLocalTranslation(new Vector3f(x, y, z));
        return node;
    }

    private static Geometry box(String name, float sx, float sy, float sz, float x, float y, float z, float[] colour) {
        AdvancedMaterial material = new AdvancedMaterial();
        material.setColor(colour.clone());
        Geometry geometry = new Geometry(name, boxMesh(sx, sy, sz), material);
        geometry.setLocalTranslation(new Vector3f(x, y, z));
        return geometry;
    }

    /**
     * A box of the given size centred on the origin: 4 vertices and 2 counter-clockwise triangles
     * (seen from outside) per face, with the face normals.
     */
    private static Mesh boxMesh(float sx, float sy, float sz) {
        float x = sx / 2f, y = sy / 2f, z = sz / 2f;
        // per face: normal, then 4 corners counter-clockwise seen from outside
        float[][] faces = {
                {1, 0, 0, x, -y, -z, x, y, -z, x, y, z, x, -y, z},
                {-1, 0, 0, -x, y, -z, -x, -y, -z, -x, -y, z, -x, y, z},
                {0, 1, 0, x, y, -z, -x, y, -z, -x, y, z, x, y, z},
                {0, -1, 0, -x, -y, -z, x, -y, -z, x, -y, z, -x, -y, z},
                {0, 0, 1, -x, -y, z, x, -y, z, x, y, z, -x, y, z},
                {0, 0, -1, -x, y, -z, x, y, -z, x, -y, -z, -x, -y, -z}};
        float[] vertices = new float[72];
        float[] normals = new float[72];
        short[] indices = new short[36];
        for (int f = 0; f < 6; f++) {
            for (int v = 0; v < 4; v++) {
                for (int c = 0; c < 3; c++) {
                    vertices[f * 12 + v * 3 + c] = faces[f][3 + v * 3 + c];
                    normals[f * 12 + v * 3 + c] = faces[f][c];
                }
            }
            short b = (short) (f * 4);
            short[] quad = {b, (short) (b + 1), (short) (b + 2), b, (short) (b + 2), (short) (b + 3)};
            System.arraycopy(quad, 0, indices, f * 6, 6);
        }
        Mesh mesh = new Mesh();
        mesh.setVertices(vertices);
        mesh.setNormals(normals);
        mesh.setIndices(indices);
        // Meshes are shared by identifier when drawn, so equal boxes share one.
        mesh.setIdentifier("box_" + sx + "_" + sy + "_" + sz);
        return mesh;
    }
}
