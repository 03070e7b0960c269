/*
 * Abstract base for the report editing dialog. It reads a report id from the intent and either
 * reuses the tagged edit fragment or asks the subclass to create one. Photo requests check
 * permissions and then open a chooser of gallery and camera, with the camera told to write into a
 * new file kept in output. Each returned image is decoded, scaled, stored under a generated name,
 * decoded again at reduced size, and handed to the fragment as the main photo or as the extra
 * photo at the index carried in the request code. A signature from EditSignatureActivity is stored
 * the same way, and a touch released outside the container runs the fragment's done action.
 */
package com.soltador.common.activity;

import android.Manifest;
import android.content.Intent;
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
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.soltador.common.R;
import com.soltador.common.fragment.CommonEditReportFragment;
import com.soltador.common.object.ReduceBitmapSize;
import com.soltador.objects.Report;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;

public abstract class CommonEditReportActivity extends PermissionsHandlingActivity implements CommonEditReportFragment.IFragmentListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = CommonEditReportActivity.class.getSimpleName();

    /**
     * Request code for the main photo; it is also the request code used for the permission
     * request.
     */
    private static final int ACTION_SELECT_PICTURE = 1;
    private static final int ACTION_MAKE_SIGNATURE = 2;
    /**
     * Base of the extra-photo request codes: slot 3 is sent as 12348 and comes back as photoIndex
     * 3.
     */
    private static final int ACTION_SELECT_EXTRA_PHOTOS = 12345;

    @Deprecated
    public static final String REPORT_BUNDLE_KEY = "report";

    public static final String REPORT_WAS_SIGNED = "REPORT_WAS_SIGNED";

    protected static final String EXTRA_REPORT_ID = "EXTRA_REPORT_ID";

    private CommonEditReportFragment mEditReportFragment;

    /**
     * Container edges taken from getLeft, getTop, getRight and getBottom; onTouchEvent tests
     * released touches against this rectangle.
     */
    private Rect mViewBoundsRect;
    private int mViewBoundsLeft;
    private int mViewBoundsTop;
    private boolean mViewBoundsInit = false;

    // represents index of picture container, in case more photos are possible
    private int mPickedPhotoIndex = -1;
    /**
     * -1 targets the main photo and 0 or more an extra slot; it is kept through a permission
     * request and reset after each launch.
     */
    private int pickedPhotoIndex = -1;

    /**
     * Stays 0 when the intent has no EXTRA_REPORT_ID.
     */
    private long mReportId;
    /**
     * File the camera is asked to write into; pickPhoto replaces it on every pick, and
     * onActivityResult falls back to it when the result carries no image.
     */
    File output;

    @Deprecated
    public static Report getReport(Bundle arguments) {
        // Reads a parcelable Report stored under the "report" key.
        return  arguments.getParcelable(REPORT_BUNDLE_KEY);
    }


    /**
     * Called only when no fragment is found under CommonEditReportFragment.TAG, and receives the
     * id read from the intent.
     */
    protected abstract CommonEditReportFragment getEditReportFragment(long reportId);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_for_dialog);

        if(getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // The soft keyboard starts hidden when the dialog opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Bundle args = getIntent().getExtras();

        if(args != null && args.containsKey(EXTRA_REPORT_ID)) {
            mReportId = args.getLong(EXTRA_REPORT_ID);
        }

        // Looking up the tag first keeps a second fragment from being added after recreation.
        mEditReportFragment = (CommonEditReportFragment) getSupportFragmentManager().findFragmentByTag(CommonEditReportFragment.TAG);

        if(mEditReportFragment == null) {

            mEditReportFragment = getEditReportFragment(mReportId);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mEditReportFragment, CommonEditReportFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bounds are captured once, after the container's first layout, and read again only after
        // a configuration change clears the flag. onTouchEvent relies on mViewBoundsRect.
        if(!mViewBoundsInit) {
            final View container = findViewById(R.id.edit_report_container);

            // Posting delays the reads until the container has been laid out, because before
            // layout its edges read as zero; the flag is set at once, before the posted code has
            // run.
            container.post(new Runnable() {
                @Override
                public void run() {
                    mViewBoundsLeft = container.getLeft();
                    mViewBoundsTop = container.getTop();

                    mViewBoundsRect = new Rect(mViewBoundsLeft, mViewBoundsTop, container.getRight(), container.getBottom());
                }
            });

            mViewBoundsInit = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Clearing the flag makes the next onStart capture the bounds again for the new layout.
        mViewBoundsInit = false;

        if(getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result, WRITE_EXTERNAL_STORAGE, is checked, and on a grant the pick
        // resumes with the stored pickedPhotoIndex.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            pickPhoto();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult() " + requestCode);
        Bitmap bitmap;
        if (requestCode == ACTION_SELECT_PICTURE && resultCode == RESULT_OK) {

            // From API 29, a result with data but no data Uri also falls back to the output file.
            // Below 29, a null result or one with neither a data Uri nor extras does.
            if (Build.VERSION.SDK_INT >= 29) {
                if (data != null ) {
                    if (data.getData() == null){
                        // The fallback wraps output in a file Uri, which getBitmapFromResult
                        // handles in its file-path branch.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(output),
                                "image/jpeg");
                        bitmap = getBitmapFromResult(intent);
                    }
                    else {
                        bitmap = getBitmapFromResult(data);
                    }
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(output),
                            "image/jpeg");
                    bitmap = getBitmapFromResult(intent);
                }
            }
            else {
                if (data != null && (data.getData() != null || data.getExtras() != null))
                    bitmap = getBitmapFromResult(data);
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(output),
                            "image/jpeg");
                    bitmap = getBitmapFromResult(intent);
                }
            }

            // save the image on internal memory
            String fileName = ImageHelper.generateFilename();
            String filePath = ImageHelper.generateFullPath(this, fileName);

            // Scaled to the report size before storing, whichever source the bitmap came from.
            bitmap = ImageHelper.scaleBitmap(bitmap, ImageHelper.getReportSize());

            ImageHelper.storeImage(bitmap, filePath);

            // Reads back getFilesDir()/fileName, which is the file just stored only as long as
            // generateFullPath places files in getFilesDir().
            Bitmap scaledBitmap = ReduceBitmapSize.decodeFile(new File(getFilesDir(), fileName));

            Log.d(TAG,"Files dir " + getFilesDir());

            // The fragment receives both the stored full path and the reduced bitmap.
            mEditReportFragment.setMachinePhoto(filePath, scaledBitmap);
        }
        else if (requestCode >= ACTION_SELECT_EXTRA_PHOTOS && requestCode <= ACTION_SELECT_EXTRA_PHOTOS + getResources().getInteger(R.integer.max_extra_report_photos) && resultCode == RESULT_OK) {

            // Recovers the slot from the request code, so 12347 gives slot 2; the upper bound,
            // base plus max_extra_report_photos, is inclusive.
            int photoIndex = requestCode - ACTION_SELECT_EXTRA_PHOTOS;

            // Picks the image source in the same way as the main photo branch above.
            if (Build.VERSION.SDK_INT >= 29) {
                if (data != null ) {
                    if (data.getData() == null){
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(output),
                                "image/jpeg");
                        bitmap = getBitmapFromResult(intent);
                    }
                    else {
                        bitmap = getBitmapFromResult(data);
                    }
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(output),
                            "image/jpeg");
                    bitmap = getBitmapFromResult(intent);
                }
            }
            else {
                if (data != null && (data.getData() != null || data.getExtras() != null))
                    bitmap = getBitmapFromResult(data);
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(output),
                            "image/jpeg");
                    bitmap = getBitmapFromResult(intent);
                }
            }

            // save the image on internal memory
            String fileName = ImageHelper.generateFilename();
            String filePath = ImageHelper.generateFullPath(this, fileName);

            bitmap = ImageHelper.scaleBitmap(bitmap, ImageHelper.getReportSize());

            ImageHelper.storeImage(bitmap, filePath);

            Bitmap scaledBitmap = ReduceBitmapSize.decodeFile(new File(getFilesDir(), fileName));

            Log.d(TAG,"File extra Image " + new File(getFilesDir(), fileName).getAbsolutePath());
            Log.d(TAG,"Files extra dir " + getFilesDir());

            // Same store-then-decode steps as the main photo, but the result goes to the extra
            // photo slot.
            mEditReportFragment.setExtraReportPhoto(photoIndex, filePath, scaledBitmap);
        }
        else if (requestCode == ACTION_MAKE_SIGNATURE && resultCode == RESULT_OK) {

            // EditSignatureActivity.getBitmap extracts the drawn signature; a null result clears
            // the fragment's signature with a null date and path.
            bitmap = EditSignatureActivity.getBitmap(data);

            if (bitmap != null) {
                String filePath = ImageHelper.generateFullPath(this, ImageHelper.generateFilename());

                bitmap = ImageHelper.scaleBitmap(bitmap, ImageHelper.getReportSize());

                ImageHelper.storeImage(bitmap, filePath);

                // The signature is stamped with the time its result arrives here.
                mEditReportFragment.setSignatureData(new Date(), filePath);
            } else {
                mEditReportFragment.setSignatureData(null, null);
            }
        }
        else {
            // Canceled results and unknown request codes go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A touch released outside the report area is treated as a press on the "DONE" button.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean handled;

        if(event.getAction() == MotionEvent.ACTION_UP) {

            // The touch point is shifted by the container's left and top before the test; with the
            // container at (40,60)-(1000,700), a release at (20,10) becomes (60,70), which lies
            // inside, so nothing happens.
            if(!mViewBoundsRect.contains(mViewBoundsLeft + (int) event.getX(), mViewBoundsTop + (int) event.getY()))
                mEditReportFragment.performDoneAction();

            // Every ACTION_UP is reported as handled, whether it fell inside or outside the
            // container.
            handled = true;
        }
        else {
            handled = super.onTouchEvent(event);
        }

        return handled;

    }

    @Override
    public void onSignatureRequest() {
        Log.v(TAG, "onSignatureRequest()");
        // Passes the report id so the signature screen can tie the signature to this report.
        EditSignatureActivity.startActivityForResult(this, null, ACTION_MAKE_SIGNATURE, mReportId);
    }

    @Override
    public void onPhotoRequest() {
        Log.v(TAG, "onPhotoRequest()");
        // Resets to -1 so a leftover slot index does not redirect this main-photo request.
        pickedPhotoIndex = -1;

        // check if camera and storage permissions are granted
        if (isCameraAndStoragePermissionGranted()) {
            pickPhoto();
        }
    }

    @Override
    public void onPhotosRequest(int index) {
        Log.v(TAG, "onPhotosRequest()");
        // Stored before the permission check so that the pick after a grant still targets this
        // slot.
        pickedPhotoIndex = index;

        // check if camera and storage permissions are granted
        if (isCameraAndStoragePermissionGranted()) {
            pickPhoto();
        }
    }

    private void pickPhoto() {

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Timestamp time = new Timestamp(System.currentTimeMillis());

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        // Names the file after the current timestamp inside the public DCIM directory, so each
        // pick gets a new target file.
        output = new File(dir, time.toString() + ".jpeg");
        // With EXTRA_OUTPUT set, the camera writes the full image to this file and normally
        // returns no bitmap extra, which is why onActivityResult falls back to output.
        intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));

        Intent chooserIntent = Intent.createChooser(galleryIntent,
                getResources().getString(R.string.MachineInfoSelectPhotoKey));

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intentCapture });

        // Start the Intent
        if(pickedPhotoIndex == -1) {
            startActivityForResult(chooserIntent, ACTION_SELECT_PICTURE);
        }
        else if (pickedPhotoIndex > -1) {
            startActivityForResult(chooserIntent, ACTION_SELECT_EXTRA_PHOTOS + pickedPhotoIndex);
        }

        pickedPhotoIndex = -1;
    }

    /**
     * Gets a bitmap in one of three ways: the "data" extra when there is no Uri, a
     * content-resolver stream for "docs.storage" Uris (null on IOException), or otherwise decoding
     * the resolved file path and rotating the result.
     */
    private Bitmap getBitmapFromResult(Intent data) {
        Bitmap bitmap;
        Uri myUri = data.getData();
        // check if Uri is null, if so, we can get the Bitmap from the extras.
        if (myUri == null) {
            Bundle extras = data.getExtras();
            bitmap = (Bitmap) extras.get("data");
        }
        else {
            if (data.getDataString() != null && data.getDataString().contains("docs.storage")) {
                try (InputStream in = getContentResolver().openInputStream(myUri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    bitmap = null;
                    e.printStackTrace();
                }
            } else {
                // otherwise we get the path of image
                String uri = ImageHelper.getPath(this, myUri); // image absolute path
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // RGB_565 uses two bytes per pixel, half of ARGB_8888, and has no alpha channel.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;

                Bitmap scaledBitmap = BitmapFactory.decodeFile(uri, options);
                scaledBitmap = ImageHelper.getRotatedBitmap(uri, scaledBitmap);
                bitmap = scaledBitmap;
            }
        }
        return bitmap;
    }

    public boolean isCameraAndStoragePermissionGranted() {
        // Runtime permissions exist only from API 23, so below that this always returns true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String[] requiredPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

            if(!hasPermissions(requiredPermissions)) {
                //request permission from user
                ActivityCompat.requestPermissions(this, requiredPermissions, ACTION_SELECT_PICTURE);
                // Returns false once the request is sent; onRequestPermissionsResult then calls
                // pickPhoto if the user grants it.
                return false;
            }
        }
        return true;
    }

}
