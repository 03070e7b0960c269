/*
 * Holds the string names used to find parts in a 3D scene, as top-level arrays and in nested
 * classes for each part group, plus int constants that pick entries from those arrays. Many arrays
 * are built by adding a suffix to a private prefix, which still yields compile-time constant
 * strings. The Machine and StartMachine classes declare the same set of index constants but map
 * them to array slots in different orders, so callers must index through the constants rather than
 * assume a fixed position.
 */
package com.soltador.train.gl.script;

public class SpatialNames {

    public static final String MACHINES_ROOT = "_0-0064_TKSA_61_Train_3Dmodel_iam";

    /**
     * Six entries with suffixes 1 to 6, so index i holds the name ending in i+1; PLAQUES below
     * follows the same numbering.
     */
    public static final String MACHINES[] = {
            "Machine_1",
            "Machine_2",
            "Machine_3",
            "Machine_4",
            "Machine_5",
            "Machine_6"
    };

    public static final String PLAQUES[] = {
            "Plaque_1",
            "Plaque_2",
            "Plaque_3",
            "Plaque_4",
            "Plaque_5",
            "Plaque_6"
    };

    /**
     * Five entries, one fewer than MACHINES; VERTICAL_RESULTS below has the same count and
     * numbering.
     */
    public static final String HORIZONTAL_RESULTS[] = {
            "_0-0034_ResultHor_1",
            "_0-0034_ResultHor_2",
            "_0-0034_ResultHor_3",
            "_0-0034_ResultHor_4",
            "_0-0034_ResultHor_5"
    };

    public static final String VERTICAL_RESULTS[] = {
            "_0-0064_ResultRightPlan_1",
            "_0-0064_ResultRightPlan_2",
            "_0-0064_ResultRightPlan_3",
            "_0-0064_ResultRightPlan_4",
            "_0-0064_ResultRightPlan_5"
    };

    public static class RotationArrows {
        public static final String NODE = "Rotating";
        public static final String LEFT_ARROW = "_0-0034_RotationRedLeft_1";
        public static final String RIGHT_ARROW = "_0-0034_RotationRedRight_1";
    }

    public static class MeasuringUnits {
        public static final String S = "LDS_Bracket";
        public static final String BLOCK_S = "_0-0063_Vblock_1";
        public static final String M = "LDM_Bracket";
        public static final String BLOCK_M = "_0-0063_Vblock_1_001";

        private static final String _BRACKET = "_Bracket";
    }

    /**
     * Names for the parts of one machine assembly; StartMachine below has the same layout with
     * other names and other index mappings.
     */
    public static class Machine {
        public static final String NODE = "_0-0064_MotorTrain_2";
        public static final String PLAQUE = "Plane2";
        public static final String AXIS[] = {
                "_0-0034_25Axel_2",
                "_0-0034_25Axel_3"
        };
        public static final String COUPLING = "_0-0034_Koppling25x60_1";

        public static final String ENGINE_PARTS[] = {
                "_0-0034_Motorgavel1_1",
                "_0-0064_Motorhus2_1",
                "_0-0034_Motorgavel1_2"
        };

        /**
         * Indices into SHIMS in array order, so SHIMS[SHIM_BR] is the prefix plus "4"; the BOLT_
         * and WASHER_ constants below map the same way.
         */
        public static final int SHIM_FL = 0;
        public static final int SHIM_FR = 1;
        public static final int SHIM_BL = 2;
        public static final int SHIM_BR = 3;

        private static final String _SHIM = "_0-0034_shims_";

        public static final String SHIMS[] = {
                _SHIM + "1",
                _SHIM + "2",
                _SHIM + "3",
                _SHIM + "4"
        };

        public static final int BOLT_FL = 0;
        public static final int BOLT_FR = 1;
        public static final int BOLT_BL = 2;
        public static final int BOLT_BR = 3;

        private static final String _BOLT = "ISO_4017_M20_x_40_";

        public static final String BOLTS[] = {
                _BOLT + "1",
                _BOLT + "2",
                _BOLT + "3",
                _BOLT + "4"
        };

        public static final int WASHER_FL = 0;
        public static final int WASHER_FR = 1;
        public static final int WASHER_BL = 2;
        public static final int WASHER_BR = 3;

        private static final String _WASHER = "ISO_7090_20_-_140_HV_";

        public static final String WASHERS[] = {
                _WASHER + "1",
                _WASHER + "2",
                _WASHER + "3",
                _WASHER + "4"
        };
    }

    public static class StartMachine {
        public static final String NODE = "_0-0064_MotorTrain_1";
        public static final String PLAQUE = "Plane1";
        public static final String AXIS[] = {
                "_0-0034_25Axel_0",
                "_0-0034_25Axel_1"
        };

        public static final String ENGINE_PARTS[] = {
                "_0-0034_Motorgavel1_1_002",
                "_0-0064_Motorhus2_1_002",
                "_0-0034_Motorgavel1_2_002"
        };

        /**
         * Unlike Machine, these indices do not follow array order: SHIM_FL is 3, so SHIMS[SHIM_FL]
         * is "_0-0034_shims2_8", and SHIM_BR picks the entry ending in "19".
         */
        public static final int SHIM_FL = 3;
        public static final int SHIM_FR = 1;
        public static final int SHIM_BL = 2;
        public static final int SHIM_BR = 0;

        private static final String _SHIM = "_0-0034_shims2_";

        /**
         * Suffixes are not consecutive (19, 20, 7, 8), so the index of an entry cannot be derived
         * from its suffix.
         */
        public static final String SHIMS[] = {
                _SHIM + "19",
                _SHIM + "20",
                _SHIM + "7",
                _SHIM + "8"
        };

        /**
         * BOLT_FL is 2, which selects the prefix plus "3"; this gives "ISO_4017_M20_x_40_23"
         * because the prefix already ends in 2.
         */
        public static final int BOLT_FL = 2;
        public static final int BOLT_FR = 1;
        public static final int BOLT_BL = 3;
        public static final int BOLT_BR = 0;

        private static final String _BOLT = "ISO_4017_M20_x_40_2";

        public static final String BOLTS[] = {
                _BOLT + "1",
                _BOLT + "2",
                _BOLT + "3",
                _BOLT + "4"
        };

        public static final int WASHER_FL = 1;
        public static final int WASHER_FR = 3;
        public static final int WASHER_BL = 2;
        public static final int WASHER_BR = 0;

        private static final String _WASHER = "ISO_7090_20_-_140_HV_2";

        /**
         * Suffixes run 2 to 5, not 1 to 4, so WASHERS[WASHER_FL] (index 1) is
         * "ISO_7090_20_-_140_HV_23".
         */
        public static final String WASHERS[] = {
                _WASHER + "2",
                _WASHER + "3",
                _WASHER + "4",
                _WASHER + "5"
        };
    }

    public static class AdjustmentArrows {

        /**
         * Vertical indices put the names ending in D at 0 to 3 and those ending in U at 4 to 7,
         * while the horizontal set below does the reverse; so VERTICAL[V_FRU] is
         * "_0-0064_PilVert_5" but HORIZONTAL[H_FRU] is "_0-0064_PilHor_1".
         */
        public static final int V_FRU = 4;
        public static final int V_BRU = 5;
        public static final int V_FLU = 6;
        public static final int V_BLU = 7;
        public static final int V_FRD = 0;
        public static final int V_BRD = 1;
        public static final int V_FLD = 2;
        public static final int V_BLD = 3;

        public static final int H_FRU = 0;
        public static final int H_BRU = 1;
        public static final int H_FLU = 2;
        public static final int H_BLU = 3;
        public static final int H_FRD = 4;
        public static final int H_BRD = 5;
        public static final int H_FLD = 6;
        public static final int H_BLD = 7;

        private static final String _HOR_ARROW = "_0-0064_PilHor_";

        /**
         * Eight entries with suffixes 1 to 8; the trailing comma is allowed in a Java array
         * initializer and adds no element.
         */
        public static final String HORIZONTAL[] = {
                _HOR_ARROW + "1",
                _HOR_ARROW + "2",
                _HOR_ARROW + "3",
                _HOR_ARROW + "4",
                _HOR_ARROW + "5",
                _HOR_ARROW + "6",
                _HOR_ARROW + "7",
                _HOR_ARROW + "8",
        };

        private static final String _VERT_ARROW = "_0-0064_PilVert_";

        public static final String VERTICAL[] = {
                _VERT_ARROW + "1",
                _VERT_ARROW + "2",
                _VERT_ARROW + "3",
                _VERT_ARROW + "4",
                _VERT_ARROW + "5",
                _VERT_ARROW + "6",
                _VERT_ARROW + "7",
                _VERT_ARROW + "8",
        };
    }

    /**
     * Two entries; each equals the private FOUNDATION prefix plus "1" or "2".
     */
    public static final String FOUNDATIONS[] = {
            "_0-0064_B_ddLong_1",
            "_0-0064_B_ddLong_2"
    };

    /**
     * Private prefixes matching the top-level array names, so RES_H + "3" equals
     * HORIZONTAL_RESULTS[2]; nothing outside this class can reach them.
     */
    private static final String FOUNDATION = "_0-0064_B_ddLong_";
    private static final String MACHINE = "Machine_";
    private static final String PLAQUE = "Plaque_";
    private static final String RES_H = "_0-0034_ResultHor_";
    private static final String RES_R = "_0-0064_ResultRightPlan_";
}
