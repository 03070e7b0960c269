package com.soltador;

import java.io.File;

/**
 * Values shared between screens for the running process: report texts typed on one screen and read
 * on another, the ids of the report/machine being worked on, and the replay state of the result
 * papers. They live only as long as the process.
 */
public final class GlobalValues {

    /** Result replay state: "NAN", "AS_FOUND" or "AS_CORRECTED". */
    public static String CHECK_STATE = "NAN";
    /** Last coupling measured as found / as corrected. */
    public static int CHECK_COUPLING_AS_FOUND = 0;
    public static int CHECK_COUPLING_AS_CORRECTED = 0;

    /** Which grid shortcut started the measurement: "NOT_SELECTED_STATE" or "NEW_ALIGNMENT_STATE". */
    public static String MACHINE_TRAIN_GRID_SHORTCUT_SELECTED_STATE = "NOT_SELECTED_STATE";

    /** "YES" once the user signed the open report, else "NAN". */
    public static String USER_SIGNED = "NAN";

    public static String report_name;
    public static String report_notes;
    public static String companyName;
    public static String operatorName;

    public static long tempReportID = -1;
    public static long mMachineLibraryReportID = -1;

    public static String MachineUUID;
    public static String reportMachineUUID;
    public static boolean isMachineIDChanged;
    public static String newMachineID;
    public static boolean isTargetValuesUpdated;

    /** The file that the camera writes the photo to. */
    public static File output;

    private GlobalValues() {
    }
}
