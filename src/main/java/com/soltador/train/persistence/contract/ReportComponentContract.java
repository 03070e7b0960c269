/*
 * Defines the report_components table, where each row is one component of a report, ordered by
 * componentOrder. The columns and types are parallel arrays, and SQL_CREATE joins them into a
 * column list followed by a foreign key from reportId to _id in machine_train_details. For
 * example, the output starts "CREATE TABLE IF NOT EXISTS report_components (" and ends
 * "lengthF2ToC FLOAT,\nFOREIGN KEY(reportId) REFERENCES machine_train_details(_id));".
 */
package com.soltador.train.persistence.contract;

import com.soltador.persistence.contract.CommonContract;
import com.soltador.persistence.contract.SkfBaseColumns;
import com.soltador.utilities.Log;

/**
 * This class holds all DB specific information related to report component table.
 *
 */
public class ReportComponentContract extends CommonContract {

    private static final String TAG = MachineComponentContract.class.getSimpleName();

    /**
     * Column-name constants. The report key here is spelled reportId, while the coupling report
     * table uses report_id.
     */
    public interface Component  extends SkfBaseColumns {
        String TABLE_NAME = "report_components";
        String COLUMN_NAME_REPORT_ID = "reportId";
        String COLUMN_NAME_COMPONENT_ORDER = "componentOrder";
        String COLUMN_NAME_NAME = "name";
        String COLUMN_NAME_LENGTH_C_TO_F1 = "lengthCToF1";
        String COLUMN_NAME_LENGTH_F1_TO_F2 = "lengthF1ToF2";
        String COLUMN_NAME_LENGTH_F2_TO_C = "lengthF2ToC";
    }

    /**
     * Paired by index with COLUMN_TYPES: reportId and componentOrder are INTEGER (indices 4 and
     * 5), name is VARCHAR, and the three lengths are FLOAT.
     */
    public static final String[] ALL_COLUMNS = {
            "_id",
            "created_at",
            "updated_at",
            "deleted_at",
            Component.COLUMN_NAME_REPORT_ID,
            Component.COLUMN_NAME_COMPONENT_ORDER,
            Component.COLUMN_NAME_NAME,
            Component.COLUMN_NAME_LENGTH_C_TO_F1,
            Component.COLUMN_NAME_LENGTH_F1_TO_F2,
            Component.COLUMN_NAME_LENGTH_F2_TO_C,
    };

    public static final String[] COLUMN_TYPES = {
            "INTEGER PRIMARY KEY",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "VARCHAR",
            "FLOAT",
            "FLOAT",
            "FLOAT",
    };

    @Override
    public String SQL_CREATE() {
        Log.d(TAG, "SQL_CREATE()");

        if (ALL_COLUMNS.length != COLUMN_TYPES.length) {
            throw new RuntimeException("Unaligned table columns and types");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(Component.TABLE_NAME);
        sb.append(" (\n");
        // The trailing comma after each column is required because the FOREIGN KEY clause always
        // follows.
        for (int i = 0; i < ALL_COLUMNS.length; i++) {
            sb.append(ALL_COLUMNS[i]);
            sb.append(" ");
            sb.append(COLUMN_TYPES[i]);
            sb.append(",\n");
        }
        // The referenced table name is taken from MachineTrainDetailsContract, so renaming that
        // table also updates this reference.
        sb.append("FOREIGN KEY(")
                .append(Component.COLUMN_NAME_REPORT_ID)
                .append(")")
                .append(" REFERENCES ")
                .append(MachineTrainDetailsContract.MachineTrainDetails.TABLE_NAME)
                .append("(")
                .append("_id")
                .append(")");

        sb.append(");");

        return sb.toString();
    }

    @Override
    public String SQL_DELETE() {
        Log.d(TAG, "SQL_DELETE()");
        return "DROP TABLE IF EXISTS " + Component.TABLE_NAME;
    }
}
