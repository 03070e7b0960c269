/*
 * Describes the measurement_details table and builds its SQL. ALL_COLUMNS and COLUMN_TYPES are
 * parallel arrays. SQL_CREATE pairs them by index into a CREATE TABLE statement, and throws before
 * building anything if their lengths differ. SQL_DELETE drops the table. The MINIMAL_COLUMNS
 * arrays hold shorter subsets of the same names, and the nested MeasurementDetails interface
 * supplies the table and column strings that these arrays share.
 */
package com.soltador.persistence.contract;

/**
 * Declared abstract although it implements both statement methods, so only subclasses can be
 * instantiated, and the inherited statements build the same table for each of them.
 */
abstract public class CommonMeasurementDetailsContract extends CommonContract {

    /**
     * Two distinct integer flags, 0 and 1, of the kind stored in the INTEGER unread column; by
     * their names, 1 marks a row as unread.
     */
    public static final int IS_READ = 0;
    public static final int IS_UNREAD = 1;

    /**
     * Eight names taken from ALL_COLUMNS in the same relative order. It leaves out every
     * measurement, tolerance, signature, photo and machine column, and thumbnail is the only BLOB
     * it keeps.
     */
    public static final String[] MINIMAL_COLUMNS = {
            "_id",
            "created_at",
            "updated_at",
            "deleted_at",
            MeasurementDetails.COLUMN_NAME_UNREAD,
            MeasurementDetails.COLUMN_NAME_DATE,
            MeasurementDetails.COLUMN_NAME_NAME,
            MeasurementDetails.COLUMN_NAME_THUMBNAIL
    };

    /**
     * Same as MINIMAL_COLUMNS plus machineid, placed just before thumbnail, for nine names.
     */
    public static final String[] MINIMAL_COLUMNS_TKSA11 = {
            "_id",
            "created_at",
            "updated_at",
            "deleted_at",
            MeasurementDetails.COLUMN_NAME_UNREAD,
            MeasurementDetails.COLUMN_NAME_DATE,
            MeasurementDetails.COLUMN_NAME_NAME,
            MeasurementDetails.COLUMN_NAME_MACHINEID,
            MeasurementDetails.COLUMN_NAME_THUMBNAIL
    };

    /**
     * Full list of 39 names: position i must name the column whose SQL type sits at position i of
     * COLUMN_TYPES. The four base columns are literal strings rather than constants, so renaming
     * one means editing each array here that lists it.
     */
    public static final String[] ALL_COLUMNS = {
            "_id",
            "created_at",
            "updated_at",
            "deleted_at",
            MeasurementDetails.COLUMN_NAME_UNREAD,
            MeasurementDetails.COLUMN_NAME_DATE,
            MeasurementDetails.COLUMN_NAME_NAME,
            MeasurementDetails.COLUMN_NAME_DISPLAYUNIT,
            MeasurementDetails.COLUMN_NAME_SOFTFOOTCHECKPERFORMED,
            MeasurementDetails.COLUMN_NAME_USEGAP,
            MeasurementDetails.COLUMN_NAME_MEASUREMENT,
            MeasurementDetails.COLUMN_NAME_RESULTASCORRECTED,
            MeasurementDetails.COLUMN_NAME_RESULTASFOUND,
            MeasurementDetails.COLUMN_NAME_ACCEPTABLEANGLETOLERANCE,
            MeasurementDetails.COLUMN_NAME_ACCEPTABLEOFFSETTOLERANCE,
            MeasurementDetails.COLUMN_NAME_COUPLINGDIAMETER,
            MeasurementDetails.COLUMN_NAME_EXCELLENTANGLETOLERANCE,
            MeasurementDetails.COLUMN_NAME_EXCELLENTOFFSETTOLERANCE,
            MeasurementDetails.COLUMN_NAME_LENGTHCTOM,
            MeasurementDetails.COLUMN_NAME_LENGTHF1TOF2,
            MeasurementDetails.COLUMN_NAME_LENGTHMTOF1,
            MeasurementDetails.COLUMN_NAME_LENGTHSTOC,
            MeasurementDetails.COLUMN_NAME_SIGNATUREDATE,
            MeasurementDetails.COLUMN_NAME_COMPANY,
            MeasurementDetails.COLUMN_NAME_LOGOFILENAME,
            MeasurementDetails.COLUMN_NAME_NOTES,
            MeasurementDetails.COLUMN_NAME_OPERATOR,
            MeasurementDetails.COLUMN_NAME_SERIALMOVABLEUNIT,
            MeasurementDetails.COLUMN_NAME_SERIALSTATIONARYUNIT,
            MeasurementDetails.COLUMN_NAME_TOLERANCERPM,
            MeasurementDetails.COLUMN_NAME_PHOTODATA,
            MeasurementDetails.COLUMN_NAME_SIGNATUREDATA,
            MeasurementDetails.COLUMN_NAME_MACHINEID,
            MeasurementDetails.COLUMN_NAME_MACHINE_UUID,
            MeasurementDetails.COLUMN_NAME_THUMBNAIL,
            MeasurementDetails.COLUMN_NAME_THERMALGROWTHVERTICALOFFSET,
            MeasurementDetails.COLUMN_NAME_THERMALGROWTHHORIZONTALOFFSET,
            MeasurementDetails.COLUMN_NAME_THERMALGROWTHVERTICALANGLE,
            MeasurementDetails.COLUMN_NAME_THERMALGROWTHHORIZONTALANGLE,
    };

    /**
     * SQL types for ALL_COLUMNS, matched by position, not by name. Adding a column means inserting
     * its name and its type at the same index in both arrays. The length check in SQL_CREATE
     * catches a missing entry but not two swapped ones, which would give columns the wrong types.
     * VARCHAR(36) fits a 36-character UUID string.
     */
    public static final String[] COLUMN_TYPES = {
            "INTEGER PRIMARY KEY",  // _ID
            "INTEGER",          // COLUMN_NAME_CREATED_AT
            "INTEGER",          // COLUMN_NAME_UPDATED_AT
            "INTEGER",          // COLUMN_NAME_DELETED_AT
            "INTEGER",          // COLUMN_NAME_UNREAD
            "INTEGER",          // COLUMN_NAME_DATE
            "VARCHAR",          // COLUMN_NAME_NAME
            "INTEGER",          // COLUMN_NAME_DISPLAYUNIT
            "INTEGER",          // COLUMN_NAME_SOFTFOOTCHECKPERFORMED
            "INTEGER",          // COLUMN_NAME_USEGAP
            "INTEGER",          // COLUMN_NAME_MEASUREMENT
            "INTEGER",          // COLUMN_NAME_RESULTASCORRECTED
            "INTEGER",          // COLUMN_NAME_RESULTASFOUND
            "FLOAT",            // COLUMN_NAME_ACCEPTABLEANGLETOLERANCE
            "FLOAT",            // COLUMN_NAME_ACCEPTABLEOFFSETTOLERANCE
            "FLOAT",            // COLUMN_NAME_COUPLINGDIAMETER
            "FLOAT",            // COLUMN_NAME_EXCELLENTANGLETOLERANCE
            "FLOAT",            // COLUMN_NAME_EXCELLENTOFFSETTOLERANCE
            "FLOAT",            // COLUMN_NAME_LENGTHCTOM
            "FLOAT",            // COLUMN_NAME_LENGTHF1TOF2
            "FLOAT",            // COLUMN_NAME_LENGTHMTOF1
            "FLOAT",            // COLUMN_NAME_LENGTHSTOC
            "INTEGER",          // COLUMN_NAME_SIGNATUREDATE
            "VARCHAR",          // COLUMN_NAME_COMPANY
            "VARCHAR",          // COLUMN_NAME_LOGOFILENAME
            "VARCHAR",          // COLUMN_NAME_NOTES
            "VARCHAR",          // COLUMN_NAME_OPERATOR
            "VARCHAR",          // COLUMN_NAME_SERIALMOVABLEUNIT
            "VARCHAR",          // COLUMN_NAME_SERIALSTATIONARYUNIT
            "VARCHAR",          // COLUMN_NAME_TOLERANCERPM
            "BLOB",             // COLUMN_NAME_PHOTODATA
            "BLOB",             // COLUMN_NAME_SIGNATUREDATA
            "VARCHAR",          // COLUMN_NAME_MACHINEID
            "VARCHAR(36)",      // COLUMN_NAME_MACHINE_UUID
            "BLOB",             // COLUMN_NAME_THUMBNAIL
            "FLOAT",            // COLUMN_NAME_THERMALGROWTHVERTICALOFFSET
            "FLOAT",            // COLUMN_NAME_THERMALGROWTHHORIZONTALOFFSET
            "FLOAT",            // COLUMN_NAME_THERMALGROWTHVERTICALANGLE
            "FLOAT"             // COLUMN_NAME_THERMALGROWTHHORIZONTALANGLE
    };

    @Override
    public String SQL_CREATE() {

        // Guards the index pairing below. With 39 names and 38 types, the loop would read past the
        // end of COLUMN_TYPES, so the mismatch is thrown as an unchecked exception first.
        if (ALL_COLUMNS.length != COLUMN_TYPES.length) {
            throw new RuntimeException("Unaligned table columns and types");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ")
                .append(MeasurementDetails.TABLE_NAME)
                .append(" (\n");
        // Emits one "name type" entry per column. The text begins "CREATE TABLE IF NOT EXISTS
        // measurement_details (\n_id INTEGER PRIMARY KEY,\ncreated_at INTEGER,\n" and ends
        // "thermalgrowthhorizontalangle FLOAT\n)".
        for (int i = 0; i < ALL_COLUMNS.length; i++) {
            sb.append(ALL_COLUMNS[i])
                    .append(" ")
                    .append(COLUMN_TYPES[i]);
            // Every column but the last is followed by a comma and newline, and the last closes
            // the parenthesis, so no trailing comma reaches the SQL. Because the parenthesis is
            // written only inside the loop, the arrays must hold at least one column.
            if (i < (ALL_COLUMNS.length - 1)) { sb.append(",\n"); }
            else { sb.append("\n)"); }
        }

        return sb.toString();
    }

    @Override
    public String SQL_DELETE() {
        // IF EXISTS makes the drop a no-op when the table is absent.
        return "DROP TABLE IF EXISTS " + MeasurementDetails.TABLE_NAME;
    }

    /**
     * Holds the table name and the column strings used by the arrays above, apart from the four
     * base columns written as literals.
     */
    static public interface MeasurementDetails extends SkfBaseColumns {
        String TABLE_NAME = "measurement_details";
        /**
         * Holds the same "_id" string as the primary key, so a projection using it reads the row
         * id, not the machineid column.
         */
        String COLUMN_NAME_MACHINEID_FOR_REPORT = "_id";
        String COLUMN_NAME_UNREAD = "unread";
        String COLUMN_NAME_DATE = "date";
        String COLUMN_NAME_NAME = "name";
        String COLUMN_NAME_DISPLAYUNIT = "displayunit";
        String COLUMN_NAME_SOFTFOOTCHECKPERFORMED = "softfootcheckperformed";
        String COLUMN_NAME_USEGAP = "usegap";
        String COLUMN_NAME_MEASUREMENT = "measurement";
        String COLUMN_NAME_RESULTASCORRECTED = "resultascorrected";
        String COLUMN_NAME_RESULTASFOUND = "resultasfound";
        String COLUMN_NAME_ACCEPTABLEANGLETOLERANCE = "acceptableangletolerance";
        String COLUMN_NAME_ACCEPTABLEOFFSETTOLERANCE = "acceptableoffsettolerance";
        String COLUMN_NAME_COUPLINGDIAMETER = "couplingdiameter";
        String COLUMN_NAME_EXCELLENTANGLETOLERANCE = "excellentangletolerance";
        String COLUMN_NAME_EXCELLENTOFFSETTOLERANCE = "excellentoffsettolerance";
        String COLUMN_NAME_LENGTHCTOM = "lengthctom";
        String COLUMN_NAME_LENGTHF1TOF2 = "lengthf1tof2";
        String COLUMN_NAME_LENGTHMTOF1 = "lengthmtof1";
        String COLUMN_NAME_LENGTHSTOC = "lengthstoc";
        String COLUMN_NAME_SIGNATUREDATE = "signaturedate";
        String COLUMN_NAME_COMPANY = "company";
        String COLUMN_NAME_LOGOFILENAME = "logofilename";
        String COLUMN_NAME_NOTES = "notes";
        String COLUMN_NAME_OPERATOR = "operator";
        String COLUMN_NAME_SERIALMOVABLEUNIT = "serialmovableunit";
        String COLUMN_NAME_SERIALSTATIONARYUNIT = "serialstationaryunit";
        String COLUMN_NAME_TOLERANCERPM = "tolerancerpm";
        String COLUMN_NAME_PHOTODATA = "photodata";
        String COLUMN_NAME_MACHINEID = "machineid";
        /**
         * The only mixed-case column name here, declared as VARCHAR(36) in COLUMN_TYPES.
         */
        String COLUMN_NAME_MACHINE_UUID = "machineUuid";
        String COLUMN_NAME_SIGNATUREDATA = "signaturedata";
        String COLUMN_NAME_THUMBNAIL = "thumbnail";
        String COLUMN_NAME_THERMALGROWTHVERTICALOFFSET = "thermalgrowthverticaloffset";
        String COLUMN_NAME_THERMALGROWTHHORIZONTALOFFSET = "thermalgrowthhorizontaloffset";
        String COLUMN_NAME_THERMALGROWTHVERTICALANGLE = "thermalgrowthverticalangle";
        String COLUMN_NAME_THERMALGROWTHHORIZONTALANGLE = "thermalgrowthhorizontalangle";
    }
}
