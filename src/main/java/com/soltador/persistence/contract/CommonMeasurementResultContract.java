package com.soltador.persistence.contract;

/**
 * Columns of the measurement_result table: one alignment result (offset and angle per plane and
 * the file name of its image). ALL_COLUMNS[i] is created with COLUMN_TYPES[i].
 */
@Deprecated
abstract public class CommonMeasurementResultContract extends CommonContract {

    public static final String[] ALL_COLUMNS = {
            "_id",
            "created_at",
            "updated_at",
            "deleted_at",
            MeasurementResult.COLUMN_NAME_HORIZONTALANGLE,
            MeasurementResult.COLUMN_NAME_HORIZONTALOFFSET,
            MeasurementResult.COLUMN_NAME_VERTICALANGLE,
            MeasurementResult.COLUMN_NAME_VERTICALOFFSET,
            MeasurementResult.COLUMN_NAME_IMAGEDATA
    };

    public static final String[] COLUMN_TYPES = {
            "INTEGER PRIMARY KEY",  // _ID
            "INTEGER",              // created_at
            "INTEGER",              // updated_at
            "INTEGER",              // deleted_at
            "FLOAT",                // horizontalangle
            "FLOAT",                // horizontaloffset
            "FLOAT",                // verticalangle
            "FLOAT",                // verticaloffset
            "VARCHAR"               // imagedata
    };

    public interface MeasurementResult extends SkfBaseColumns {
        String TABLE_NAME = "measurement_result";
        String COLUMN_NAME_HORIZONTALANGLE = "horizontalangle";
        String COLUMN_NAME_HORIZONTALOFFSET = "horizontaloffset";
        String COLUMN_NAME_VERTICALANGLE = "verticalangle";
        String COLUMN_NAME_VERTICALOFFSET = "verticaloffset";
        String COLUMN_NAME_IMAGEDATA = "imagedata";
    }
}
