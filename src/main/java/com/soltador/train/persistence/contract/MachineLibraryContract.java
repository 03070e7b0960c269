/*
 * Builds the create and drop statements for the machines table. Its columns and types come from
 * CommonMachineLibraryContract, joined with train-specific arrays that are currently empty.
 */
package com.soltador.train.persistence.contract;

import com.soltador.persistence.contract.CommonMachineLibraryContract;
import com.soltador.utilities.Log;

/**
 * This class holds all DB specific information related to Machine library table.
 *
 */
public class MachineLibraryContract extends CommonMachineLibraryContract {

    private static final String TAG = "MachineLibraryContract";

    public abstract static class MachineTrainLibrary implements CommonMachineLibraryContract.BaseMachineLibraryColumns {
    }

    public static final String[] TRAIN_COLUMNS = {
        // Nothing to add
    };

    public static final String[] TRAIN_TYPES = {
        // Nothing to add
    };

    /**
     * Parent columns come first, then TRAIN_COLUMNS. Because TRAIN_COLUMNS is empty, the result
     * holds exactly the parent's entries in the parent's order.
     */
    public static final String[] ALL_COLUMNS = concat(CommonMachineLibraryContract.ALL_COLUMNS, TRAIN_COLUMNS);
    public static final String[] COLUMN_TYPES = concat(CommonMachineLibraryContract.COLUMN_TYPES, TRAIN_TYPES);

    @Override
    public String SQL_CREATE() {
        Log.d(TAG, "SQL_CREATE()");

        if (ALL_COLUMNS.length != COLUMN_TYPES.length) {
            throw new RuntimeException("Unaligned table columns and types");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        // This table name is the one the machine component, coupling and train-details tables
        // reference in their foreign keys.
        sb.append("machines");
        sb.append(" (\n");
        for (int i = 0; i < ALL_COLUMNS.length; i++) {
            sb.append(ALL_COLUMNS[i]);
            sb.append(" ");
            sb.append(COLUMN_TYPES[i]);
            // This table has no trailing FOREIGN KEY clause, so only the last column drops the
            // comma and closes the statement inside the loop. If ALL_COLUMNS were empty, the loop
            // would never run and the statement would be left without its closing ");".
            if (i < ALL_COLUMNS.length - 1) {
                sb.append(",\n");
            } else {
                sb.append("\n");
                sb.append(");");
            }
        }

        return sb.toString();
    }

    @Override
    public String SQL_DELETE() {
        Log.d(TAG, "SQL_DELETE()");
        return "DROP TABLE IF EXISTS " + "machines";
    }
}
