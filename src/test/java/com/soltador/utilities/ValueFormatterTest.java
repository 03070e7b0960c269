package com.soltador.utilities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValueFormatterTest {

    // The formatter is a singleton: one left by another test holds an earlier run's preferences
    @Before
    @After
    public void tearDown() {
        ValueFormatter.teardown();
    }

    @Test
    public void distanceFollowsTheUnitPreference() {
        Context context = RuntimeEnvironment.getApplication();
        ValueFormatter.setUnit(context, ValueFormatter.DisplayUnit.METRIC);
        ValueFormatter formatter = ValueFormatter.getInstance(context);
        // 0.25 m is 250 mm
        assertEquals("250 mm", formatter.fromDistanceValue(0.25, true));

        // The preference listener switches the same instance: 0.25 m * 39.370 = 9.84 inches
        ValueFormatter.setUnit(context, ValueFormatter.DisplayUnit.IMPERIAL_MILS);
        assertEquals("9.84 \u2033", formatter.fromDistanceValue(0.25, true));
        assertEquals("-", formatter.fromDistanceValue(Double.NaN, true));
    }
}
