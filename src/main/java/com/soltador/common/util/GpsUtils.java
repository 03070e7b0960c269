package com.soltador.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.soltador.common.R;

/**
 * Checks that location (needed for BLE scanning from Android 9 on) is switched on, and if it is
 * off asks the user to turn it on in the system settings.
 */
public class GpsUtils {

    public interface onGpsListener {
        void gpsStatus(boolean isGPSEnable);
    }

    private final Context mContext;
    private final LocationManager mLocationManager;

    public GpsUtils(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Tells the listener at once whether location is on. When it is off, a dialog offers the
     * location settings; the answer there arrives with the next check.
     */
    public void turnGPSOn(final onGpsListener listener) {
        boolean enabled = mLocationManager != null
                && (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

        if (listener != null) {
            listener.gpsStatus(enabled);
        }

        if (!enabled && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.sensor_location_off_title)
                    .setMessage(R.string.sensor_location_off_message)
                    .setPositiveButton(R.string.sensor_location_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
