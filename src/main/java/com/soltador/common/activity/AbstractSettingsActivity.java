/*
 * Settings dialog screen that saves values reported by a settings fragment into the app's default
 * shared preferences, stores a picked company logo, and records the selected measuring devices.
 * Each fragment callback writes a single key and commits it right away through mPrefs, which
 * onCreate sets, so no callback may run before onCreate. A photo request first passes the
 * permission check and then opens a chooser that offers the gallery and the camera. The chosen
 * image is decoded, scaled and stored, and its file name is saved. A device request starts
 * SelectDeviceActivity, and its result either stores the unit names and serial numbers or removes
 * them in demo mode.
 */
package com.soltador.common.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Window;

import androidx.core.app.ActivityCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.ISettingsFragment;
import com.soltador.common.helper.MeasuringUnitManager;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AbstractSettingsActivity extends PermissionsHandlingActivity implements ISettingsFragment.SettingsFragmentListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = AbstractSettingsActivity.class.getSimpleName();
    /**
     * Request code for the logo pick; it is also the request code used when asking for camera and
     * storage permissions.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Base of the extra-photo request codes: slot n is sent as base + n, so slot 2 is sent as
     * 34578.
     */
    private static final int SELECT_EXTRA_PICTURES = 34576;
    private static final int SELECT_DEVICES = 2;
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener;
    private ISettingsFragment mSettingsFragment;
    private SharedPreferences mPrefs;
    /**
     * -1 sends the next pick to the logo, and 0 or more picks an extra photo slot; the value
     * survives a permission request so pickPhoto still sees it after the grant.
     */
    private int pickedPhotoIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView adds content, so this order
        // is required.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_for_dialog);

        // The same landscape lock is applied again in onConfigurationChanged.
        if(getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK && data != null) {
            Uri myUri = data.getData();
            Bitmap bitmap = null;
            // check if Uri is null, if so, we can get the Bitmap from the extras.
            if (myUri == null) {
                Bundle extras = data.getExtras();
                bitmap = (Bitmap) extras.get("data");

            } else {
                // Uris whose string contains "docs.storage" are read as a stream through the
                // content resolver; if that fails with an IOException the method returns and
                // nothing is stored.
                if (data.getDataString() != null && data.getDataString().contains("docs.storage")) {
                    try (InputStream in = getContentResolver().openInputStream(myUri)) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    // Other Uris are resolved to a file path, decoded from that file, and then
                    // rotated by ImageHelper.getRotatedBitmap.
                    String uri = ImageHelper.getPath(this, myUri); // image absolute path
                    Bitmap scaledBitmap = BitmapFactory.decodeFile(uri);
                    scaledBitmap = ImageHelper.getRotatedBitmap(uri, scaledBitmap);
                    bitmap = scaledBitmap;
                }
            }

            // save the image on internal memory
            String fileName = ImageHelper.generateFilename();
            String filePath = ImageHelper.generateFullPath(this, fileName);
            // Scales the bitmap to the logo size before storing it, whichever source it came from.
            bitmap = ImageHelper.scaleBitmap(bitmap, ImageHelper.getLogoSize());

            ImageHelper.storeImage(bitmap, filePath);
            // Only the generated file name is saved under company_logo_file, not the full path.
            mPrefs.edit().putString("company_logo_file", fileName).commit();
        }
        else if(requestCode >= SELECT_EXTRA_PICTURES && requestCode <= SELECT_EXTRA_PICTURES + getResources().getInteger(R.integer.max_extra_report_photos) && resultCode == RESULT_OK) {
            // extra pictures are not handled here
        }
        else if (requestCode == SELECT_DEVICES && resultCode == RESULT_OK) {

            // The demo flag comes from the result extras through SelectDeviceActivity.getDemoMode.
            boolean demoMode = SelectDeviceActivity.getDemoMode(data.getExtras());

            Log.v(TAG, "Select devices with demo mode: " + demoMode);

            if(!demoMode) {
                // Outside demo mode, the stationary unit's name becomes device_model and both
                // units' serial numbers are stored; in demo mode the same three keys are removed.
                MeasuringUnit movable = MeasuringUnitManager.getMovable();
                MeasuringUnit stationary = MeasuringUnitManager.getStationary();

                mPrefs.edit()
                        .putString("device_model", stationary.getName())
                        .putString("device_stationary", stationary.getSerialNo())
                        .putString("device_movable", movable.getSerialNo())
                        .commit();
            }
            else {
                // remove device serial nos
                mPrefs.edit()
                        .remove("device_model")
                        .remove("device_stationary")
                        .remove("device_movable")
                        .commit();
            }
        }
        else {
            // Canceled results and request codes not handled above go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onSelectDevicesRequest() {
        // Uses SELECT_DEVICES as the request code so the result reaches the device branch of
        // onActivityResult.
        SelectDeviceActivity.startActivityForResult(this, findViewById(android.R.id.content), true, false, null, null, true, SELECT_DEVICES);
    }

    @Override
    public void onFilterLengthChanged(int filterLength) {
        // This and the following callbacks each commit one key synchronously, so the value is
        // written by the time the call returns.
        mPrefs.edit().putInt("filter_length", filterLength).commit();
    }

    @Override
    public void onAngularErrorChanged(boolean angularErrorGap) {
        mPrefs.edit().putBoolean("angular_error_gap", angularErrorGap).commit();
    }

    @Override
    public void onLiveSensorValues(boolean liveSensors) {
        mPrefs.edit().putBoolean("live_sensors", liveSensors).commit();
    }

    @Override
    public void onAutoMeasure(boolean autoMeasure) {
        mPrefs.edit().putBoolean("auto_measure", autoMeasure).commit();
    }

    @Override
    public void onFixedAngles(boolean fixedAngles) {
        mPrefs.edit().putBoolean("fixed_positions", fixedAngles).commit();
    }

    @Override
    public void onUseExtendedFilter(boolean extendedFilter) {
        mPrefs.edit().putBoolean("extended_filter", extendedFilter).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE in the order
        // requested; the request code is not checked, and on a grant the pick resumes with the
        // stored pickedPhotoIndex.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            pickPhoto();
    }

    @Override
    public void onPhotoRequest() {
        // Resets to -1 so this request goes to the logo and not to a slot left from an earlier
        // request.
        pickedPhotoIndex = -1;

        if(isCameraAndStoragePermissionGranted()) {
            pickPhoto();
        }
    }

    @Override
    public void onPhotosRequest(int index) {
        // Stored before the permission check so that a pick delayed by the permission dialog still
        // targets this slot.
        pickedPhotoIndex = index;

        if(isCameraAndStoragePermissionGranted()) {
            pickPhoto();
        }
    }


    public ISettingsFragment getSettingsFragment() {
        return mSettingsFragment;
    }

    public void setSettingsFragment(ISettingsFragment settingsFragment) {
        mSettingsFragment = settingsFragment;
    }

    private void pickPhoto() {

        Intent galleryIntent1 = new Intent();
        galleryIntent1.setType("image/*");
        galleryIntent1.setAction(Intent.ACTION_GET_CONTENT);
        Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Intent chooserIntent = Intent.createChooser(galleryIntent1,
                getResources().getString(R.string.MachineInfoSelectPhotoKey));

        // Adds the camera capture intent as an extra option next to the gallery targets in the
        // chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intentCapture });


        // Start the Intent
        if(pickedPhotoIndex > -1) {
            // The slot index is added to the base, and onActivityResult recovers it only by
            // checking that range.
            startActivityForResult(chooserIntent, SELECT_EXTRA_PICTURES + pickedPhotoIndex);
        }
        else {
            startActivityForResult(chooserIntent, SELECT_PICTURE);
        }

        // Reset after launching so that a later logo request cannot inherit this slot.
        pickedPhotoIndex = -1;
    }

    public boolean isCameraAndStoragePermissionGranted() {
        // Runtime permissions exist only from API 23, so below that this always returns true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String[] requiredPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

            if(!hasPermissions(requiredPermissions)) {
                //request permission from user
                ActivityCompat.requestPermissions(this, requiredPermissions, SELECT_PICTURE);
                // Returns false after starting the request; pickPhoto then runs from
                // onRequestPermissionsResult if the user grants it.
                return false;
            }
        }
        return true;
    }

}
