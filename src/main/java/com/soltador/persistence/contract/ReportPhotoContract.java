/*
 * Describes the photos table, where each row carries a required reportId, a thumbnail, photo data
 * and an index, and builds its CREATE and DROP statements. ALL_COLUMNS and COLUMN_TYPES are
 * parallel arrays joined by index in SQL_CREATE after a length check that throws if they differ.
 */
package com.soltador.persistence.contract;

public final class ReportPhotoContract extends CommonContract {

    public static final String[] ALL_COLUMNS = {
            "_id",
            "created_at",
            "updated_at",
            "deleted_at",
            PhotoColumns.COLUMN_NAME_REPORT_ID,
            PhotoColumns.COLUMN_NAME_THUMBNAIL,
            PhotoColumns.COLUMN_NAME_PHOTODATA,
            PhotoColumns.COLUMN_NAME_PHOTO_INDEX
    };
    /**
     * reportId is the only NOT NULL column, so a row cannot be stored without it. photoData is
     * declared VARCHAR while thumbnail is BLOB, so the two image-related columns have different
     * types.
     */
    public static final String[] COLUMN_TYPES = {
            "INTEGER PRIMARY KEY",              // _ID
            "INTEGER",                          // COLUMN_NAME_CREATED_AT
            "INTEGER",                          // COLUMN_NAME_UPDATED_AT
            "INTEGER",                          // COLUMN_NAME_DELETED_AT
            "INTEGER NOT NULL",                 // COLUMN_NAME_REPORT_ID
            "BLOB",                             // COLUMN_NAME_THUMBNAIL
            "VARCHAR",                          // COLUMN_NAME_PHOTODATA
            "INTEGER"                           // COLUMN_NAME_PHOTO_INDEX
    };

    public ReportPhotoContract() {}

    @Override
    public String SQL_CREATE() {
        if (ALL_COLUMNS.length != COLUMN_TYPES.length) {
            throw new RuntimeException("Unaligned table columns and types");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ")
                .append(PhotoColumns.TABLE_NAME)
                .append(" (\n");
        for (int i = 0; i < ALL_COLUMNS.length; i++) {
            sb.append(ALL_COLUMNS[i])
                    .append(" ")
                    .append(COLUMN_TYPES[i]);
            // Puts a comma between columns and closes the parenthesis after the eighth, so the
            // statement ends "photoIndex INTEGER\n)".
            if (i < (ALL_COLUMNS.length - 1)) { sb.append(",\n"); }
            else { sb.append("\n)"); }
        }

        return sb.toString();
    }

    @Override
    public String SQL_DELETE() {
        return "DROP TABLE IF EXISTS " + PhotoColumns.TABLE_NAME;
    }

    static public interface PhotoColumns extends SkfBaseColumns {
        String TABLE_NAME = "photos";
        String COLUMN_NAME_REPORT_ID = "reportId";
        String COLUMN_NAME_THUMBNAIL = "thumbnail";
        String COLUMN_NAME_PHOTODATA = "photoData";
        String COLUMN_NAME_PHOTO_INDEX = "photoIndex";
    }
}
