/*
 * Declares the schema of the saved-machines table as three parts that must agree: column name
 * constants, a list of column names and a matching list of SQL types. The name list starts with
 * the four shared columns of SkfBaseColumns and then holds every name constant of the interface
 * once. The two arrays are read as pairs by position, so a column is added by appending its name
 * to ALL_COLUMNS and its type at the same place in COLUMN_TYPES.
 */
package com.soltador.persistence.contract;

/**
 * Columns of the machine library table ("machines"): one row per saved machine, keyed for the
 * other tables by its machineUuid. The column names are the keys that Machine.getValues() writes
 * and its cursor constructor reads. ALL_COLUMNS[i] is created with COLUMN_TYPES[i].
 */
abstract public class CommonMachineLibraryContract extends CommonContract {

    /**
     * Extends SkfBaseColumns, so _ID comes from BaseColumns and is not declared here; the three
     * timestamp columns are not declared here either and appear only as literals in ALL_COLUMNS.
     */
    public interface BaseMachineLibraryColumns extends SkfBaseColumns {
        /**
         * Changing this value names a new table; a table already on disk keeps its old name unless
         * a DbMigration step renames it.
         */
        String TABLE_NAME = "machines";
        /**
         * The float dimensions below are kept as FLOAT, which SQLite stores with REAL affinity, so
         * values read back as doubles.
         */
        String COLUMN_NAME_COUPLING_DIAMETER = "couplingDiameter";
        String COLUMN_NAME_COUPLING_ID = "couplingID";
        String COLUMN_NAME_HEIGHT_SHAFT_M = "heightShaftM";
        String COLUMN_NAME_HEIGHT_SHAFT_S = "heightShaftS";
        String COLUMN_NAME_LENGTH_C_TO_MF1 = "lengthCToMF1";
        String COLUMN_NAME_LENGTH_C_TO_MU = "lengthCToMU";
        String COLUMN_NAME_LENGTH_MF1_TO_MF2 = "lengthMF1ToMF2";
        String COLUMN_NAME_LENGTH_SF1_TO_SF2 = "lengthSF1ToSF2";
        String COLUMN_NAME_LENGTH_SF2_TO_C = "lengthSF2ToC";
        String COLUMN_NAME_LENGTH_SU_TO_C = "lengthSUToC";
        String COLUMN_NAME_LOCATION_LATITUDE = "locationLatitude";
        String COLUMN_NAME_LOCATION_LONGITUDE = "locationLongitude";
        String COLUMN_NAME_LOCATION_NAME = "locationName";
        /**
         * Unlike machineUuid this column has no UNIQUE constraint in COLUMN_TYPES, so two rows may
         * share the same machineid.
         */
        String COLUMN_NAME_MACHINE_ID = "machineid";
        /**
         * The key that machine_couplings, machine_components and machine_train_details refer to
         * with their foreign keys, so it is UNIQUE.
         */
        String COLUMN_NAME_MACHINE_UUID = "machineUuid";
        String COLUMN_NAME_MOVABLE_ID = "movableID";
        String COLUMN_NAME_MOVABLE_MATERIAL = "movableMaterial";
        String COLUMN_NAME_NOTES = "notes";
        String COLUMN_NAME_PHOTODATA = "photodata";
        String COLUMN_NAME_STATIONARY_ID = "stationaryID";
        String COLUMN_NAME_STATIONARY_MATERIAL = "stationaryMaterial";
        /**
         * Stored as plain VARCHAR with no length limit or uniqueness.
         */
        String COLUMN_NAME_TAG_UUID = "tagUUID";
        String COLUMN_NAME_TARGET_H_ANGLE = "targetHorizontalAngle";
        String COLUMN_NAME_TARGET_H_OFFSET = "targetHorizontalOffset";
        String COLUMN_NAME_TARGET_V_ANGLE = "targetVerticalAngle";
        String COLUMN_NAME_TARGET_V_OFFSET = "targetVerticalOffset";
        /**
         * Thumbnail bytes are stored as BLOB, while photodata is kept as VARCHAR text.
         */
        String COLUMN_NAME_THUMBNAIL = "thumbnail";
        String COLUMN_NAME_TOLERANCE_INDEX = "toleranceIndex";
        String COLUMN_NAME_TOLERANCE_ANGLE = "toleranceAngle";
        String COLUMN_NAME_TOLERANCE_OFFSET = "toleranceOffset";
        /**
         * SQLite has no boolean type, so this flag and usesGap are declared INTEGER.
         */
        String COLUMN_NAME_USES_CHOCKS = "usesChocks";
        String COLUMN_NAME_USES_GAP = "usesGap";
        /**
         * Eight temperature columns follow, a high and a low for each of ndes, des, dem and ndem,
         * all FLOAT; they are written in snake_case, unlike the camelCase columns above.
         */
        String COLUMN_NAME_NDES_HIGH_TEMPERATURE = "ndes_high_temperature";
        String COLUMN_NAME_DES_HIGH_TEMPERATURE = "des_high_temperature";
        String COLUMN_NAME_DEM_HIGH_TEMPERATURE = "dem_high_temperature";
        String COLUMN_NAME_NDEM_HIGH_TEMPERATURE = "ndem_high_temperature";
        String COLUMN_NAME_NDES_LOW_TEMPERATURE = "ndes_low_temperature";
        String COLUMN_NAME_DES_LOW_TEMPERATURE = "des_low_temperature";
        String COLUMN_NAME_DEM_LOW_TEMPERATURE = "dem_low_temperature";
        String COLUMN_NAME_NDEM_LOW_TEMPERATURE = "ndem_low_temperature";
        /**
         * This is the last entry of both arrays, so a new column goes after it in each array.
         */
        String COLUMN_NAME_LENGTH_S_TO_M = "lengthStoM";
    }

    /**
     * 45 names: "_id", created_at, updated_at and deleted_at, then the 41 interface columns. A
     * name placed at a different index than its type in COLUMN_TYPES would give that column the
     * wrong type.
     */
    public static final String[] ALL_COLUMNS = {
            "_id",
            "created_at",
            "updated_at",
            "deleted_at",
            BaseMachineLibraryColumns.COLUMN_NAME_COUPLING_DIAMETER,
            BaseMachineLibraryColumns.COLUMN_NAME_COUPLING_ID,
            BaseMachineLibraryColumns.COLUMN_NAME_HEIGHT_SHAFT_M,
            BaseMachineLibraryColumns.COLUMN_NAME_HEIGHT_SHAFT_S,
            BaseMachineLibraryColumns.COLUMN_NAME_LENGTH_C_TO_MF1,
            BaseMachineLibraryColumns.COLUMN_NAME_LENGTH_C_TO_MU,
            BaseMachineLibraryColumns.COLUMN_NAME_LENGTH_MF1_TO_MF2,
            BaseMachineLibraryColumns.COLUMN_NAME_LENGTH_SF1_TO_SF2,
            BaseMachineLibraryColumns.COLUMN_NAME_LENGTH_SF2_TO_C,
            BaseMachineLibraryColumns.COLUMN_NAME_LENGTH_SU_TO_C,
            BaseMachineLibraryColumns.COLUMN_NAME_LOCATION_LATITUDE,
            BaseMachineLibraryColumns.COLUMN_NAME_LOCATION_LONGITUDE,
            BaseMachineLibraryColumns.COLUMN_NAME_LOCATION_NAME,
            BaseMachineLibraryColumns.COLUMN_NAME_MACHINE_ID,
            BaseMachineLibraryColumns.COLUMN_NAME_MACHINE_UUID,
            BaseMachineLibraryColumns.COLUMN_NAME_MOVABLE_ID,
            BaseMachineLibraryColumns.COLUMN_NAME_MOVABLE_MATERIAL,
            BaseMachineLibraryColumns.COLUMN_NAME_NOTES,
            BaseMachineLibraryColumns.COLUMN_NAME_PHOTODATA,
            BaseMachineLibraryColumns.COLUMN_NAME_STATIONARY_ID,
            BaseMachineLibraryColumns.COLUMN_NAME_STATIONARY_MATERIAL,
            BaseMachineLibraryColumns.COLUMN_NAME_TAG_UUID,
            BaseMachineLibraryColumns.COLUMN_NAME_TARGET_H_ANGLE,
            BaseMachineLibraryColumns.COLUMN_NAME_TARGET_H_OFFSET,
            BaseMachineLibraryColumns.COLUMN_NAME_TARGET_V_ANGLE,
            BaseMachineLibraryColumns.COLUMN_NAME_TARGET_V_OFFSET,
            BaseMachineLibraryColumns.COLUMN_NAME_THUMBNAIL,
            BaseMachineLibraryColumns.COLUMN_NAME_TOLERANCE_INDEX,
            BaseMachineLibraryColumns.COLUMN_NAME_TOLERANCE_ANGLE,
            BaseMachineLibraryColumns.COLUMN_NAME_TOLERANCE_OFFSET,
            BaseMachineLibraryColumns.COLUMN_NAME_USES_CHOCKS,
            BaseMachineLibraryColumns.COLUMN_NAME_USES_GAP,
            BaseMachineLibraryColumns.COLUMN_NAME_NDES_HIGH_TEMPERATURE,
            BaseMachineLibraryColumns.COLUMN_NAME_DES_HIGH_TEMPERATURE,
            BaseMachineLibraryColumns.COLUMN_NAME_DEM_HIGH_TEMPERATURE,
            BaseMachineLibraryColumns.COLUMN_NAME_NDEM_HIGH_TEMPERATURE,
            BaseMachineLibraryColumns.COLUMN_NAME_NDES_LOW_TEMPERATURE,
            BaseMachineLibraryColumns.COLUMN_NAME_DES_LOW_TEMPERATURE,
            BaseMachineLibraryColumns.COLUMN_NAME_DEM_LOW_TEMPERATURE,
            BaseMachineLibraryColumns.COLUMN_NAME_NDEM_LOW_TEMPERATURE,
            BaseMachineLibraryColumns.COLUMN_NAME_LENGTH_S_TO_M
    };

    /**
     * Holds exactly one type per entry of ALL_COLUMNS, 45 in all. "INTEGER PRIMARY KEY" makes _id
     * an alias of the SQLite rowid. VARCHAR(36) fits the 36-character text form of a UUID, but
     * SQLite does not enforce the length. UNIQUE makes an insert with a uuid that is already
     * stored fail, while several NULL values are still allowed.
     */
    public static final String[] COLUMN_TYPES = {
            "INTEGER PRIMARY KEY",      // _ID
            "INTEGER",                  // created_at
            "INTEGER",                  // updated_at
            "INTEGER",                  // deleted_at
            "FLOAT",                    // couplingDiameter
            "VARCHAR",                  // couplingID
            "FLOAT",                    // heightShaftM
            "FLOAT",                    // heightShaftS
            "FLOAT",                    // lengthCToMF1
            "FLOAT",                    // lengthCToMU
            "FLOAT",                    // lengthMF1ToMF2
            "FLOAT",                    // lengthSF1ToSF2
            "FLOAT",                    // lengthSF2ToC
            "FLOAT",                    // lengthSUToC
            "FLOAT",                    // locationLatitude
            "FLOAT",                    // locationLongitude
            "VARCHAR",                  // locationName
            "VARCHAR",                  // machineid
            "VARCHAR(36) UNIQUE",       // machineUuid
            "VARCHAR",                  // movableID
            "VARCHAR",                  // movableMaterial
            "VARCHAR",                  // notes
            "VARCHAR",                  // photodata
            "VARCHAR",                  // stationaryID
            "VARCHAR",                  // stationaryMaterial
            "VARCHAR",                  // tagUUID
            "FLOAT",                    // targetHorizontalAngle
            "FLOAT",                    // targetHorizontalOffset
            "FLOAT",                    // targetVerticalAngle
            "FLOAT",                    // targetVerticalOffset
            "BLOB",                     // thumbnail
            "INTEGER",                  // toleranceIndex
            "FLOAT",                    // toleranceAngle
            "FLOAT",                    // toleranceOffset
            "INTEGER",                  // usesChocks
            "INTEGER",                  // usesGap
            "FLOAT",                    // ndes_high_temperature
            "FLOAT",                    // des_high_temperature
            "FLOAT",                    // dem_high_temperature
            "FLOAT",                    // ndem_high_temperature
            "FLOAT",                    // ndes_low_temperature
            "FLOAT",                    // des_low_temperature
            "FLOAT",                    // dem_low_temperature
            "FLOAT",                    // ndem_low_temperature
            "FLOAT"                     // lengthStoM
    };
}
