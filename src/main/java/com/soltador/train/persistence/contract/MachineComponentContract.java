/*
 * Describes the machine_components table and produces the SQL that creates and drops it. The
 * nested Component type holds the column names, and ALL_COLUMNS and COLUMN_TYPES are parallel
 * arrays: entry i of one is typed by entry i of the other. SQL_CREATE walks both arrays to build
 * the column list and then adds a foreign key from machineUuid to the machines table. SQL_DELETE
 * returns a plain drop statement.
 */
package com.soltador.train.persistence.contract;

import com.soltador.persistence.contract.CommonContract;
import com.soltador.persistence.contract.SkfBaseColumns;
import com.soltador.utilities.Log;

/**
 * This class holds all DB specific information related to component table.
 *
 */
public class MachineComponentContract extends CommonContract {

    private static final String TAG = "MachineComponentContract";

    /**
     * Column-name constants for the table. The four bookkeeping columns at the head of ALL_COLUMNS
     * are written there as string literals, not taken from here.
     */
    public abstract static class Component implements SkfBaseColumns {
        public static final String TABLE_NAME = "machine_components";
        public static final String COLUMN_NAME_MACHINE_UUID = "machineUuid";
        public static final String COLUMN_NAME_HEIGHT_SHAFT1 = "heightShaft1";
        public static final String COLUMN_NAME_HEIGHT_SHAFT2 = "heightShaft2";
        public static final String COLUMN_NAME_LENGTH_C_F1 = "lengthCToF1";
        public static final String COLUMN_NAME_LENGTH_F1_F2 = "lengthF1ToF2";
        public static final String COLUMN_NAME_LENGTH_F2_C = "lengthF2ToC";
        public static final String COLUMN_NAME_MATERIAL = "material";
        public static final String COLUMN_NAME_TEMP_1_LOW = "temperature1Low";
        public static final String COLUMN_NAME_TEMP_1_HIGH = "temperature1High";
        public static final String COLUMN_NAME_TEMP_2_LOW = "temperature2Low";
        public static final String COLUMN_NAME_TEMP_2_HIGH = "temperature2High";
        public static final String COLUMN_NAME_USES_CHOCKS = "usesChocks";
        public static final String COLUMN_NAME_NAME = "name";
    }

    /**
     * Position matters because each entry is paired by index with COLUMN_TYPES. For example, index
     * 4 heightShaft1 gets FLOAT, index 9 material gets VARCHAR, index 15 usesChocks gets INTEGER,
     * and the last entry machineUuid gets VARCHAR(36) NOT NULL. A new column needs its type
     * inserted at the same index.
     */
    public static final String[] ALL_COLUMNS = {
            "_id",
            "created_at",
            "updated_at",
            "deleted_at",
            Component.COLUMN_NAME_HEIGHT_SHAFT1,
            Component.COLUMN_NAME_HEIGHT_SHAFT2,
            Component.COLUMN_NAME_LENGTH_C_F1,
            Component.COLUMN_NAME_LENGTH_F1_F2,
            Component.COLUMN_NAME_LENGTH_F2_C,
            Component.COLUMN_NAME_MATERIAL,
            Component.COLUMN_NAME_NAME,
            Component.COLUMN_NAME_TEMP_1_LOW,
            Component.COLUMN_NAME_TEMP_1_HIGH,
            Component.COLUMN_NAME_TEMP_2_LOW,
            Component.COLUMN_NAME_TEMP_2_HIGH,
            Component.COLUMN_NAME_USES_CHOCKS,
            Component.COLUMN_NAME_MACHINE_UUID
    };

    public static final String[] COLUMN_TYPES = {
            "INTEGER PRIMARY KEY",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "VARCHAR",
            "VARCHAR",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "FLOAT",
            "INTEGER",
            "VARCHAR(36) NOT NULL"
    };

    @Override
    public String SQL_CREATE() {
        Log.d(TAG, "SQL_CREATE()");

        // Enforces the parallel-array rule before any SQL is built. If there were fewer types, the
        // loop would index past COLUMN_TYPES; if there were more, the extra types would be
        // silently ignored.
        if (ALL_COLUMNS.length != COLUMN_TYPES.length) {
            throw new RuntimeException("Unaligned table columns and types");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(Component.TABLE_NAME);
        sb.append(" (\n");
        // Every column definition ends with a comma, including the last one. The resulting SQL is
        // still valid because the FOREIGN KEY clause is always appended after the loop as the
        // final table element.
        for (int i = 0; i < ALL_COLUMNS.length; i++) {
            sb.append(ALL_COLUMNS[i]);
            sb.append(" ");
            sb.append(COLUMN_TYPES[i]);
            sb.append(",\n");
        }
        // The referenced table and column are literals. They must match the name
        // MachineLibraryContract uses when it creates the machines table.
        sb.append("FOREIGN KEY(")
                .append(Component.COLUMN_NAME_MACHINE_UUID)
                .append(")")
                .append(" REFERENCES ")
                .append("machines")
                .append("(")
                .append("machineUuid")
                .append(")");

        sb.append(");");

        return sb.toString();
    }

    @Override
    public String SQL_DELETE() {
        Log.d(TAG, "SQL_DELETE()");
        // IF EXISTS lets the drop run without error even when the table was never created.
        return "DROP TABLE IF EXISTS " + Component.TABLE_NAME;
    }
}
