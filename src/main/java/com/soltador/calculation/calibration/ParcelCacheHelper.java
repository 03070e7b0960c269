/*
 * Persists a set of Parcelable objects in the app's default shared preferences and reads it back.
 * storeCache marshals each object into parcel bytes, Base64-encodes them into a string set and
 * records the app's version code beside it; retrieveCache decodes the set only if that version
 * code still matches, and otherwise returns an empty set.
 */
package com.soltador.calculation.calibration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.util.HashSet;
import java.util.Set;

public class ParcelCacheHelper<T extends Parcelable> {

    /**
     * Both keys are fixed, so every instance and element type shares one slot and the last
     * storeCache replaces it.
     */
    private static final String CALIBRATION_DATA_KEY = "calibration_data";
    private static final String BUILD_NUMBER_KEY = "build_number";

    public void storeCache(Context context, Set<T> dataSet) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putStringSet(CALIBRATION_DATA_KEY, makeStringSetFromObjectSet(dataSet));
        editor.putInt(BUILD_NUMBER_KEY, getBuildNo(context));
        // apply writes to disk asynchronously; the in-memory preferences already hold the new
        // values when this returns.
        editor.apply();
    }

    public Set<T> retrieveCache(Context context, Parcelable.Creator<T> creator) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int cacheBuildNo = sharedPreferences.getInt(BUILD_NUMBER_KEY, 0);

        // Cached data is only trusted when it was written by the same build
        Set<String> rawStringSet = null;
        if (cacheBuildNo == getBuildNo(context)) {
            rawStringSet = sharedPreferences.getStringSet(CALIBRATION_DATA_KEY, null);
        }

        return makeObjectSetFromStringSet(rawStringSet, creator);
    }

    Set<String> makeStringSetFromObjectSet(Set<T> dataSet) {
        Set<String> result = new HashSet<>();

        for (T data : dataSet) {
            byte[] rawData = pack(data);
            String encodedData = Base64.encodeToString(rawData, Base64.DEFAULT);
            result.add(encodedData);
        }

        return result;
    }

    Set<T> makeObjectSetFromStringSet(Set<String> rawStringSet, Parcelable.Creator<T> creator) {
        // Decoded objects collapse by their own equals and hashCode; with ProximityData or
        // PsdData, two entries with the same timestamp leave only one.
        Set<T> result = new HashSet<>();
        if (rawStringSet == null) {
            return result;
        }

        for (String rawItem : rawStringSet) {
            byte[] data = Base64.decode(rawItem, Base64.DEFAULT);
            T obj = unpack(data, creator);
            result.add(obj);
        }

        return result;
    }

    static byte[] pack(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] result = parcel.marshall();
        parcel.recycle();
        return result;
    }

    static <T> T unpack(byte[] data, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // unmarshall leaves the read position at the end of the data, so it is rewound before the
        // creator reads.
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }

    /**
     * Returns 0 if the package is not found, which equals the default used when no build number
     * was stored.
     */
    static int getBuildNo(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
