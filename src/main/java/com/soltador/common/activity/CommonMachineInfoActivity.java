/*
 * Hosts the machine information fragment in a dialog-styled screen and answers the fragment's
 * callbacks. Photo requests are gated on camera and storage permissions, open a gallery-or-camera
 * chooser, and come back through onActivityResult, where the image is stored and handed to the
 * fragment. Tolerance and thermal growth edits return through the same method and update the
 * machine held by the application. Fragment callbacks raise change flags, which
 * onMachineInformation copies into the result intent before finishing. pickPhoto must run before a
 * capture result is read, because it sets the GlobalValues.output file that the result branches
 * decode.
 */
package com.soltador.common.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CommonMachineInfoFragment;
import com.soltador.common.fragment.IMachineInfoFragment;
import com.soltador.common.object.ReduceBitmapSize;
import com.soltador.common.view.SkfAlertDialog;
import com.soltador.objects.Machine;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;

public abstract class CommonMachineInfoActivity extends PermissionsHandlingActivity implements IMachineInfoFragment.IMachineInformationFragmentListener, ActivityCompat.OnRequestPermissionsResultCallback{

    private static final String TAG = "CommonMachineInfoActivity";

    /**
     * Request code for the main photo chooser, and also the permission request code used by
     * isCameraAndStoragePermissionGranted.
     */
    private static final int SELECT_PICTURE = 1;

    /**
     * Base of a range of request codes for extra photos: code = base + slot index, with slot below
     * max_extra_report_photos, so slot 2 uses 43115.
     */
    private static final int SELECT_EXTRA_PICTURES = 43113;

    /**
     * Keys for the booleans put in the result intent; the static getters below read them back from
     * a result bundle.
     */
    public static final String UPDATED_DISTANCES_KEY = "updated_distances";

    public static final String ON_REVERSE_SIDE_KEY = "reverse_side";

    public static final String UPDATED_LIVE_CHOCKS = "updated_live_chocks";

    public static final String UPDATED_GAP_VALUE = "updated_gap_value";

    public static final String UPDATED_TOLERANCES_VALUE = "updated_tolerances_value";

    /**
     * Set to true by the fragment's update callbacks and reported by onMachineInformation; the
     * shown code never sets these back to false.
     */
    private boolean mDistancesUpdated;

    private boolean mLiveChocksUpdated;

    private boolean mGapValueUpdated;

    /**
     * Set only when the tolerance editor returns RESULT_OK.
     */
    public boolean mTolerancesValueUpdated;

    /**
     * Taken from the launch extras in onCreate; it stays false when there are no extras.
     */
    private boolean mOnReverseSide;

    /**
     * -1 selects the main photo and a value of 0 or more selects an extra photo slot; pickPhoto
     * resets it to -1 after launching.
     */
    private int mPickedPhotoIndex = -1;

    /** The QR tag row's hasTag while its camera permission is asked for. */
    private boolean mQrHasTag;

    /**
     * Looked up by tag in onCreate and used without a null check by the photo, tolerance, touch
     * and back handlers, so a fragment with that tag must be present.
     */
    protected CommonMachineInfoFragment mMachineInfoFragment;

    public static final int EDIT_TOLERANCE_REQUEST = 11;

    public static final int EDIT_THERMALGROWTH_REQUEST = 12;

    /**
     * The two barcode codes serve both as permission request codes and as reader activity request
     * codes; reader results reach the final else of onActivityResult.
     */
    protected static final int REQ_ADD_BARCODE = 63;

    protected static final int REQ_FIND_BARCODE = 66;

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_for_dialog );

        // The same check is repeated in onConfigurationChanged so the landscape lock is applied
        // again after a configuration change.
        if (getResources().getBoolean(R.bool.landscapeOnly))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Touches outside the dialog-styled window do not close it; leaving goes through
        // onBackPressed.
        setFinishOnTouchOutside( false );

        Bundle bundle = getIntent().getExtras();

        if( bundle != null ) {

            mOnReverseSide = bundle.getBoolean( ON_REVERSE_SIDE_KEY );

        }

        mMachineInfoFragment = (CommonMachineInfoFragment)
                getSupportFragmentManager().findFragmentByTag( "MachineInfoFragment" );

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getBoolean(R.bool.landscapeOnly))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        Log.v(TAG, "onActivityResult() " + requestCode + " " + resultCode);

        // Only the tolerance branch uses this machine; the thermal growth branch replaces it in
        // the application.
        Machine machine = ( (TksaApplication) getApplication() ).getMachine();

        if(     requestCode == SELECT_PICTURE
                && resultCode == RESULT_OK) {

            Bitmap bitmap;

            // On Q and later, a non-null result without a data URI is treated as a camera capture
            // written to GlobalValues.output. The file URI is wrapped in a VIEW intent so that
            // getPictureFromResult takes its decode-from-path branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && data != null){
                if (data.getData() == null){ // result from capture
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(GlobalValues.output), "image/jpeg");
                    bitmap = getPictureFromResult(intent);
                }else{ // result from pick from the gallery
                    bitmap = getPictureFromResult(data);
                }
            }else{
                // Below Q, a null or empty result intent is treated as a camera capture into
                // GlobalValues.output.
                if(data == null || (data.getData() == null && data.getExtras() == null)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(GlobalValues.output), "image/jpeg");
                    bitmap = getPictureFromResult(intent);
                }
                else
                    bitmap = getPictureFromResult(data);
            }

            //Store the image in the internal directory
            String filename = ImageHelper.generateFilename();
            // The image is scaled to the report size and stored in the app's files directory, then
            // decoded again from that file in reduced form for display. Index -1 tells the
            // fragment this is the main photo.
            String filepath = ImageHelper.generateFullPath(this, filename);
            bitmap = ImageHelper.scaleBitmap(bitmap, ImageHelper.getReportSize());
            ImageHelper.storeImage(bitmap, filepath);
            File file = new File(getFilesDir(), filename);

            bitmap = ReduceBitmapSize.decodeFile(file);
            mMachineInfoFragment.setPhoto( -1, filepath, bitmap );
        }
        else if(    requestCode >= SELECT_EXTRA_PICTURES
                && requestCode < SELECT_EXTRA_PICTURES + getResources().getInteger(R.integer.max_extra_report_photos)
                && resultCode == RESULT_OK ) {

            // Recovers the slot from the request code, for example 43114 - 43113 = slot 1.
            int index = requestCode - SELECT_EXTRA_PICTURES;

            Bitmap bitmap;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && data != null){
                if (data.getData() == null){ // result from capture
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(GlobalValues.output), "image/jpeg");
                    bitmap = getPictureFromResult(intent);
                }else{ // result from pick from the gallery
                    bitmap = getPictureFromResult(data);
                }
            }else{
                if(data == null || (data.getData() == null && data.getExtras() == null)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(GlobalValues.output), "image/jpeg");
                    bitmap = getPictureFromResult(intent);
                }
                else
                    bitmap = getPictureFromResult(data);
            }

            //Store the image in the internal directory
            String filename = ImageHelper.generateFilename();
            String filepath = ImageHelper.generateFullPath(this, filename);
            bitmap = ImageHelper.scaleBitmap(bitmap, ImageHelper.getReportSize());
            ImageHelper.storeImage(bitmap, filepath);

            File file = new File(getFilesDir(), filename);

            bitmap = ReduceBitmapSize.decodeFile(file);
            mMachineInfoFragment.setPhoto( index, filepath, bitmap );
        }
        else if( requestCode == EDIT_TOLERANCE_REQUEST ) {
            if( resultCode == RESULT_OK ) {
                // On RESULT_OK, data and its extras must be present. The selected index, rpm and
                // both acceptable errors are written to the machine and to default shared
                // preferences, while the coupling value only goes to the fragment.
                Bundle args = data.getExtras();

                int index = args.getInt( "index" );
                Log.d("DefaultValues", "Index after selection " + index);
                machine.setToleranceIndex(index);

                String rpm = args.getString( "speed" );
                Log.d("DefaultValues", "rpm after selection " + rpm);
                machine.setToleranceRpm(rpm);

                double ang_err = args.getDouble("ang_err");
                machine.setAcceptableAngleTolerance(ang_err);

                double offset_err = args.getDouble("offset_err");
                machine.setAcceptableOffsetTolerance(offset_err);

                int coupling_path = args.getInt( "coupling" );

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Each value goes through its own edit and synchronous commit, so the four writes
                // are saved one at a time.
                sharedPreferences.edit().putInt( "tolerance_index", index ).commit();
                sharedPreferences.edit().putString( "shaft_rpm", String.valueOf( rpm ) ).commit();
                sharedPreferences.edit().putString("angle_tolerance_error", String.valueOf(ang_err)).commit();
                sharedPreferences.edit().putString("offset_tolerance_error", String.valueOf(offset_err)).commit();

                mMachineInfoFragment.updateTolerances( coupling_path, rpm, ang_err, offset_err,  index );
                // Reported as a changed tolerance in the result intent when the screen closes.
                mTolerancesValueUpdated = true;
            }
        }
        else if( requestCode == EDIT_THERMALGROWTH_REQUEST ) {
            if( resultCode == RESULT_OK ) {
                Bundle args = data.getExtras();

                // The edited machine from the extras replaces the application's machine before the
                // fragment is told to refresh its thermal growth display.
                Machine updatedMachine = args.getParcelable("EXTRA_UPDATED_MACHINE");
                ((TksaApplication)getApplication()).setMachine(updatedMachine);


                mMachineInfoFragment.updateThermalGrowthCompensation();

            }
        }
        else {
            // Codes handled nowhere above, including both barcode reader codes, are passed to the
            // superclass.
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev )         {
        // On touch-down outside the focused EditText whose resource name matches the fragment's
        // id, focus is cleared and the soft keyboard hidden. The event is still dispatched
        // normally.
        if( ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if(     v instanceof EditText
                    && mMachineInfoFragment.getEditText_id().equalsIgnoreCase( v.getResources().getResourceName(v.getId()) ) ) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if( !outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {

        // When canSave is false, the press is consumed and the screen stays open. Otherwise focus
        // is cleared, the fragment sends its information, and default back handling runs.
        if(mMachineInfoFragment.canSave()) {
            //clear focus on any editing views
            if(getCurrentFocus() != null)
                getCurrentFocus().clearFocus();

            mMachineInfoFragment.sendMachineInformation();
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        Log.d(TAG, "onRequestPermissionsResult " + requestCode + " grantResults " + grantResults);
        // A grant resumes the action that asked for it: the toolbar scan, the QR tag row or the
        // photo pick.
        if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
            if(requestCode == REQ_FIND_BARCODE)
                onScanQrCode();
            else if(requestCode == REQ_ADD_BARCODE)
                onLaunchQrReader(mQrHasTag);
            else
                pickPhoto();
        }
    }

    @Override
    public void onMachineInformation( Machine output ) {

        // The result carries only the four change flags; the output machine passed in is not added
        // to it.
        Intent data = new Intent();

        data.putExtra( UPDATED_DISTANCES_KEY, mDistancesUpdated );
        data.putExtra( UPDATED_LIVE_CHOCKS, mLiveChocksUpdated );
        data.putExtra( UPDATED_GAP_VALUE, mGapValueUpdated );
        data.putExtra( UPDATED_TOLERANCES_VALUE, mTolerancesValueUpdated );

        setResult(RESULT_OK, data);

        Log.d(TAG, "onMachineInformation() ");

        finish();
    }

    @Override
    public void onEditTolerances(int shaftCouplingIndex) {

        // The current rpm from the application's machine seeds the editor, whose result returns to
        // the EDIT_TOLERANCE_REQUEST branch.
        String rpm = ( (TksaApplication) getApplication() ).getMachine().getToleranceRpm();
        EditTolerancesActivity.startActivityForResult(this, findViewById( android.R.id.content ), rpm, shaftCouplingIndex, EDIT_TOLERANCE_REQUEST, null);
    }

    @Override
    public void onUpdateDistances() {
        mDistancesUpdated = true;
    }

    @Override
    public void onUpdateLiveChocks() {
        mLiveChocksUpdated = true;
    }

    @Override
    public void onUpdateCouplingDiameter() {
        mGapValueUpdated = true;
    }

    @Override
    public void onPhotoRequest() {
        // no index
        mPickedPhotoIndex = -1;
        // The index is recorded before the permission check so that a grant arriving later in
        // onRequestPermissionsResult picks the photo for the same slot.
        if(isCameraAndStoragePermissionGranted()) {
            pickPhoto();
        }
    }

    @Override
    public void onPhotosRequest( int index ) {
        mPickedPhotoIndex = index;
        if(isCameraAndStoragePermissionGranted()) {
            pickPhoto();
        }
    }

    @Override
    public void onScanQrCode() {
        // Below M, permissions are granted at install, so the reader starts directly. On M and
        // later, a missing camera permission is requested with REQ_FIND_BARCODE, and the grant
        // calls this method again, which then starts the reader.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String perms[] = {android.Manifest.permission.CAMERA};
            if(!hasPermissions(perms)){
                Log.d(TAG, "onScanQrCode inside if ");
                //request permission
                ActivityCompat.requestPermissions(this, perms, REQ_FIND_BARCODE);
            }else{
                Log.d(TAG, "onScanQrCode inside else ");
                Intent intent = new Intent(this, BarcodeReaderActivity.class);
                startActivityForResult(intent, REQ_FIND_BARCODE);
            }
        }else{
            Intent intent = new Intent(this, BarcodeReaderActivity.class);
            startActivityForResult(intent, REQ_FIND_BARCODE);
        }
    }

    @Override
    public void onLaunchQrReader(boolean hasTag) {

        // Without a tag, the reader starts with REQ_ADD_BARCODE. With a tag, a confirmation dialog
        // is shown, where Yes calls deleteQrCodeFor for the application's current machine and
        // Cancel does nothing.
        Log.d(TAG, "onLaunchQrReader " + hasTag + " hasPermissions(CAMERA) " + hasPermissions(android.Manifest.permission.CAMERA));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String perms[] = {android.Manifest.permission.CAMERA};

            if(!hasPermissions(perms)){
                Log.d(TAG, "onLaunchQrReader has permission");
                //request permission
                mQrHasTag = hasTag;
                ActivityCompat.requestPermissions(this, perms, REQ_ADD_BARCODE);
            }else{
                Log.d(TAG, "onLaunchQrReader already has permission");
                if(!hasTag){
                    Log.d(TAG, "onLaunchQrReader not having TAG");
                    Intent intent = new Intent(this, BarcodeReaderActivity.class);
                    startActivityForResult(intent, REQ_ADD_BARCODE);

                }else{
                    Log.d(TAG, "onLaunchQrReader already having TAG from DB");
                    //ask before delete
                    final String machineUuid = ( (TksaApplication) getApplication() ).getMachine().getMachineUuid();
                    new SkfAlertDialog.Builder( this, R.style.AppCompatAlertDialogStyle )
                            .setTitle( getString( R.string.RemoveQRCodeKey ) )
                            .setMessage( getString( R.string.RemoveQRCodeKey ) )
                            .setNegativeButton( getString( R.string.CancelKey ), null )
                            .setPositiveButton( getString( R.string.YesKey ), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick( DialogInterface dialog, int which ) {
                                    deleteQrCodeFor(machineUuid);
                                }
                            } ).create().show();
                }
            }

        }else{
            // Below M, no runtime check is made; otherwise this follows the same tag and no-tag
            // branches as above.
            Log.d(TAG, "Pre Marshmellow devices");
            if(!hasTag){
                Intent intent = new Intent(this, BarcodeReaderActivity.class);
                startActivityForResult(intent, REQ_ADD_BARCODE);

            }else{
                //ask before delete
                final String machineUuid = ( (TksaApplication) getApplication() ).getMachine().getMachineUuid();

                new SkfAlertDialog.Builder( this, R.style.AppCompatAlertDialogStyle )
                        .setTitle( getString( R.string.RemoveQRCodeKey ) )
                        .setMessage( getString( R.string.RemoveQRCodeKey ) )
                        .setNegativeButton( getString( R.string.CancelKey ), null )
                        .setPositiveButton( getString( R.string.YesKey ), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                deleteQrCodeFor(machineUuid);

                            }
                        } ).create().show();
            }
        }
    }

    /**
     * Subclasses perform the QR code removal for the given machine uuid once the user confirms.
     */
    abstract protected void deleteQrCodeFor(String machineUuid);

    /**
     * Without a data URI, the bitmap is read from the "data" extra, so extras must then be
     * present. A URI string containing "docs.storage" is read through the content resolver and
     * gives null on an IO failure. Any other URI is resolved to a file path, decoded as RGB_565
     * with dithering, and rotated by ImageHelper.
     */
    private Bitmap getPictureFromResult( Intent data ) {
        // Let's read picked image data - its URI
        Uri pickedImage = data.getData();
        Bitmap bitmap;
        if(pickedImage == null) {
            bitmap = (Bitmap) data.getExtras().get("data");
        }
        //Image from a documents storage provider
        else if (data.getDataString() != null && data.getDataString().contains("docs.storage")){
            try (InputStream stream = getContentResolver().openInputStream(pickedImage)) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
                e.printStackTrace();
                bitmap = null;
            }
        }
        else {
            //Decode the file and rotate it to its stored orientation
            String imagePath = ImageHelper.getPath(this, pickedImage);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;

            bitmap = ImageHelper.getRotatedBitmap(imagePath, BitmapFactory.decodeFile(imagePath, options));
        }

        return bitmap;
    }

    /**
     * A chooser offers gallery content of any image type, with camera capture added as an initial
     * option. The capture target is a jpeg in the public DCIM folder, named from the current
     * Timestamp's string form, and is kept in GlobalValues.output for onActivityResult to read.
     */
    private void pickPhoto() {

        Intent intent = new Intent();
        intent.setType( "image/*" );
        intent.setAction( Intent.ACTION_GET_CONTENT );
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        File storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        GlobalValues.output = new File(storage, timestamp +  ".jpeg");
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(GlobalValues.output));

        Intent chooserIntent = Intent.createChooser( intent, getResources().getString( R.string.MachineInfoSelectPhotoKey ) );
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photoIntent}); // adding the capture intent on top of gallery browse which will enables both option in the pop over

        // The request code comes from the slot index: -1 gives SELECT_PICTURE, 0 or more gives
        // base + index, and anything below -1 launches nothing. The reset makes the next request
        // default to the main photo.
        if( mPickedPhotoIndex == -1 )
            startActivityForResult( chooserIntent, SELECT_PICTURE );
        else if( mPickedPhotoIndex > -1 ) {
            startActivityForResult( chooserIntent, SELECT_EXTRA_PICTURES + mPickedPhotoIndex );
        }
        mPickedPhotoIndex = -1;
    }

    /**
     * Returns false when the key is missing; extras must not be null.
     */
    public static boolean getUpdatedLiveChocks( Bundle extras ) {

        boolean returnValue;

        returnValue = extras.getBoolean( UPDATED_LIVE_CHOCKS );

        return returnValue;

    }

    /**
     * Returns false when the key is missing; extras must not be null.
     */
    public static boolean getUpdatedDistances( Bundle extras ) {

        boolean returnValue;

        returnValue = extras.getBoolean( UPDATED_DISTANCES_KEY );

        return returnValue;

    }

    /**
     * Returns false when the key is missing; extras must not be null.
     */
    public static boolean getUpdatedGapValue( Bundle extras ) {

        boolean returnValue;

        returnValue = extras.getBoolean( UPDATED_GAP_VALUE );

        return returnValue;

    }

    /**
     * Returns false when the key is missing; extras must not be null.
     */
    public static boolean getUpdatedTolerances( Bundle extras ) {

        boolean returnValue;

        returnValue = extras.getBoolean( UPDATED_TOLERANCES_VALUE );

        return returnValue;

    }

    /**
     * Reads the same key that onCreate reads from the launch extras, defaulting to false.
     */
    public static boolean getOnReverseSideFromBundle( Bundle extras ) {

        boolean returnValue;

        returnValue = extras.getBoolean( ON_REVERSE_SIDE_KEY );

        return returnValue;

    }

    public boolean isOnReverseSide() {
        return mOnReverseSide;
    }

    @Override
    public abstract void onEditThermalGrowthCompensation();

    /**
     * Returns true below M or when both permissions are held. Otherwise it requests both with
     * SELECT_PICTURE and returns false, and the caller then waits for onRequestPermissionsResult,
     * which calls pickPhoto on a grant.
     */
    public boolean isCameraAndStoragePermissionGranted() {
        //if running on Android 6 or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String perms[] = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA};
            if(!hasPermissions(perms)){
                //ask for permission
                ActivityCompat.requestPermissions(this, perms, SELECT_PICTURE);
                return false;
            }else{
                return true;
            }
        }
        return true;
    }
}
