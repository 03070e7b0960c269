/*
 * Bundles one instance each of the application, measurement and machine analytics objects, fixed
 * at construction and handed out through synchronized getters. It also serves as a
 * shared-preferences change listener. A change to one of ten known keys, the same names that
 * MeasurementApi and MachineApi commit, is logged with its key, and any other key is ignored.
 */
package com.soltador.common.analytics;

import android.content.SharedPreferences;

import com.soltador.utilities.Log;

import java.util.Arrays;
import java.util.List;

public class AnalyticsHelper implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = AnalyticsHelper.class.getSimpleName();

    private ApplicationApi mApplicationApi;
    private MeasurementApi mMeasurementApi;
    private MachineApi mMachineApi;

    public AnalyticsHelper(ApplicationApi applicationApi,
                           MeasurementApi measurementApi,
                           MachineApi machineApi) {
        Log.d(TAG,"AnalyticsHelper()");

        mApplicationApi = applicationApi;
        mMeasurementApi = measurementApi;
        mMachineApi = machineApi;
    }
    /**
     * Synchronized on the helper, though the three fields are assigned only in the constructor, so
     * each getter returns the object passed in there.
     */
    public synchronized ApplicationApi getApplicationApi() { return mApplicationApi; }
    public synchronized MeasurementApi getMeasurementApi() { return mMeasurementApi; }
    public synchronized MachineApi getMachineApi() { return mMachineApi; }

    @Override

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The list is rebuilt on each callback. The contains test below also screens out a null
        // key, which matters because switching on a null String throws NullPointerException.
        List<String> keys = Arrays.asList("MeasurementStartTimeKey",
                "AsFoundTimeKey",
                "AsCorrectedTimeKey",
                "VerticalAdjustTimeKey",
                "HorizontalAdjustTimeKey",
                "AsFoundCountKey",
                "AsCorrectedCountKey",
                "UsedHardwareKey",
                "ElevenMachinesInLibraryKey",
                "ElevenQRCodesInLibraryKey");
        if (keys.contains(key)) {
            Log.d(TAG, "onSharedPreferenceChanged(prefs, " + key + ")");
            switch (key) {
                case "MeasurementStartTimeKey": {

                    break;
                }
                case "AsFoundCountKey": {

                    break;
                }
                case "AsCorrectedCountKey": {

                    break;
                }
                case "AsFoundTimeKey": {

                    break;
                }
                case "AsCorrectedTimeKey": {

                    break;
                }
                case "VerticalAdjustTimeKey": {

                    break;
                }
                case "HorizontalAdjustTimeKey": {

                    break;
                }
                case "UsedHardwareKey": {

                    break;
                }
                case "ElevenMachinesInLibraryKey": {

                    break;
                }
                case "ElevenQRCodesInLibraryKey": {

                    break;
                }
            }
        }
    }
}
