/*
 * Defines the machine_train_details table: the common measurement-detail columns followed by
 * train-specific ones. The create statement adds a foreign key from machineUuid to the machines
 * table. TRAIN_COLUMNS and TRAIN_TYPES are parallel arrays appended to the parent's arrays, so a
 * column's type sits at the same combined index. The report component and report coupling tables
 * reference this table's _id, so their rows depend on rows here.
 */
package com.soltador.train.persistence.contract;

import com.soltador.persistence.contract.CommonMeasurementDetailsContract;
import com.soltador.utilities.Log;

/**
 * This class holds all DB specific information related to Machine details table.
 *
 */
public class MachineTrainDetailsContract extends CommonMeasurementDetailsContract {

    private static final String TAG = "MachineTrainDetailsContract";

    /**
     * Extends the common detail columns with train-specific names. The deprecated names are still
     * listed in TRAIN_COLUMNS, so they remain part of the created table.
     */
    public interface MachineTrainDetails extends CommonMeasurementDetailsContract.MeasurementDetails {
        String TABLE_NAME = "machine_train_details";
        @Deprecated String COLUMN_NAME_RESULTASCORRECTED1 = "resultascorrected1";
        @Deprecated String COLUMN_NAME_RESULTASFOUND1 = "resultasfound1";
        @Deprecated String COLUMN_NAME_RESULTASCORRECTED2 = "resultascorrected2";
        @Deprecated String COLUMN_NAME_RESULTASFOUND2 = "resultasfound2";
        @Deprecated String COLUMN_NAME_ANGLETOLERANCEA = "angletolerance_a";
        @Deprecated String COLUMN_NAME_OFFSETTOLERANCEA = "offsettolerance_a";
        @Deprecated String COLUMN_NAME_ANGLETOLERANCEB = "angletolerance_b";
        @Deprecated String COLUMN_NAME_OFFSETTOLERANCEB = "offsettolerance_b";
        @Deprecated String COLUMN_NAME_COUPLINGDIAMETER_B = "couplingdiameter_b";
        @Deprecated String COLUMN_NAME_LENGTHF2TOA = "lengthf2toa";
        @Deprecated String COLUMN_NAME_LENGTHATOF3 = "lengthatof3";
        @Deprecated String COLUMN_NAME_LENGTHF3TOF4 = "lengthf3tof4";
        @Deprecated String COLUMN_NAME_LENGTHF4TOB = "lengthf4tob";
        @Deprecated String COLUMN_NAME_LENGTHBTOF5 = "lengthbtof5";
        @Deprecated String COLUMN_NAME_LENGTHF5TOF6 = "lengthf5tof6";
        @Deprecated String COLUMN_NAME_TOLERANCERPMA = "tolerancerpm_a";
        @Deprecated String COLUMN_NAME_TOLERANCERPMB = "tolerancerpm_b";
        String COLUMN_NAME_AS_CORRECTED_IMAGE = "resultImageDataAsCorrected";
        String COLUMN_NAME_AS_FOUND_IMAGE = "resultImageDataAsFound";
    }

    /**
     * Order must match TRAIN_TYPES entry for entry. The trailing comma after the last element is
     * legal in a Java array initializer and adds no entry.
     */
    public static final String[] TRAIN_COLUMNS = {
            MachineTrainDetails.COLUMN_NAME_RESULTASCORRECTED1,
            MachineTrainDetails.COLUMN_NAME_RESULTASFOUND1,
            MachineTrainDetails.COLUMN_NAME_RESULTASCORRECTED2,
            MachineTrainDetails.COLUMN_NAME_RESULTASFOUND2,
            MachineTrainDetails.COLUMN_NAME_ANGLETOLERANCEA,
            MachineTrainDetails.COLUMN_NAME_OFFSETTOLERANCEA,
            MachineTrainDetails.COLUMN_NAME_ANGLETOLERANCEB,
            MachineTrainDetails.COLUMN_NAME_OFFSETTOLERANCEB,
            MachineTrainDetails.COLUMN_NAME_COUPLINGDIAMETER_B,
            MachineTrainDetails.COLUMN_NAME_LENGTHF2TOA,
            MachineTrainDetails.COLUMN_NAME_LENGTHATOF3,
            MachineTrainDetails.COLUMN_NAME_LENGTHF3TOF4,
            MachineTrainDetails.COLUMN_NAME_LENGTHF4TOB,
            MachineTrainDetails.COLUMN_NAME_LENGTHBTOF5,
            MachineTrainDetails.COLUMN_NAME_LENGTHF5TOF6,
            MachineTrainDetails.COLUMN_NAME_TOLERANCERPMA,
            MachineTrainDetails.COLUMN_NAME_TOLERANCERPMB,
            MachineTrainDetails.COLUMN_NAME_AS_CORRECTED_IMAGE,
            MachineTrainDetails.COLUMN_NAME_AS_FOUND_IMAGE,
    };

    /**
     * Result flags are INTEGER, tolerances and lengths are FLOAT, and both rpm tolerances are
     * stored as VARCHAR, not as numbers. The two result images are stored as BLOB.
     */
    public static final String[] TRAIN_TYPES = {
            "INTEGER", // resultascorrected1,
            "INTEGER", // resultasfound1,
            "INTEGER", // resultascorrected2,
            "INTEGER", // resultasfound2,
            "FLOAT", // angletolerance_a,
            "FLOAT", // offsettolerance_a,
            "FLOAT", // angletolerance_b,
            "FLOAT", // offsettolerance_b,
            "FLOAT", // couplingdiameter_b,
            "FLOAT", // lengthf2toa,
            "FLOAT", // lengthatof3,
            "FLOAT", // lengthf3tof4,
            "FLOAT", // lengthf4tob,
            "FLOAT", // lengthbtof5,
            "FLOAT", // lengthf5tof6,
            "VARCHAR", // tolerancerpm_a
            "VARCHAR", // tolerancerpm_b
            "BLOB", // resultImageDataAsCorrected
            "BLOB", // resultImageDataAsFound
    };

    /**
     * Parent columns come first, so a train column's final index is the parent length plus its
     * index here. If the parent has n columns, resultascorrected1 lands at n and
     * resultImageDataAsFound at n + 18.
     */
    public static final String[] ALL_COLUMNS = concat(CommonMeasurementDetailsContract.ALL_COLUMNS,
            TRAIN_COLUMNS);

    public static final String[] COLUMN_TYPES = concat(CommonMeasurementDetailsContract.COLUMN_TYPES,
            TRAIN_TYPES);

    @Override
    public String SQL_CREATE() {
        Log.d(TAG, "SQL_CREATE()");

        // Checks the combined arrays, so a mismatch in either the parent pair or the train pair is
        // caught here.
        if (ALL_COLUMNS.length != COLUMN_TYPES.length) {
            throw new RuntimeException("Unaligned table columns and types");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(MachineTrainDetails.TABLE_NAME);
        sb.append(" (\n");
        // Each column is indented two spaces and ends with a comma, since the foreign-key clause
        // always follows it.
        for (int i = 0; i < ALL_COLUMNS.length; i++) {
            sb.append("  ");
            sb.append(ALL_COLUMNS[i]);
            sb.append(" ");
            sb.append(COLUMN_TYPES[i]);
            sb.append(",\n");
        }

        // Refers to machineUuid by a literal name, not a constant from this contract. That column
        // must be among the inherited columns for the clause to resolve.
        sb.append("FOREIGN KEY(")
                .append("machineUuid")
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
        return "DROP TABLE IF EXISTS " + MachineTrainDetails.TABLE_NAME;
    }
}
