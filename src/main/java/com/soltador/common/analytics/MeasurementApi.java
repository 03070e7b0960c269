/*
 * Times a measurement session and counts its as-found and as-corrected reports, persisting each
 * running total to the default shared preferences under keys that AnalyticsHelper listens for.
 * sendStart opens a session once per flag reset: it logs any pending report, stamps the start
 * times, zeros all counters and durations, and logs an analytics event. The create,
 * start-adjustment and finish-adjustment calls then update the shared timers in place, and a
 * horizontal finish hands its end time to the as-corrected timer. Every public send method acts
 * only when debuggable is false and returns false otherwise.
 */
package com.soltador.common.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.common.measuringunit.BleMeasuringUnit;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.utilities.Log;

import java.util.Calendar;

public class MeasurementApi extends BaseApi {
    private static final String TAG = MeasurementApi.class.getSimpleName();
    /**
     * Bit 7 of BaseApi's flag byte. Once sendStart sets it, it stays set until reset clears it, so
     * later sendStart calls return false without touching any state.
     */
    private static final int START_FLAG = 7;

    private boolean mDebuggable;

    /**
     * The start times below are wall-clock milliseconds from Calendar; the fields without Start in
     * their names are durations in milliseconds.
     */
    private long measurementStartTime;

    private long asFoundStartTime;
    private long asCorrectedStartTime;

    private long verticalAdjustStartTime;
    private long horizontalAdjustStartTime;

    private int asFoundCount;
    private int asCorrectedCount;

    private long asFoundTime;
    private long asCorrectedTime;

    private long verticalAdjustTime;
    private long horizontalAdjustTime;

    private boolean usedHardware;
    private boolean withinTolerance;

    public enum MeasurementType{AS_FOUND, AS_CORRECTED}

    public enum AdjustmentType{VERTICAL, HORIZONTAL}

    public MeasurementApi(Context context, boolean debuggable) {
        super(context);
        mDebuggable = debuggable;
    }

    public boolean sendStart(MeasuringUnit measuringUnit, FirebaseAnalytics mFirebaseAnalytics, Bundle bundle) {
        // The flag is checked and set before the debuggable test, so in debuggable mode the first
        // call still uses up the flag and returns false.
        if (getSentFlag(START_FLAG) == 1) {
            return false;
        }

        setSentFlag(START_FLAG);

        if (!mDebuggable) {
            Log.d(TAG, "sendStart()");

            // The previous session is reported before its counters are zeroed, with as-corrected
            // taking precedence. With both counts at zero nothing is reported, and both report
            // methods only log.
            if (asCorrectedCount > 0) {
                sendAsCorrectedReport();
            } else if (asFoundCount > 0) {
                sendAsFoundReport();
            }

            measurementStartTime = Calendar.getInstance().getTimeInMillis();
            asFoundStartTime = Calendar.getInstance().getTimeInMillis();
            // An as-corrected report with no finished adjustment before it counts from here.
            asCorrectedStartTime = asFoundStartTime;

            asFoundCount = 0;
            asCorrectedCount = 0;

            asFoundTime = 0;
            asCorrectedTime = 0;

            verticalAdjustStartTime = 0;
            verticalAdjustTime = 0;

            horizontalAdjustStartTime = 0;
            horizontalAdjustTime = 0;

            // True only for a BLE measuring unit; a null unit gives false.
            usedHardware = measuringUnit != null && measuringUnit instanceof BleMeasuringUnit;

            // The times go into the caller's bundle as decimal strings, and that bundle is then
            // logged as the adjustment_information event.
            bundle.putString("measurement_start_time", measurementStartTime + "");
            bundle.putString("as_found_start_time", asFoundStartTime + "");


            mFirebaseAnalytics.logEvent("adjustment_information", bundle);

            // One synchronous commit writes the zeroed session, which notifies any registered
            // preference listeners.
            getEditor()
                    .putLong("MeasurementStartTimeKey", measurementStartTime)
                    .putInt("AsFoundCountKey", asFoundCount)
                    .putInt("AsCorrectedCountKey", asCorrectedCount)
                    .putLong("AsFoundTimeKey", asFoundTime)
                    .putLong("AsCorrectedTimeKey", asCorrectedTime)
                    .putLong("VerticalAdjustTimeKey", verticalAdjustTime)
                    .putLong("HorizontalAdjustTimeKey", horizontalAdjustTime)
                    .putBoolean("UsedHardwareKey", usedHardware)
                    .commit();
            return true;
        }

        return false;
    }

    public boolean sendCreatedReport(MeasurementType measurementType, MeasuringUnit measuringUnit) {
        if (!mDebuggable) {
            Log.d(TAG, "sendCreatedReport(" + measurementType + ", unit)");
            Log.d("firebase_track1", "111111");
            usedHardware = (measuringUnit != null && measuringUnit instanceof BleMeasuringUnit);

            if (measurementType == MeasurementType.AS_FOUND) {
                // As-found time is overwritten, not summed, and always runs from asFoundStartTime.
                // With a start at 10,000 and reports at 12,000 and 15,000, it ends at 5,000 while
                // the count reaches 2.
                asFoundTime = Calendar.getInstance().getTimeInMillis() - asFoundStartTime;
                asFoundCount++;
                getEditor().putInt("AsFoundCountKey", asFoundCount).putLong("AsFoundTimeKey", asFoundTime).commit();
                Log.d("firebase_track1", "AS_FOUND = " + asFoundCount + " time =" + asFoundTime);

            } else {
                // As-corrected time accumulates. Each call adds now minus asCorrectedStartTime, so
                // a start at 10,000 and a report at 14,000 add 4,000. The next report counts from
                // this one.
                long now = Calendar.getInstance().getTimeInMillis();
                asCorrectedTime += (now - asCorrectedStartTime);
                asCorrectedStartTime = now;
                asCorrectedCount++;
                getEditor().putInt("AsCorrectedCountKey", asCorrectedCount).putLong("AsCorrectedTimeKey", asCorrectedTime).commit();
                Log.d("firebase_track1", "AS_CREATED = " + asCorrectedCount + " time = " + asCorrectedTime);
            }
            return true;
        }

        return false;
    }

    /**
     * Behaves like the two-argument overload without the firebase_track1 logs, except that an
     * as-found report also stores withinTolerance.
     */
    public boolean sendCreatedReport(MeasurementType measurementType, MeasuringUnit measuringUnit, boolean withinTolerance) {
        if (!mDebuggable) {
            Log.d(TAG, "sendCreatedReport(" + measurementType + ", unit, " + withinTolerance + ")");
            usedHardware = (measuringUnit != null && measuringUnit instanceof BleMeasuringUnit);

            if (measurementType == MeasurementType.AS_FOUND) {
                asFoundTime = Calendar.getInstance().getTimeInMillis() - asFoundStartTime;
                asFoundCount++;
                this.withinTolerance = withinTolerance;
                getEditor().putInt("AsFoundCountKey", asFoundCount).putLong("AsFoundTimeKey", asFoundTime).commit();
            } else {
                long now = Calendar.getInstance().getTimeInMillis();
                asCorrectedTime += (now - asCorrectedStartTime);
                asCorrectedStartTime = now;
                asCorrectedCount++;
                getEditor().putInt("AsCorrectedCountKey", asCorrectedCount).putLong("AsCorrectedTimeKey", asCorrectedTime).commit();
            }
            return true;
        }

        return false;
    }

    public boolean sendStartedAdjustment(AdjustmentType adjustmentType, MeasuringUnit measuringUnit) {
        if (!mDebuggable) {
            Log.d(TAG, "sendStartedAdjustment(" + adjustmentType + ", unit)");
            usedHardware = (measuringUnit != null && measuringUnit instanceof BleMeasuringUnit);

            // A vertical start stamps its start time. A horizontal start stamps its own time and
            // adds the span since the vertical start to verticalAdjustTime, so a vertical start at
            // 20,000 and a horizontal start at 26,000 add 6,000.
            if (adjustmentType == AdjustmentType.VERTICAL) {
                verticalAdjustStartTime = Calendar.getInstance().getTimeInMillis();
                getEditor().putLong("VerticalAdjustTimeKey", verticalAdjustTime).commit();
            } else {
                horizontalAdjustStartTime = Calendar.getInstance().getTimeInMillis();
                verticalAdjustTime += (horizontalAdjustStartTime - verticalAdjustStartTime);
                getEditor().putLong("VerticalAdjustTimeKey", verticalAdjustTime).commit();
                getEditor().putLong("HorizontalAdjustTimeKey", horizontalAdjustTime).commit();
            }
            return true;
        }

        return false;
    }

    public boolean sendFinishedAdjustment(AdjustmentType adjustmentType, MeasuringUnit measuringUnit) {
        if (!mDebuggable) {
            Log.d(TAG, "sendFinishedAdjustment(" + adjustmentType + ", unit)");
            usedHardware = (measuringUnit != null && measuringUnit instanceof BleMeasuringUnit);

            // Only a horizontal finish does timing work; a vertical finish just refreshes
            // usedHardware. The finish time also restarts the as-corrected timer. A horizontal
            // start at 30,000, a finish at 34,500 and an as-corrected report at 40,000 add 4,500
            // to the horizontal time and 5,500 to the as-corrected time.
            if (adjustmentType != AdjustmentType.VERTICAL/*ASCorrected*/) {
                asCorrectedStartTime = Calendar.getInstance().getTimeInMillis();

                // The span from the horizontal start to this finish is added to the horizontal
                // time.
                horizontalAdjustTime += (asCorrectedStartTime - horizontalAdjustStartTime);
                getEditor().putLong("HorizontalAdjustTimeKey", horizontalAdjustTime).commit();
            }

            return true;
        }

        return false;
    }

    /**
     * sendStart calls this for the previous session; apart from the debuggable check it only logs.
     */
    public boolean sendAsFoundReport() {
        if (!mDebuggable) {
            Log.d(TAG, "sendAsFoundReport()");
            return true;
        }
        return false;
    }

    public boolean sendAsCorrectedReport() {
        if (!mDebuggable) {
            Log.d(TAG, "sendAsCorrectedReport()");
            return true;
        }
        return false;
    }

    /**
     * The setters assign fields directly, skip the debuggable check and write nothing to
     * preferences. The non-debuggable path of sendStart overwrites each of them except
     * withinTolerance.
     */
    public void setMeasurementStartTime(long measurementStartTime) {
        this.measurementStartTime = measurementStartTime;
    }

    public void setAsFoundStartTime(long asFoundStartTime) {
        this.asFoundStartTime = asFoundStartTime;
    }

    public void setAsCorrectedStartTime(long asCorrectedStartTime) {
        this.asCorrectedStartTime = asCorrectedStartTime;
    }

    public void setAsFoundCount(int asFoundCount) {
        this.asFoundCount = asFoundCount;
    }

    public void setAsCorrectedCount(int asCorrectedCount) {
        this.asCorrectedCount = asCorrectedCount;
    }

    public void setAsFoundTime(long asFoundTime) {
        this.asFoundTime = asFoundTime;
    }

    public void setAsCorrectedTime(long asCorrectedTime) {
        this.asCorrectedTime = asCorrectedTime;
    }

    public void setVerticalAdjustStartTime(long verticalAdjustStartTime) {
        this.verticalAdjustStartTime = verticalAdjustStartTime;
    }

    public void setVerticalAdjustTime(long verticalAdjustTime) {
        this.verticalAdjustTime = verticalAdjustTime;
    }

    public void setHorizontalAdjustStartTime(long horizontalAdjustStartTime) {
        this.horizontalAdjustStartTime = horizontalAdjustStartTime;
    }

    public void setHorizontalAdjustTime(long horizontalAdjustTime) {
        this.horizontalAdjustTime = horizontalAdjustTime;
    }

    public void setUsedHardware(boolean usedHardware) {
        this.usedHardware = usedHardware;
    }

    public void setWithinTolerance(boolean withinTolerance) {
        this.withinTolerance = withinTolerance;
    }
}
