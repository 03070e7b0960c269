/*
 * Maps measurement results to and from rows of the measurement_result table, on top of a base DAO
 * that gets the table name, id column and projection from the constructor. Reading turns NULL
 * angle and offset columns into NaN, and writing turns NaN back into NULL, so missing values
 * survive a round trip. Update and delete also keep the image file named in imagedata in step with
 * the row.
 */
package com.soltador.train.persistence.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.soltador.objects.IMeasurementResult;
import com.soltador.persistence.dao.AbstractDAO_bak;
import com.soltador.persistence.helper.CommonDbHelper;
import com.soltador.train.objects.MachineTrainMeasurementResult;
import com.soltador.train.persistence.contract.MachineTrainResultContract;

/** Responsible for managing measurement results */
@SuppressWarnings("ALL")
public class MachineTrainResultDAO extends AbstractDAO_bak<IMeasurementResult>
{
    public MachineTrainResultDAO(CommonDbHelper databaseHelper)
    {
        super(databaseHelper);

        // The table name matches the one update queries directly; the projection comes from the
        // contract's column list.
        mTableName = "measurement_result";
        mIdColumn = "_id";
        mProjection = MachineTrainResultContract.ALL_COLUMNS;
    }

    @Override
    public void update(IMeasurementResult object)
    {
        // Before updating check if the old filename is the same as the new one
        // Otherwise, delete the old file
        String oldFile = null;

        // Get old filename, if it exists
        Cursor cursor = getReadableDb().query (
                "measurement_result",
                new String[] {"imagedata"},
                "_id=?",
                new String[] {"" + object.getId()},
                null, null,
                null
        );

        // Reads the stored imagedata for this id. The old file is deleted only when a non-null old
        // name differs from the new one, so keeping the same image or going from no file to a file
        // deletes nothing.
        cursor.moveToFirst();
        oldFile = cursor.getString(cursor.getColumnIndexOrThrow("imagedata"));
        if(oldFile != null && !oldFile.equals(object.getImageData()))
        {
            deleteFile(oldFile);
        }
        cursor.close();
        super.update(object,object.getId());
    }

    @Override
    public void delete(IMeasurementResult object)
    {
        // A null object is ignored; the image file is removed first, then the row through the
        // id-based delete.
        if(object == null)
            return;
        deleteFile(object.getImageData());
        delete(object.getId());
    }

    @Override
    protected IMeasurementResult objectFromResultSet(Cursor cursor) throws IllegalArgumentException
    {
        // Builds a MachineTrainMeasurementResult from the current row; each column lookup throws
        // IllegalArgumentException if that column is missing from the cursor.
        MachineTrainMeasurementResult result = new MachineTrainMeasurementResult();
        result.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

        // A NULL column reads as NaN. Values go through getDouble, so they come back
        // at full double precision.
        if(cursor.isNull(cursor.getColumnIndexOrThrow("horizontalangle")) == false)
            result.setHorizontalAngle(cursor.getDouble(cursor.getColumnIndexOrThrow("horizontalangle")));
        else
            result.setHorizontalAngle(Double.NaN);

        if(cursor.isNull(cursor.getColumnIndexOrThrow("horizontaloffset")) == false)
            result.setHorizontalOffset(cursor.getDouble(cursor.getColumnIndexOrThrow("horizontaloffset")));
        else
            result.setHorizontalOffset(Double.NaN);

        if(cursor.isNull(cursor.getColumnIndexOrThrow("verticalangle")) == false)
            result.setVerticalAngle(cursor.getDouble(cursor.getColumnIndexOrThrow("verticalangle")));
        else
            result.setVerticalAngle(Double.NaN);

        if(cursor.isNull(cursor.getColumnIndexOrThrow("verticaloffset")) == false)
            result.setVerticalOffset(cursor.getDouble(cursor.getColumnIndexOrThrow("verticaloffset")));
        else
            result.setVerticalOffset(Double.NaN);

        result.setImageData(cursor.getString(cursor.getColumnIndexOrThrow("imagedata")));


        return result;
    }
    @Override
    protected ContentValues populateContent(IMeasurementResult object)
    {
        ContentValues values = new ContentValues();
        // The cast means only MachineTrainMeasurementResult objects can be written; any other
        // IMeasurementResult throws ClassCastException here.
        MachineTrainMeasurementResult result = (MachineTrainMeasurementResult) object;

        // NaN is stored as SQL NULL, the inverse of objectFromResultSet: a missing horizontal
        // angle is written as NULL and read back as NaN.
        if(!Double.isNaN(result.getHorizontalAngle()))
            values.put("horizontalangle",result.getHorizontalAngle());
        else
            values.putNull("horizontalangle");

        if(!Double.isNaN(result.getHorizontalOffset()))
            values.put("horizontaloffset",result.getHorizontalOffset());
        else
            values.putNull("horizontaloffset");

        if(!Double.isNaN(result.getVerticalAngle()))
            values.put("verticalangle",result.getVerticalAngle());
        else
            values.putNull("verticalangle");

        if(!Double.isNaN(result.getVerticalOffset()))
            values.put("verticaloffset",result.getVerticalOffset());
        else
            values.putNull("verticaloffset");

        values.put("imagedata",result.getImageData());

        return values;
    }

    @Override
    public IMeasurementResult fromCursor(Cursor cursor)
    {
        // TODO Implement
        return null;
    }
}
