/*
 * Builds the create statement for the measurement_result table from the columns and types of
 * CommonMeasurementResultContract. The train-specific arrays appended to them are empty, and the
 * whole class is marked deprecated.
 */
package com.soltador.train.persistence.contract;

import com.soltador.persistence.contract.CommonMeasurementResultContract;
import com.soltador.utilities.Log;

/**
 * This class holds all DB specific information related to measurement result table.
 *
 */
@Deprecated
public final class MachineTrainResultContract extends CommonMeasurementResultContract {

    private static final String TAG = "MachineTrainResultContract";

    public interface MeasurementResult extends CommonMeasurementResultContract.MeasurementResult {}

    public static final String[] TRAIN_COLUMNS = {
        // Nothing to add
    };

    public static final String[] TRAIN_TYPES = {
            // Nothing to add
    };

    /**
     * Concatenating the parent arrays with empty arrays yields the parent's columns and types
     * unchanged in order.
     */
    public static final String[] ALL_COLUMNS = concat(CommonMeasurementResultContract.ALL_COLUMNS,
            TRAIN_COLUMNS);

    public static final String[] COLUMN_TYPES = concat(CommonMeasurementResultContract.COLUMN_TYPES,
            TRAIN_TYPES);

    @Override
    public String SQL_CREATE() {
        Log.d(TAG, "SQL_CREATE()");

        if (ALL_COLUMNS.length != COLUMN_TYPES.length) {
            throw new RuntimeException("Unaligned table columns and types");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("measurement_result");
        sb.append(" (\n");
        // A comma is written only between columns; the newline and closing ");" come after the
        // loop. With no foreign key to append, the statement is closed the same way even when
        // ALL_COLUMNS is empty.
        for (int i = 0; i < ALL_COLUMNS.length; i++) {
            sb.append(ALL_COLUMNS[i]);
            sb.append(" ");
            sb.append(COLUMN_TYPES[i]);
            if (i < ALL_COLUMNS.length-1) {
                sb.append(",\n");
            }
        }
        sb.append("\n");
        sb.append(");");

        return sb.toString();
    }

    @Override
    public String SQL_DELETE() {
        Log.d(TAG, "SQL_CREATE()");
        // FIXME: implement this method
        return null;
    }
}
