/*
 * Fallback certification row. It inflates the certification_row layout and leaves
 * setCertificationDates empty, so the given units change nothing on screen.
 */
package com.soltador.common.view.statusviews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltador.common.R;
import com.soltador.common.measuringunit.MeasuringUnit;

public class DefaultCertificationRow extends AbstractCertificationRow {


    public static final String TAG = DefaultCertificationRow.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.certification_row, container, false);
    }

    /**
     * Ignores both units, so the row keeps whatever its layout defines.
     */
    @Override
    public void setCertificationDates(MeasuringUnit unitS, MeasuringUnit unitM) {

    }
}
