/*
 * Formats measurement values held in SI base units (metres, plain ratios, kelvin, degrees) as
 * display strings, and converts entered display numbers back to those base units, following a unit
 * choice stored in the default SharedPreferences. One process-wide instance reads the unit and the
 * preferred imperial unit at construction, then re-reads both whenever the unit key changes.
 * setUnit writes the preferences, and the listener callback then updates the cached fields. Every
 * formatter resolves SYSTEM_DEFAULT through the locale first. All of them then reuse one
 * DecimalFormat and one StringBuilder under the instance lock.
 */
package com.soltador.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Locale;

public class ValueFormatter implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final       int ANGLE_FRACTION_DIGITS_SI = 2;
    private static final       int ANGLE_FRACTION_DIGITS_IMPERIAL = 1;
    /**
     * Not final because setOffsetFractionDigits can change these two at runtime; the imperial
     * value also selects the snapping step in the private fromOffsetValue.
     */
    private static             int OFFSET_FRACTION_DIGITS_SI = 2;
    private static             int OFFSET_FRACTION_DIGITS_IMPERIAL = 1;
    private static final       int TEMPERATURE_FRACTION_DIGITS_SI = 0;
    private static final       int TEMPERATURE_FRACTION_DIGITS_IMPERIAL = 0;
    private static final       int ROLL_VALUE_DIGITS = 1;
    private static final       int MAX_STRING_COUNT = 10;
    private static final       int DISTANCE_FRACTION_DIGITS_SI = 0;
    private static final       int DISTANCE_FRACTION_DIGITS_IMPERIAL = 2;
    /**
     * The stored value is a DisplayUnit ordinal that resolveSystemDefaultUnit uses when
     * SYSTEM_DEFAULT resolves to imperial.
     */
    public static final         String KEY_UNIT_IMPERIAL_PREFERRED = "com.soltador.alignmentproductslibrary.conversions.ValueFormatter.unit_imperial_preferred";
    /**
     * Holds the ordinal of the chosen DisplayUnit; a change to this key is the only one that
     * refreshes the cached fields.
     */
    public static final        String KEY_UNIT = "com.soltador.alignmentproductslibrary.conversions.ValueFormatter.unit";
    /**
     * Cached copies of the two preference values, refreshed by onSharedPreferenceChanged.
     */
    private DisplayUnit   mUnit;
    private DisplayUnit   mUnitImperialPreferred;
    

    /**
     * Shared scratch formatter and buffer; each formatting call resets the digit settings and
     * clears the builder first, and the synchronized methods keep calls from interleaving.
     */
    private        DecimalFormat   mDf = new DecimalFormat();
    private        StringBuilder    mBuilder = new StringBuilder(MAX_STRING_COUNT);
    /**
     * Mils per metre, so multiplying by it and dividing by UNIT_MILS_PER_INCH yields inches.
     */
    private static final double    UNIT_MULTIPLIER_IMPERIAL = 39370.0787;
    private static final double    UNIT_MULTIPLIER_SI = 1000.0;
    private static final double    UNIT_MILS_PER_INCH = 1000.0;
    private static final String DEGREES = "°";
    private static final String    NAN = "-";
    private static final String    UNIT_THOU = "thou";
    private static final String    UNIT_PER_INCH = "/\u2033";
    private static final String    UNIT_PER_100 = "/100";
    private static final String UNIT_MM = "mm";
    private static final String UNIT_INCH = "\u2033";
    private static final String UNIT_MILS = "mils";
    private static final String UNIT_CELCIUS = "°C";
    private static final String UNIT_FAHRENHEIT = "°F";

    private static final String TAG                   = ValueFormatter.class.getSimpleName();

    @SuppressLint("StaticFieldLeak")
    private static volatile ValueFormatter sInstance;

    private static final Object lock                  = new Object();

    private ValueFormatter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        mUnit = getUnit(prefs);
        mUnitImperialPreferred = getUnitImperialPreferred(prefs);
        // Unregistering first keeps the listener from being added twice; the singleton's own
        // reference keeps it reachable, which matters because SharedPreferences holds listeners
        // weakly.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Double-checked locking on the volatile field, so only one instance is built even under
     * concurrent first calls; the application context is stored to avoid holding an Activity.
     */
    public static ValueFormatter getInstance(Context context) {
        if (sInstance == null) {
            synchronized (lock) {
                if (sInstance == null) {
                    sInstance = new ValueFormatter(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * After this, the next getInstance builds a fresh instance that reads the preferences again.
     */
    public static void teardown() {
        sInstance = null;
    }

    /**
     * Roll is formatted with exactly one fraction digit and no conversion, e.g. 2.345 gives about
     * "2.3°".
     */
    public synchronized String fromRollValue(double value, boolean includeUnit) {
        if (Double.isNaN(value)) {
            return NAN;
        } else {
            mBuilder.setLength(0);
            mDf.setMaximumFractionDigits(ROLL_VALUE_DIGITS);
            mDf.setMinimumFractionDigits(ROLL_VALUE_DIGITS);
            mBuilder.append(mDf.format(value));
            if (includeUnit) {
                mBuilder.append(DEGREES);
            }
            return mBuilder.toString();
        }
    }

    public synchronized String fromDistanceValue(double value, boolean includeUnit) {
        return fromDistanceValue(value, includeUnit, mUnit);
    }

    /**
     * The value is in metres: metric shows whole millimetres (0.5 gives "500 mm"); imperial shows
     * inches with two digits (0.5 gives 19.685 before rounding).
     */
    public synchronized String fromDistanceValue(double value, boolean includeUnit, DisplayUnit unit) {
        if (Double.isNaN(value)) {
            return NAN;
        }
        else {
            mBuilder.setLength(0);
            // An explicit unit argument wins; SYSTEM_DEFAULT is mapped through the locale here.
            DisplayUnit u = resolveSystemDefaultUnit(unit);

            mDf.setGroupingUsed(false);
            if (DisplayUnit.METRIC == u) {
                mDf.setMaximumFractionDigits(DISTANCE_FRACTION_DIGITS_SI);
                mDf.setMinimumFractionDigits(DISTANCE_FRACTION_DIGITS_SI);
                mBuilder.append(mDf.format(value * UNIT_MULTIPLIER_SI));
            } else {
                mDf.setMaximumFractionDigits(DISTANCE_FRACTION_DIGITS_IMPERIAL);
                mDf.setMinimumFractionDigits(DISTANCE_FRACTION_DIGITS_IMPERIAL);
                mBuilder.append(mDf.format((value * UNIT_MULTIPLIER_IMPERIAL) / UNIT_MILS_PER_INCH));
            }
            if (includeUnit) {
                mBuilder.append(' ');
                if (DisplayUnit.METRIC == u) {
                    mBuilder.append(UNIT_MM);
                } else {
                    mBuilder.append(UNIT_INCH);
                }
            }
            return mBuilder.toString();
        }
    }

    public synchronized String fromOffsetValue(double value) {
        return fromOffsetValue(value, false, mUnit);
    }

    /**
     * Converts a metre offset to the display number and, as a side effect, sets mDf's fraction
     * digits that the public overload then formats with.
     */
    private synchronized double fromOffsetValue(double value, DisplayUnit unit) {
        DisplayUnit u = resolveSystemDefaultUnit(unit);        
        mDf.setGroupingUsed(false);
        if (DisplayUnit.METRIC == u) {
            mDf.setMaximumFractionDigits(OFFSET_FRACTION_DIGITS_SI);
            mDf.setMinimumFractionDigits(OFFSET_FRACTION_DIGITS_SI);
        } else {
            mDf.setMaximumFractionDigits(OFFSET_FRACTION_DIGITS_IMPERIAL);
            mDf.setMinimumFractionDigits(OFFSET_FRACTION_DIGITS_IMPERIAL);
        }
        // Metric gives millimetres (0.0001 gives 0.1, shown "0.10"); imperial gives mils or thou
        // (0.0001 gives 3.937).
        double offset = value * getOffsetMultiplicationFactor(u);
        // Imperial offsets are snapped to a step that depends on the number of fraction digits
        if (DisplayUnit.METRIC != u) {
            // The step follows the imperial digit count: 0 snaps to multiples of 5, 1 to halves, 2
            // to twentieths; any other count leaves the value unsnapped.
            switch (OFFSET_FRACTION_DIGITS_IMPERIAL) {
                case 0:
                    offset = 5 * (Math.round(offset / 5));
                    break;
                // Example: 3.937 becomes round(7.874) = 8, divided by 2 gives 4.0.
                case 1:
                    offset = ((double) Math.round(offset * 2)) / 2;
                    break;
                case 2:
                    offset = ((double) Math.round(offset * 20)) / 20;
                    break;
            }
        }
        return offset;
    }

    public synchronized String fromOffsetValue(double value, boolean includeUnit, DisplayUnit unit) {
        if (Double.isNaN(value)) {
            return NAN;
        } else {
            mBuilder.setLength(0);
            DisplayUnit u = resolveSystemDefaultUnit(unit);            
            // The argument is evaluated before format runs, so the digit settings made inside the
            // private fromOffsetValue are in effect for this format call.
            mBuilder.append(mDf.format(fromOffsetValue(value, u)));
            if (includeUnit) {
                mBuilder.append(' ');
                switch (u) {
                    case IMPERIAL_MILS:
                        mBuilder.append(UNIT_MILS);
                        break;
                    case IMPERIAL_THOU:
                        mBuilder.append(UNIT_THOU);
                        break;
                    case SYSTEM_DEFAULT:
                    case METRIC:
                    default:
                        mBuilder.append(UNIT_MM);
                        break;
                }
            }
            return mBuilder.toString();
        }
    }

    public synchronized String fromOffsetValue(double value, boolean includeUnit) {
        return fromOffsetValue(value, includeUnit, mUnit);
    }

    /**
     * The value is a slope ratio: metric shows millimetres per 100 (0.0005 gives "0.05 mm/100"),
     * imperial shows mils or thou per inch (0.0005 gives "0.5").
     */
    public synchronized String fromAngleValue(double value, boolean includeUnit, DisplayUnit unit) {
        if (Double.isNaN(value)) {
            return NAN;
        } else {
            mBuilder.setLength(0);            
            DisplayUnit u = resolveSystemDefaultUnit(unit);            
            mDf.setGroupingUsed(false);
            if (DisplayUnit.METRIC == u) {
                mDf.setMaximumFractionDigits(ANGLE_FRACTION_DIGITS_SI);
                mDf.setMinimumFractionDigits(ANGLE_FRACTION_DIGITS_SI);
            } else {
                mDf.setMaximumFractionDigits(ANGLE_FRACTION_DIGITS_IMPERIAL);
                mDf.setMinimumFractionDigits(ANGLE_FRACTION_DIGITS_IMPERIAL);
            }
            double offset = value * getAngleMultiplicationFactor(u);
            mBuilder.append(mDf.format(offset));
            if (includeUnit) {
                mBuilder.append(' ');
                switch (u) {
                    case IMPERIAL_MILS:
                        mBuilder.append(UNIT_MILS);
                        mBuilder.append(UNIT_PER_INCH);
                        break;
                    case IMPERIAL_THOU:
                        mBuilder.append(UNIT_THOU);
                        mBuilder.append(UNIT_PER_INCH);
                        break;
                    case SYSTEM_DEFAULT:
                    case METRIC:
                    default:
                        mBuilder.append(UNIT_MM);
                        mBuilder.append(UNIT_PER_100);
                        break;
                }
            }
            return mBuilder.toString();
        }
    }

    public synchronized String fromAngleValue(double value, boolean includeUnit) {
        return fromAngleValue(value, includeUnit, mUnit);
    }

    /**
     * Formats the gap that a slope produces over a span of distance metres, followed, when asked,
     * by the unit and that span.
     */
    public synchronized String fromGapValue(double value, double distance, boolean includeUnit, DisplayUnit unit) {
        if (Double.isNaN(value)) {
            return NAN;
        } else {
            mBuilder.setLength(0);
            DisplayUnit u = resolveSystemDefaultUnit(unit);            
            mDf.setGroupingUsed(false);
            if (DisplayUnit.METRIC == u) {
                mDf.setMaximumFractionDigits(ANGLE_FRACTION_DIGITS_SI);
                mDf.setMinimumFractionDigits(ANGLE_FRACTION_DIGITS_SI);
            } else {
                mDf.setMaximumFractionDigits(ANGLE_FRACTION_DIGITS_IMPERIAL);
                mDf.setMinimumFractionDigits(ANGLE_FRACTION_DIGITS_IMPERIAL);
            }
            // The extra factor of 10 is applied to every unit after the angle factor.
            double offset = value * distance * getAngleMultiplicationFactor(u) * 10;
            mBuilder.append(mDf.format(offset));
            if (includeUnit) {
                mBuilder.append(' ');
                switch (u) {
                    case IMPERIAL_MILS:
                        mBuilder.append(UNIT_MILS);
                        break;
                    case IMPERIAL_THOU:
                        mBuilder.append(UNIT_THOU);
                        break;
                    case SYSTEM_DEFAULT:
                    case METRIC:
                    default:
                        mBuilder.append(UNIT_MM);
                        break;
                }
                // The span after the slash uses distance scaling, not the angle digits set above.
                mBuilder.append('/');
                if (DisplayUnit.METRIC == u) {
                    // Lowering the maximum below the current minimum also lowers DecimalFormat's
                    // minimum, so the metric span shows whole millimetres.
                    mDf.setMaximumFractionDigits(DISTANCE_FRACTION_DIGITS_SI);
                    mBuilder.append(mDf.format(distance * UNIT_MULTIPLIER_SI));
                } else {
                    mDf.setMaximumFractionDigits(DISTANCE_FRACTION_DIGITS_IMPERIAL);
                    mDf.setMinimumFractionDigits(DISTANCE_FRACTION_DIGITS_IMPERIAL);
                    double k = 3.9;
                    mBuilder.append(mDf.format((distance * UNIT_MULTIPLIER_IMPERIAL) / UNIT_MILS_PER_INCH / k));
                }
            }
            return mBuilder.toString();
        }
    }

    public synchronized String fromGapValue(double value, double distance, boolean includeUnit) {
        return fromGapValue(value, distance, includeUnit, mUnit);
    }

    public synchronized String getOffsetUnit(DisplayUnit unit) {
        DisplayUnit u = resolveSystemDefaultUnit(unit);        
        switch (u) {
            case IMPERIAL_MILS:
                return UNIT_MILS;
            case IMPERIAL_THOU:
                return UNIT_THOU;
            case SYSTEM_DEFAULT:
            case METRIC:
            default:
                return UNIT_MM;
        }
    }

    public synchronized String getOffsetUnit() {
        return getOffsetUnit(mUnit);
    }

    public synchronized String getDistancesUnit() {
        return getDistancesUnit(resolveSystemDefaultUnit(mUnit));
    }

    /**
     * Unlike the no-argument overload, this one does not resolve SYSTEM_DEFAULT, so passing it
     * always yields "mm".
     */
    public synchronized String getDistancesUnit(DisplayUnit unit) {
        switch (unit) {
            case IMPERIAL_MILS:
            case IMPERIAL_THOU:
                return UNIT_INCH;
            case SYSTEM_DEFAULT:
            case METRIC:
            default:
                return UNIT_MM;
        }
    }

    public synchronized String getTemperatureUnit() {
        return getTemperatureUnit(resolveSystemDefaultUnit(mUnit));
    }

    /**
     * Same rule as getDistancesUnit: SYSTEM_DEFAULT passed here gives Celsius regardless of
     * locale.
     */
    public synchronized String getTemperatureUnit(DisplayUnit unit) {
        switch (unit) {
            case IMPERIAL_MILS:
            case IMPERIAL_THOU:
                return UNIT_FAHRENHEIT;
            case SYSTEM_DEFAULT:
            case METRIC:
            default:
                return UNIT_CELCIUS;
        }
    }

    public synchronized DisplayUnit getDisplayUnit() {
        return mUnit;
    }

    public synchronized DisplayUnit getDisplayUnitImperialPreferred() {
        return mUnitImperialPreferred;
    }

    public synchronized String getAngleUnit(DisplayUnit unit) {
        DisplayUnit u = resolveSystemDefaultUnit(unit);        
        switch (u) {
            case IMPERIAL_MILS:
                return UNIT_MILS + UNIT_PER_INCH;
            case IMPERIAL_THOU:
                return UNIT_THOU + UNIT_PER_INCH;
            case SYSTEM_DEFAULT:
            case METRIC:
            default:
                return UNIT_MM + UNIT_PER_100;
        }
    }

    public synchronized String getAngleUnit() {
        return getAngleUnit(mUnit);
    }

    /**
     * Reads the stored ordinal; a missing key gives SYSTEM_DEFAULT, and a number at or beyond the
     * enum size falls back to SYSTEM_DEFAULT.
     */
    private synchronized DisplayUnit getUnit(SharedPreferences sharedPreferences) {
        int unitNumber = sharedPreferences.getInt(KEY_UNIT, DisplayUnit.SYSTEM_DEFAULT.ordinal());
        if (unitNumber < DisplayUnit.values().length) {
            return DisplayUnit.values()[unitNumber];
        }
        return DisplayUnit.SYSTEM_DEFAULT;
    }

    
    /**
     * A missing key defaults to IMPERIAL_MILS, while a too-large stored ordinal still falls back
     * to SYSTEM_DEFAULT.
     */
    private synchronized DisplayUnit getUnitImperialPreferred(SharedPreferences sharedPreferences) {
        int unitNumber = sharedPreferences.getInt(KEY_UNIT_IMPERIAL_PREFERRED, DisplayUnit.IMPERIAL_MILS.ordinal());
        if (unitNumber < DisplayUnit.values().length) {
            return DisplayUnit.values()[unitNumber];
        }
        return DisplayUnit.SYSTEM_DEFAULT;
    }

    /**
     * Writes synchronously with commit; the resulting change to KEY_UNIT triggers
     * onSharedPreferenceChanged, which updates the cached fields of the live instance.
     */
    public static synchronized void setUnit(Context context, DisplayUnit unit) {
        Log.v(TAG, "setUnit() " + unit.toString());
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        // Only imperial choices update the preferred imperial unit, so switching to metric keeps
        // the last imperial choice for later locale resolution.
        if (unit == DisplayUnit.IMPERIAL_THOU || unit == DisplayUnit.IMPERIAL_MILS) {
            sp.putInt(KEY_UNIT_IMPERIAL_PREFERRED, unit.ordinal());
        }
        // Both keys go into one editor, so when the listener sees KEY_UNIT the preferred value is
        // already stored and read back alongside it.
        sp.putInt(KEY_UNIT, unit.ordinal()).commit();
    }

    @Override
    public synchronized void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.v(TAG, "onSharedPreferenceChanged() " + key);
        // A change to KEY_UNIT_IMPERIAL_PREFERRED alone does not refresh the cache; it is re-read
        // only together with KEY_UNIT.
        if (KEY_UNIT.equals(key)) {
            mUnit = getUnit(sharedPreferences);
            mUnitImperialPreferred = getUnitImperialPreferred(sharedPreferences);
        }
    }

    /**
     * Scales a slope ratio to mils per inch (1000) or to millimetres per 100 millimetres (100).
     */
    private synchronized double getAngleMultiplicationFactor(DisplayUnit unit ) {
        switch (unit) {
            case IMPERIAL_MILS:
            case IMPERIAL_THOU:
                return UNIT_MILS_PER_INCH;
            case SYSTEM_DEFAULT:
            case METRIC:
            default:
                return 100;
        }
    }

    public double getOffsetMultiplicationFactor() {
        return getOffsetMultiplicationFactor(resolveSystemDefaultUnit(mUnit));
    }

    /**
     * Metres to mils or thou for imperial units, metres to millimetres otherwise.
     */
    public synchronized double getOffsetMultiplicationFactor(DisplayUnit unit) {
        switch (unit) {
            case IMPERIAL_MILS:
            case IMPERIAL_THOU:
                return UNIT_MULTIPLIER_IMPERIAL;
            case SYSTEM_DEFAULT:
            case METRIC:
            default:
                return UNIT_MULTIPLIER_SI;
        }
    }

    public synchronized DisplayUnit resolveSystemDefaultUnit() {
        return resolveSystemDefaultUnit(mUnit);
    }

    /**
     * SYSTEM_DEFAULT becomes METRIC outside the listed countries, else the cached imperial
     * preference, else IMPERIAL_MILS if that cache is null; any other unit is returned unchanged.
     */
    public synchronized DisplayUnit resolveSystemDefaultUnit(DisplayUnit unit) {
        if (unit == DisplayUnit.SYSTEM_DEFAULT) {
            if (isMetricDefaultForThisLocale()) {
                return DisplayUnit.METRIC;
            } else if (this.mUnitImperialPreferred != null){
                return mUnitImperialPreferred;
            } else {
                Log.v(TAG, "Imperial preferred is null.");
                return DisplayUnit.IMPERIAL_MILS;
            }
        } else {
            return unit;
        }
    }

    public synchronized static boolean isMetricDefaultForThisLocale() {
        String country = Locale.getDefault().getCountry();
        // Only these three country codes count as non-metric; an empty country string counts as
        // metric.
        return !("US".equals(country) || "LR".equals(country) || "MM".equals(country));
    }

    /**
     * Inverse of fromDistanceValue: entered inches (imperial) or millimetres become metres, e.g.
     * 500 mm gives 0.5.
     */
    public synchronized double toDistanceValue(float value) {
        DisplayUnit displayUnit = resolveSystemDefaultUnit(mUnit);
        switch (displayUnit) {
            case IMPERIAL_MILS:
            case IMPERIAL_THOU:
                return  (((double) value)/UNIT_MULTIPLIER_IMPERIAL) * UNIT_MILS_PER_INCH;
            case METRIC:
            default:
                return ((double) value) / UNIT_MULTIPLIER_SI;
        }
    }

    /**
     * Inverse of the angle scaling, e.g. 0.05 mm/100 gives 0.0005.
     */
    public synchronized double toAngleValue(double value) {
        DisplayUnit u = resolveSystemDefaultUnit(mUnit);
        return value / getAngleMultiplicationFactor(u);
    }

    /**
     * Affects every instance, since the fields are static; the imperial count also chooses the
     * snapping step used by the offset formatter.
     */
    public static void setOffsetFractionDigits(int si, int imp) {
        OFFSET_FRACTION_DIGITS_SI = si;
        OFFSET_FRACTION_DIGITS_IMPERIAL = imp;
    }

    /**
     * Inverse of the offset scaling but without the imperial snapping, e.g. 4.0 mils gives about
     * 0.0001016 m.
     */
    public synchronized double toOffsetValue(float value) {
        DisplayUnit unit = resolveSystemDefaultUnit(mUnit);
        return ((double) value) / getOffsetMultiplicationFactor(unit);
    }

    /**
     * Turns an entered Fahrenheit or Celsius reading into kelvin, e.g. 80.33 °F gives 300 K and
     * 26.85 °C gives 300 K.
     */
    public synchronized double toTemperatureValue(double value) {
        DisplayUnit unit = resolveSystemDefaultUnit(mUnit);
        switch (unit) {
            case IMPERIAL_MILS:
            case IMPERIAL_THOU:
                return (value + 459.67) / 1.8;
            case SYSTEM_DEFAULT:
            case METRIC:
            default:
                return value + 273.15;
        }
    }

    public synchronized String fromTemperatureValue(double kelvin, boolean includeUnit) {
        return fromTemperatureValue(kelvin, includeUnit, mUnit);
    }

    /**
     * Input is kelvin, shown with no fraction digits: 300 K gives "27" in Celsius and "80" in
     * Fahrenheit.
     */
    public synchronized String fromTemperatureValue(double kelvin, boolean includeUnit, DisplayUnit unit) {
        if (Double.isNaN(kelvin)) {
            return NAN;
        }
        else {
            mBuilder.setLength(0);
            DisplayUnit u = resolveSystemDefaultUnit(unit);

            mDf.setGroupingUsed(false);
            if (DisplayUnit.METRIC == u) {
                mDf.setMaximumFractionDigits(TEMPERATURE_FRACTION_DIGITS_SI);
                mDf.setMinimumFractionDigits(TEMPERATURE_FRACTION_DIGITS_SI);
                mBuilder.append(mDf.format(kelvin - 273.15));
            } else {
                mDf.setMaximumFractionDigits(TEMPERATURE_FRACTION_DIGITS_IMPERIAL);
                mDf.setMinimumFractionDigits(TEMPERATURE_FRACTION_DIGITS_IMPERIAL);
                mBuilder.append(mDf.format(kelvin * 1.8 - 459.67));
            }
            if (includeUnit) {
                mBuilder.append(' ');
                if (DisplayUnit.METRIC == u) {
                    mBuilder.append(UNIT_CELCIUS);
                } else {
                    mBuilder.append(UNIT_FAHRENHEIT);
                }
            }
            return mBuilder.toString();
        }
    }

    public static boolean isSystemDefaultUnit(Context context) {
        return getInstance(context).getDisplayUnit() == DisplayUnit.SYSTEM_DEFAULT;
    }

    public static boolean isMetricUnit(Context context) {
        return getInstance(context).getDisplayUnit() == DisplayUnit.METRIC;
    }

    /**
     * Ordinals are what gets stored in preferences, so reordering or inserting constants changes
     * the meaning of saved values.
     */
    public enum DisplayUnit {
        SYSTEM_DEFAULT, METRIC, IMPERIAL_MILS, IMPERIAL_THOU,
    }
}
