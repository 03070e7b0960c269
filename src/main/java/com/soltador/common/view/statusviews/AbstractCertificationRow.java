/*
 * Creates the certification row fragment by loading a concrete subclass by name at runtime, and
 * falls back to DefaultCertificationRow when that fails. Callers then pass the two measuring units
 * to setCertificationDates, and each subclass decides how to handle them.
 */
package com.soltador.common.view.statusviews;

import android.os.Bundle;
import android.view.View;

import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.utilities.Log;

public abstract class AbstractCertificationRow extends FontHandlingFragment {

    /**
     * Joined with IMPLEMENTATION_TAG to form the fully qualified class name for Class.forName, so
     * it must end with a dot.
     */
    public static final String PACKAGE = "com.soltador.common.view.statusviews.";
    public static final String IMPLEMENTATION_TAG = "Tksa71CertificationRow";

    public static AbstractCertificationRow newInstance() {
        Bundle args = new Bundle();
        AbstractCertificationRow implementation = null;

        try {
            // Needs a public no-argument constructor. A found class that is not an
            // AbstractCertificationRow throws ClassCastException, which none of the catch blocks
            // handle.
            implementation = (AbstractCertificationRow) Class.forName(PACKAGE + IMPLEMENTATION_TAG).newInstance();
        } catch (ClassNotFoundException | IllegalAccessException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        }

        // Reached when one of the caught exceptions left implementation null.
        if (implementation == null) {
            implementation = new DefaultCertificationRow();
        }

        implementation.setArguments(args);

        Log.d(AbstractCertificationRow.class.getSimpleName(), "Creating instance of " + implementation.getClass().getSimpleName());

        return implementation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    public abstract void setCertificationDates(MeasuringUnit unitS, MeasuringUnit unitM);

}
