/*
 * Holds the key strings for analytics parameters and events and, on construction, keeps the given
 * context together with the FirebaseAnalytics instance for it.
 */
package com.soltador.train.helper;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsHelper {
    /**
     * These eighteen keys are public static but not final, so any code can reassign them at
     * runtime; only the four from SENSOR_INFORMATION down are constants.
     */
    public static String MACHINES_COUNT = "machines_count";
    public static String QR_CODES_COUNT = "qr_codes_count";
    public static String SIGNED_REPORT_COUNT = "signed_report_count";
    public static String REPORT_COUNT = "report_count";
    public static String AS_FOUND_COUNT = "as_foud_count";
    public static String AS_CORRECTED_COUNT = "as_corrected_count";
    public static String AS_FOUND_TIME = "as_found_time";
    public static String AS_CORRECTED_TIME = "as_corrected_time";
    public static String MACHINE_INFORMATION = "machine_information";
    public static String NUMBER_OF_COMPONENTS = "number_of_components";
    /**
     * Unlike most keys, this value and those of SENSOR_INFORMATION, USES_HARDWARE_S and
     * USES_HARDWARE_M use camelCase; lookups must use the exact string.
     */
    public static String SENSOR_DETAILS = "sensorDetails";
    public static String USES_HARDWARE = "uses_hardware";
    public static String REPORT_INFORMATION = "report_information";
    public static String REPORT_DATE = "report_date";
    public static String MEASUREMENT_START_TIME = "measurement_start_time";
    public static String ADJUSTMENT_INFORMATION = "adjustment_information";
    public static String HORIZONTAL_ADJUSTMENT_TIME = "horizontal_adjustment_time";
    public static String VERTICAL_ADJUSTMENT_TIME = "vertical_adjustment_time";
    public static final String SENSOR_INFORMATION = "sensorInformation";
    public static final String USES_HARDWARE_S = "usesHardwareS";
    public static final String USES_HARDWARE_M = "usesHardwareM";
    public static final String USES_TOLERANCE = "values_uses_tolerance";
    private Context mContext;
    private FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAnalyticsHelper(Context context) {
        mContext = context;
        // getInstance returns the app-wide analytics instance, so every helper built shares it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
}
