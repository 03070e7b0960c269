/*
 * Opens the app's shared SQLite database file under one fixed name and turns on foreign key
 * enforcement for every connection, while its create, upgrade and downgrade hooks do nothing, so
 * subclasses supply the schema work. Two static helpers support debugging. One turns a
 * ContentValues into a readable multi-line string. The other copies the raw database file to the
 * root of external storage, finding the file through getDbPath.
 */
package com.soltador.persistence.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.Map;

public abstract class CommonDbHelper extends SQLiteOpenHelper {

    private static final String TAG = CommonDbHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "ShaftAlignment.db";

    /**
     * Kept only for the no-version constructor, which passes it to SQLiteOpenHelper.
     */
    @Deprecated
    public static final int DATABASE_VERSION = 11;

    public CommonDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The parameter shadows the constant, so the caller's version is the one passed to
     * SQLiteOpenHelper.
     */
    public CommonDbHelper(Context context, int DATABASE_VERSION) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign keys off on each new connection. onConfigure runs before onCreate,
        // onUpgrade and onOpen, so the constraints also hold during schema setup.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Debug method to dump the content of a {@link android.content.ContentValues} to a local String
     *
     * @param cv the ContentValues to dump
     * @return the content of the ContentValues to dump
     */
    public static String dumpContentValuesToString(ContentValues cv) {
        Iterator<Map.Entry<String, Object>> iter = cv.valueSet().iterator();

        StringBuilder sb = new StringBuilder().append("{\n");

        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            // A null value is appended as the text "null", so a set holding name=x and age=null
            // dumps as "{\n\tname = x\n\tage = null\n}".
            sb.append("\t").append(key).append(" = ").append(value == null ? null : value.toString()).append("\n");
        }

        return sb.append("}").toString();
    }

    /**
     * Save the database to a file on the external storage
     *
     * @param activity the Context
     */
    public static void copyToExternalStorage(Context activity) throws IOException {
        File sd = Environment.getExternalStorageDirectory();
        // If external storage cannot be written, or the database file does not exist, the method
        // returns without copying and without throwing.
        if (sd.canWrite()) {
            String currentDBPath = getDbPath(activity) + DATABASE_NAME;
            String backupDBPath = "backupname.db";
            File currentDB = new File(currentDBPath);
            File backupDB = new File(sd, backupDBPath);
            if (currentDB.exists()) {
                FileInputStream fis = new FileInputStream(currentDB);
                try {
                    FileChannel src = fis.getChannel();
                    FileOutputStream fos = new FileOutputStream(backupDB);
                    try {
                        FileChannel dst = fos.getChannel();
                        // Copies src.size() bytes starting at position 0. FileOutputStream
                        // truncates an existing backup first, so an older copy is replaced, and
                        // the nested finally blocks close both streams even if the transfer
                        // throws.
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                    } finally {
                        fos.close();
                    }
                } finally {
                    fis.close();
                }
            }
        }
    }

    private static String getDbPath(Context ctx) {
        // Before API 17 the path is built from the parent of the files directory, for example
        // "/data/data/pkg" + "/databases/".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return ctx.getFilesDir().getParent() + "/databases/";
        } else {
            // The databases directory sits next to the files directory
            return ctx.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator;
        }
    }
}
