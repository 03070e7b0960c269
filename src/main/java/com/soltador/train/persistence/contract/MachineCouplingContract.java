/*
 * Describes the machine_couplings table and builds its create and drop statements. Coupling
 * supplies the column names, ALL_COLUMNS orders them, and COLUMN_TYPES gives the type at the same
 * index. SQL_CREATE checks that the two arrays align, lists each column with its type, and closes
 * with a foreign key from machineUuid to the machines table.
 */
package com.soltador.train.persistence.contract;

import com.soltador.persistence.contract.CommonContract;
import com.soltador.persistence.contract.SkfBaseColumns;
import com.soltador.utilities.Log;

/**
 * This class holds all DB specific information related to coupling table.
 *
 */
public class MachineCouplingContract extends CommonContract {

    private static final String TAG = "MachineCouplingContract";

    /**
     * Column-name constants for the table. The leading _id and timestamp columns are not defined
     * here; ALL_COLUMNS writes them as literals.
     */
    public interface Coupling extends SkfBaseColumns {
        String TABLE_NAME = "machine_couplings";
        String COLUMN_NAME_DIAMETER = "diameter";
        String COLUMN_NAME_LENGTH_MU_C = "lengthMUToC";
        String COLUMN_NAME_LENGTH_SU_C = "lengthSUToC";
        String COLUMN_NAME_NAME = "name";
        String COLUMN_NAME_TARGET_H_ANGLE = "targetHorizontalAngle";
        String COLUMN_NAME_TARGET_H_OFFSET = "targetHorizontalOffset";
        String COLUMN_NAME_TARGET_V_ANGLE = "targetVerticalAngle";
        String COLUMN_NAME_TARGET_V_OFFSET = "targetVerticalOffset";
        String COLUMN_NAME_TOLERANCE_ANGLE = "toleranceAngle";
        String COLUMN_NAME_TOLERANCE_INDEX = "toleranceIndex";
        String COLUMN_NAME_TOLERANCE_OFFSET = "toleranceOffset";
        String COLUMN_NAME_TOLERANCE_RPM = "toleranceRpm";
        String COLUMN_NAME_MACHINE_UUID = "machineUuid";
    }

    /**
     * Paired by index with COLUMN_TYPES. For example, index 7 name is VARCHAR, index 13
     * toleranceIndex is INTEGER, index 15 toleranceRpm is VARCHAR, and index 16 machineUuid is
     * VARCHAR(36) NOT NULL. The other measurement columns are FLOAT.
     */
    public static final String[] ALL_COLUMNS = {
            "_id",
            "created_at",
            "updated_at",
            "deleted_at",
            Coupling.COLUMN_NAME_DIAMETER,
            Coupling.COLUMN_NAME_LENGTH_MU_C,
            Coupling.COLUMN_NAME_LENGTH_SU_C,
            Coupling.COLUMN_NAME_NAME,
            Coupling.COLUMN_NAME_TARGET_H_ANGLE,
            Coupling.COLUMN_NAME_TARGET_H_OFFSET,
            Coupling.COLUMN_NAME_TARGET_V_ANGLE,
            Coupling.COLUMN_NAME_TARGET_V_OFFSET,
            Coupling.COLUMN_NAME_TOLERANCE_ANGLE,
            Coupling.COLUMN_NAME_TOLERANCE_INDEX,
            Coupling.COLUMN_NAME_TOLERANCE_OFFSET,
            Coupling.COLUMN_NAME_TOLERANCE_RPM,
            Coupling.COLUMN_NAME_MACHINE_UUID
    };

    public static final String[] COLUMN_TYPES = {
            "INTEGER PRIMARY KEY",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "VARCHAR",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "INTEGER",
            "FLOAT",
            "VARCHAR",
            "VARCHAR(36) NOT NULL"
    };

    @Override
    public String SQL_CREATE() {
        Log.d(TAG, "SQL_CREATE()");

        // Rejects a mismatch in array lengths, which would otherwise break the loop or leave extra
        // types unused.
        if (ALL_COLUMNS.length != COLUMN_TYPES.length) {
            throw new RuntimeException("Unaligned table columns and types");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(Coupling.TABLE_NAME);
        sb.append(" (\n");
        // A comma follows every column because the foreign-key clause below is always the last
        // element inside the parentheses.
        for (int i = 0; i < ALL_COLUMNS.length; i++) {
            sb.append(ALL_COLUMNS[i]);
            sb.append(" ");
            sb.append(COLUMN_TYPES[i]);
            sb.append(",\n");
        }

        // Ties each coupling row to a machine through machineUuid. The table and column names are
        // literals here, not constants.
        sb.append("FOREIGN KEY(")
                .append(Coupling.COLUMN_NAME_MACHINE_UUID)
                .append(")")
                .append(" REFERENCES ")
                .append("machines").append("(")
                .append("machineUuid")
                .append(")\n");

        sb.append(");");

        return sb.toString();
    }

    @Override
    public String SQL_DELETE() {
        Log.d(TAG, "SQL_DELETE()");
        // IF EXISTS keeps the drop harmless when the table is absent.
        return "DROP TABLE IF EXISTS " + Coupling.TABLE_NAME;
    }
}
