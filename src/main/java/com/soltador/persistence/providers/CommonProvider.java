/*
 * Static helpers shared by content providers. One normalises a Date to a UTC epoch value at second
 * precision. Another prefixes projection columns with a table alias. A third deletes a file,
 * turning any failure into a RuntimeException.
 */
package com.soltador.persistence.providers;

import android.content.ContentProvider;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public abstract class CommonProvider extends ContentProvider {

    private static final String TAG = CommonProvider.class.getSimpleName();

    public static long getUtcTimestamp(Date date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formatting in UTC and parsing back drops the milliseconds, so a Date at 12:00:00.750 UTC
        // yields the epoch millis of 12:00:00.000.
        return sdf.parse(sdf.format(date)).getTime();
    }

    @Deprecated
    protected static String[] aliasProjection(String[] projection, String alias) {
        // Works on a copy, so the caller's array is left unchanged; {"id","name"} with alias "r"
        // gives {"r.id","r.name"}.
        String[] newProjection = Arrays.copyOf(projection, projection.length);

        for (int i = 0; i < newProjection.length; i++) {
            newProjection[i] = alias + "." + newProjection[i];
        }

        return newProjection;
    }

    protected static void deleteFile(String path) throws RuntimeException {

        // A null path is a no-op.
        if (path == null) return;

        // Delete file
        File file = new File(path);

        boolean wasDeleted;
        try {
            wasDeleted = file.delete();
        } catch (SecurityException se) {
            throw new RuntimeException("Failed to delete the file " + file.getAbsolutePath(), se);
        }

        // delete() returns false for a missing file as well as a failed deletion, so both cases
        // throw.
        if (!wasDeleted) {
            throw new RuntimeException("Failed to delete the file " + file.getAbsolutePath());
        }
    }
}
