package com.soltador.objects;

import android.content.ContentValues;
import android.os.Parcelable;

/**
 * One stored alignment result of a report (as found or as corrected). It is saved as a table row
 * through getValues() and passed between components as a Parcelable.
 */
public interface IMeasurementResult extends Parcelable {

    long getId();

    /**
     * @return the file name of the result image, or null
     */
    String getImageData();

    ContentValues getValues();
}
