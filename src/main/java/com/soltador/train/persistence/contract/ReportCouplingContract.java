/*
 * Defines the report_couplings table, which holds one coupling's results within a report. Its
 * columns cover as-found and as-corrected horizontal and vertical angle and offset, target values
 * and tolerances. Coupling names the columns, and ALL_COLUMNS and COLUMN_TYPES pair them by index.
 * SQL_CREATE checks that the arrays align, emits every column with a trailing comma, and finishes
 * with a foreign key from report_id to _id in machine_train_details.
 */
package com.soltador.train.persistence.contract;

import com.soltador.persistence.contract.CommonContract;
import com.soltador.persistence.contract.SkfBaseColumns;
import com.soltador.utilities.Log;

/**
 * This class holds all DB specific information related to report coupling table.
 *
 */
public class ReportCouplingContract extends CommonContract {

    private static final String TAG = "ReportCouplingContract";

    /**
     * The report key here is spelled report_id, and the tolerance columns use names such as
     * angleTolerance and toleranceRPM that differ from the machine coupling table.
     */
    public interface Coupling extends SkfBaseColumns {
        String TABLE_NAME = "report_couplings";
        String COLUMN_NAME_REPORT_ID = "report_id";
        String COLUMN_NAME_COUPLING_KEY = "couplingKey";
        String COLUMN_NAME_DIAMETER = "couplingDiameter";
        String COLUMN_NAME_H_ANGLE_AS_CORRECTED = "horizontalAngleAsCorrected";
        String COLUMN_NAME_H_ANGLE_AS_FOUND = "horizontalAngleAsFound";
        String COLUMN_NAME_H_OFFSET_AS_CORRECTED = "horizontalOffsetAsCorrected";
        String COLUMN_NAME_H_OFFSET_AS_FOUND = "horizontalOffsetAsFound";
        String COLUMN_NAME_TARGET_H_ANGLE = "targetHorizontalAngle";
        String COLUMN_NAME_TARGET_H_OFFSET = "targetHorizontalOffset";
        String COLUMN_NAME_TARGET_V_ANGLE = "targetVerticalAngle";
        String COLUMN_NAME_TARGET_V_OFFSET = "targetVerticalOffset";
        String COLUMN_NAME_TOLERANCE_ANGLE = "angleTolerance";
        String COLUMN_NAME_TOLERANCE_INDEX = "toleranceIndex";
        String COLUMN_NAME_TOLERANCE_OFFSET = "offsetTolerance";
        String COLUMN_NAME_TOLERANCE_RPM = "toleranceRPM";
        String COLUMN_NAME_V_ANGLE_AS_CORRECTED = "verticalAngleAsCorrected";
        String COLUMN_NAME_V_ANGLE_AS_FOUND = "verticalAngleAsFound";
        String COLUMN_NAME_V_OFFSET_AS_CORRECTED = "verticalOffsetAsCorrected";
        String COLUMN_NAME_V_OFFSET_AS_FOUND = "verticalOffsetAsFound";
    }

    /**
     * This array has 23 entries, matched one for one by COLUMN_TYPES. report_id and couplingKey at
     * indices 4 and 5 are INTEGER, and indices 6 through 15 are FLOAT.
     */
    public static final String[] ALL_COLUMNS = {
            "_id",
            "created_at",
            "updated_at",
            "deleted_at",
            Coupling.COLUMN_NAME_REPORT_ID,
            Coupling.COLUMN_NAME_COUPLING_KEY,
            Coupling.COLUMN_NAME_DIAMETER,
            Coupling.COLUMN_NAME_H_ANGLE_AS_CORRECTED,
            Coupling.COLUMN_NAME_H_ANGLE_AS_FOUND,
            Coupling.COLUMN_NAME_H_OFFSET_AS_CORRECTED,
            Coupling.COLUMN_NAME_H_OFFSET_AS_FOUND,
            Coupling.COLUMN_NAME_TARGET_H_ANGLE,
            Coupling.COLUMN_NAME_TARGET_H_OFFSET,
            Coupling.COLUMN_NAME_TARGET_V_ANGLE,
            Coupling.COLUMN_NAME_TARGET_V_OFFSET,
            Coupling.COLUMN_NAME_TOLERANCE_ANGLE,
            Coupling.COLUMN_NAME_TOLERANCE_INDEX,
            Coupling.COLUMN_NAME_TOLERANCE_OFFSET,
            Coupling.COLUMN_NAME_TOLERANCE_RPM,
            Coupling.COLUMN_NAME_V_ANGLE_AS_CORRECTED,
            Coupling.COLUMN_NAME_V_ANGLE_AS_FOUND,
            Coupling.COLUMN_NAME_V_OFFSET_AS_CORRECTED,
            Coupling.COLUMN_NAME_V_OFFSET_AS_FOUND,
    };

    /**
     * Types that break the FLOAT pattern are index 16 toleranceIndex (INTEGER) and index 18
     * toleranceRPM (VARCHAR). Indices 19 to 22, the vertical as-found and as-corrected values, are
     * FLOAT.
     */
    public static final String[] COLUMN_TYPES = {
            "INTEGER PRIMARY KEY",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "INTEGER",
            "FLOAT",
            "VARCHAR",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "FLOAT",
    };

    @Override
    public String SQL_CREATE() {
        Log.d(TAG, "SQL_CREATE()");

        // Any insertion into one array without the other trips this check before SQL is built.
        if (ALL_COLUMNS.length != COLUMN_TYPES.length) {
            throw new RuntimeException("Unaligned table columns and types");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(Coupling.TABLE_NAME);
        sb.append(" (\n");
        // Commas follow every column because the foreign-key clause is always the final element.
        for (int i = 0; i < ALL_COLUMNS.length; i++) {
            sb.append(ALL_COLUMNS[i]);
            sb.append(" ");
            sb.append(COLUMN_TYPES[i]);
            sb.append(",\n");
        }

        // Links each coupling result to a row in machine_train_details through its _id. The
        // referenced table name comes from that contract's constant, and the clause ends with a
        // newline before the closing parenthesis.
        sb.append("FOREIGN KEY(")
                .append(Coupling.COLUMN_NAME_REPORT_ID)
                .append(")")
                .append(" REFERENCES ")
                .append(MachineTrainDetailsContract.MachineTrainDetails.TABLE_NAME).append("(")
                .append("_id")
                .append(")\n");

        sb.append(");");

        return sb.toString();
    }

    @Override
    public String SQL_DELETE() {
        Log.d(TAG, "SQL_DELETE()");
        // IF EXISTS avoids an error when the table was never created.
        return "DROP TABLE IF EXISTS " + Coupling.TABLE_NAME;
    }
}
