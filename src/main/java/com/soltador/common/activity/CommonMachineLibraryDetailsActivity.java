/*
 * Base screen for one machine from the library, with concrete subclasses supplying the fragments,
 * database helpers and the actions behind the abstract hooks. On creation it shows the machine
 * details fragment for the UUID passed in the launching Intent, wires the toolbar and four image
 * controls, and starts with every control hidden. Photo requests go through a permission check,
 * then a chooser, and come back through onActivityResult, where the image is decoded, scaled and
 * stored, and its path is handed to selectedPicture. QR codes are either scanned through
 * BarcodeReaderActivity, which feeds requestAddBarCode, or removed after a confirmation dialog.
 * pickedPhotoIndex carries the chosen photo slot from the request callbacks into pickPhoto.
 */
package com.soltador.common.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.vision.barcode.Barcode;
import com.soltador.common.R;
import com.soltador.common.fragment.CommonEditReportFragment;
import com.soltador.common.fragment.CommonMachineDetailsFragment;
import com.soltador.common.fragment.CommonMachineListFragment;
import com.soltador.common.fragment.CommonReportFragment;
import com.soltador.common.fragment.CommonReportListFragment;
import com.soltador.common.fragment.IMachineInfoFragment;
import com.soltador.common.fragment.IPhotoRequester;
import com.soltador.common.fragment.IReportFragmentListener;
import com.soltador.common.helper.MachineDBHelperInterface;
import com.soltador.common.helper.ReportDBHelperInterface;
import com.soltador.common.view.SkfAlertDialog;
import com.soltador.objects.Machine;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class CommonMachineLibraryDetailsActivity extends ToolbarActivity
    implements IMachineInfoFragment.IMachineInformationFragmentListener, CommonMachineListFragment.OnMachineListListener,
               CommonReportListFragment.OnReportListListener, CommonEditReportFragment.IFragmentListener,
               IReportFragmentListener, IPhotoRequester {

  private static final String TAG = CommonMachineLibraryDetailsActivity.class.getSimpleName();

  /**
   * Request codes for startActivityForResult share one number space, so each must stay distinct.
   * SELECT_EXTRA_PICTURES is a base that gets a photo index added to it. REQ_ADD_BARCODE also
   * serves as the camera permission request code.
   */
  protected static final int REQ_ADD_BARCODE = 3;
  protected static final int REQ_FIND_BARCODE = 4;
  protected static final int EDIT_TOLERANCE_REQUEST = 8;
  public static final int REQ_EDIT_THERMAL_GROWTH = 837;
  public static final int REQ_EDIT_TOLERANCES = 838;
  public static final int START_MEASUREMENT_REQUEST = 3234;
  protected static final int SELECT_PICTURE = 7;
  protected static final int SELECT_EXTRA_PICTURES = 34685;

  /**
   * This key is used twice: to read the Machine from a START_MEASUREMENT_REQUEST result, and to
   * return that Machine to whoever started this activity.
   */
  public final static String EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT = "EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT";

  /**
   * Both helpers stay null until a subclass injects them through the protected setters.
   */
  private MachineDBHelperInterface mMachineDBHelper;
  private ReportDBHelperInterface mReportDBHelper;

  /**
   * -1 selects the main machine photo, and 0 or higher selects an extra report photo slot. Only
   * the request callbacks set it, and pickPhoto resets it.
   */
  private int pickedPhotoIndex = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_machine_library_details);

    if (getResources().getBoolean(R.bool.landscapeOnly)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    // The Intent must carry extras with ARG_MACHINE_UUID, because getExtras is dereferenced
    // directly. The same extras are passed to the subclass factory for the details fragment.
    Bundle extras = getIntent().getExtras();
    final String machineUuid = extras.getString("ARG_MACHINE_UUID");

    //Toolbar setup
    setupToolbar(true);
    setToolbarTitle(getResources().getString(R.string.AppNamePrefixKey));
    setToolbarSubTitle(getResources().getString(R.string.MachineLibraryKey));
    setBackText(getResources().getString(R.string.MainMenuKey));
    //noinspection ConstantConditions
    setRightAction(getString(R.string.StartNewAlignmentKey), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle extra = new Bundle();
        extra.putString("ARG_MACHINE_UUID", machineUuid);
        startMeasurementFor(machineUuid);
      }
    });

    //Machine details
    CommonMachineDetailsFragment machineDetailsFragment = getMachineDetailsFragment(extras);

    // The fragment is added under CommonMachineDetailsFragment.TAG. Later lookups in
    // onActivityResult and onLaunchQrReader find it by that tag to read the machine UUID.
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.content_container, machineDetailsFragment, CommonMachineDetailsFragment.TAG);
    transaction.commit();


    mFullScreenControl = (ImageView) findViewById(R.id.fullscreen_control);
    mFullScreenControl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });
    showControl(mFullScreenControl, ControlState.HIDDEN);

    mPrintControl = (ImageView) findViewById(R.id.print_control);
    mPrintControl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });
    showControl(mPrintControl, ControlState.HIDDEN);

    mShareControl = (ImageView) findViewById(R.id.share_control);
    mShareControl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        View reportView = findViewById(R.id.report_view);
        onShare(reportView);
      }
    });
    showControl(mShareControl, ControlState.HIDDEN);

    mViewPdfControl = (ImageView) findViewById(R.id.viewpdf_control);
    mViewPdfControl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        View reportView = findViewById(R.id.report_view);
        // The subclass factory is called with null extras here, and the returned fragment's report
        // helper renders report_view as a PDF.
        CommonReportFragment frag = getReportDetailsFragment(null);
        frag.getReportHelper().showPdf(CommonMachineLibraryDetailsActivity.this, reportView);
      }
    });
    showControl(mViewPdfControl, ControlState.HIDDEN);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The landscape lock is reapplied after every configuration change, for builds whose resources
    // set landscapeOnly.
    if (getResources().getBoolean(R.bool.landscapeOnly)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
  }

  protected void setReportDBHelper(ReportDBHelperInterface reportDBHelper) {
    this.mReportDBHelper = reportDBHelper;
  }

  public ReportDBHelperInterface getReportDBHelper() {
    return this.mReportDBHelper;
  }

  protected void setMachineDBHelper(MachineDBHelperInterface machineDBHelper) {
    this.mMachineDBHelper = machineDBHelper;
  }

  public MachineDBHelperInterface getMachineDBHelper() {
    return this.mMachineDBHelper;
  }

  protected abstract Intent getMachineDetailIntent(Context context);

  protected abstract Intent getReportDetailIntent(Context context);

  protected abstract CommonMachineListFragment getMachineListFragment(Bundle extras);

  protected abstract CommonReportListFragment getReportListFragment(Bundle extras);

  protected abstract CommonReportFragment getReportDetailsFragment(Bundle extras);

  protected abstract CommonMachineDetailsFragment getMachineDetailsFragment(Bundle extras);

  protected abstract void deleteQrCodeFor(String machineUuid);

  protected abstract void startMeasurementFor(String machineUuid);

  protected abstract void requestEditTolerance(Bundle extras);

  protected abstract void selectedPicture(String machineUuid, ContentValues values);

  protected abstract void requestAddBarCode(Barcode barcode);

  protected abstract void requestFindBarCode(Barcode barcode);


  private ImageView mFullScreenControl;
  private ImageView mPrintControl;
  private ImageView mShareControl;
  private ImageView mViewPdfControl;

  /**
   * HIDDEN only removes the control from layout, leaving its tint and clickability as they were.
   * DISABLED and ENABLED both make it visible and differ in tint and clickability.
   */
  private enum ControlState {
    HIDDEN,
    DISABLED,
    ENABLED
  }

  protected void showControl(ImageView control, ControlState state) {
    if (control == null) return;

    switch (state) {
    case HIDDEN:
      // Visibility is set only when it differs from the current value, which avoids a redundant
      // layout change.
      if (control.getVisibility() != View.GONE) {
        control.setVisibility(View.GONE);
      }
      break;
    case DISABLED:
      // Disabling tints the icon light grey with SRC_IN and turns off focus and clicks, so the
      // control stays visible but does nothing.
      control.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_IN));
      control.setFocusable(false);
      control.setClickable(false);
      if (control.getVisibility() != View.VISIBLE) {
        control.setVisibility(View.VISIBLE);
      }
      break;
    case ENABLED:
      control.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.skf_blue), PorterDuff.Mode.SRC_IN));
      control.setFocusable(true);
      control.setClickable(true);
      if (control.getVisibility() != View.VISIBLE) {
        control.setVisibility(View.VISIBLE);
      }
      break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Bitmap _bitmap = null;

    // Each branch acts only on RESULT_OK, except the measurement branch, which checks only for
    // missing data. Codes matched by no branch go to the superclass.
    if (requestCode == EDIT_TOLERANCE_REQUEST) {
      if (resultCode == RESULT_OK) {
        Bundle extra = data.getExtras();
        requestEditTolerance(extra);
      }
    } else if (requestCode == REQ_ADD_BARCODE) {
      if (resultCode == RESULT_OK) {
        Barcode barcode = data.getParcelableExtra("EXTRA_BARCODE_KEY");
        requestAddBarCode(barcode);
      }
    } else if (requestCode == REQ_FIND_BARCODE) {
      if (resultCode == RESULT_OK) {
        Barcode barcode = data.getParcelableExtra("EXTRA_BARCODE_KEY");
        requestFindBarCode(barcode);
      }
    } else if (requestCode == SELECT_PICTURE) {
      if (resultCode == RESULT_OK) {
        // The UUID is read from the details fragment that onCreate installed, so the photo is tied
        // to the machine currently shown.
        CommonMachineDetailsFragment details =
            (CommonMachineDetailsFragment) getSupportFragmentManager().findFragmentByTag(CommonMachineDetailsFragment.TAG);

        String uuid = details.getMachineUuid();

        Uri selectedImage = data.getData();

        if (selectedImage == null) {
          // A camera capture started without an output URI returns no data URI and puts a
          // thumbnail Bitmap in the "data" extra instead.
          _bitmap = (Bitmap) data.getExtras().get("data");
        } else {
          if (data.getDataString() != null && data.getDataString().contains("docs.storage")) {
            //downloaded from google drive
            InputStream is = null;
            // This URI is read through the content resolver stream rather than a file path. If the
            // stream cannot be opened, the result is dropped and nothing is stored.
            try {
              is = getContentResolver().openInputStream(selectedImage);
            } catch (FileNotFoundException e) {
              e.printStackTrace();
              return;
            }

            _bitmap = BitmapFactory.decodeStream(is);
            try {
              is.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          } else {
            // Other URIs are resolved to a file path so the helper can rotate the decoded bitmap
            // using that same path.
            String path = ImageHelper.getPath(this, selectedImage);
            Bitmap bm = BitmapFactory.decodeFile(path);
            _bitmap = ImageHelper.getRotatedBitmap(path, bm);
          }
        }

        // The image is scaled to the report size and written under a newly generated file name.
        // Only the stored path, under the "photodata" key, goes to the subclass through
        // selectedPicture.
        String filename = ImageHelper.generateFilename();
        String fullImagePath = ImageHelper.generateFullPath(this, filename);

        Bitmap scaledBitmap = ImageHelper.scaleBitmap(_bitmap, ImageHelper.getReportSize());
        ImageHelper.storeImage(scaledBitmap, fullImagePath);

        Log.d(TAG, "photodata @ Details Activity " + fullImagePath);

        ContentValues values = new ContentValues();
        values.put("photodata", fullImagePath);

        this.selectedPicture(uuid, values);

      }
    } else if (requestCode >= SELECT_EXTRA_PICTURES &&
            requestCode <= SELECT_EXTRA_PICTURES + getResources().getInteger(R.integer.max_extra_report_photos) &&
            resultCode == RESULT_OK) {
      // extra report photos are not handled in the details activity
    } else if (requestCode == START_MEASUREMENT_REQUEST) {
      if (data == null || data.getExtras() == null) {
        return;
      }
      Bundle extra = data.getExtras();

      // The photo data is cleared before the Machine is returned, so the result Intent carries the
      // machine without its photo.
      Machine machine = extra.getParcelable(EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT);
      machine.setPhotoData(null);
      passMachineAndFinish(machine);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }

  }

  /**
   * The caller receives RESULT_OK with the Machine under EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT,
   * and this activity closes.
   */
  protected void passMachineAndFinish(Machine machine) {
    Intent extra = new Intent();
    extra.putExtra(EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT, machine);
    setResult(RESULT_OK, extra);
    finish();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Any single denial ends handling. An empty grantResults array, from an interrupted request,
    // ends it too.
    if (grantResults.length == 0) {
      return;
    }
    for (int grantResult : grantResults) {
      if (grantResult == PackageManager.PERMISSION_DENIED) {
        return;
      }
    }

    // Only the barcode permission request resumes its action once everything is granted. For that
    // code, the scanner starts as if onLaunchQrReader had been called again.
    if (requestCode == REQ_ADD_BARCODE) {
      startActivityForResult(new Intent(this, BarcodeReaderActivity.class), REQ_ADD_BARCODE);
    }
  }

  @Override
  public void onMachineInformation(Machine details) {
  }

  @Override
  public void onSelectedMachineReports(String uuid) {
    Bundle extra = new Bundle();
    extra.putString("ARG_MACHINE_UUID", uuid);

    setRightAction(null, null);
  }

  @Override
  public void onReportSelected(boolean isRead, long reportId) {
    Bundle extra = new Bundle();
    extra.putLong("ARG_REPORT_ID", reportId);
    setRightAction(null, null);
  }


  @Override
  public void onScanQrCode() {
  }

  @Override
  public void onLaunchQrReader(boolean hasQrTag) {
    // With no tag on the machine, a scanner is started to add one. Otherwise the user is asked to
    // confirm removing the existing tag.
    if (!hasQrTag) {
      // Runtime permission checks apply only from API 23. If the camera permission is missing, the
      // request returns early, and the scan resumes in onRequestPermissionsResult under
      // REQ_ADD_BARCODE.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        String[] permissions = {Manifest.permission.CAMERA};
        if (!hasPermissions(permissions)) {
          ActivityCompat.requestPermissions(this, permissions, REQ_ADD_BARCODE);
          return;
        } else {
          startActivityForResult(new Intent(this, BarcodeReaderActivity.class), REQ_ADD_BARCODE);
        }
      } else {
        startActivityForResult(new Intent(this, BarcodeReaderActivity.class), REQ_ADD_BARCODE);
      }
    } else {
      CommonMachineDetailsFragment details =
          (CommonMachineDetailsFragment) getSupportFragmentManager().findFragmentByTag(CommonMachineDetailsFragment.TAG);

      // The UUID is read before the dialog opens, so the positive button deletes the tag of the
      // machine that was shown when the dialog appeared.
      final String machineUuid = details.getMachineUuid();

      SkfAlertDialog.Builder builder = new SkfAlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
              .setTitle(getString(R.string.RemoveQRCodeKey))
              .setMessage(getString(R.string.RemoveQRCodeKey))
              .setNegativeButton(getString(R.string.CancelKey), null)
              .setPositiveButton(getString(R.string.YesKey), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  deleteQrCodeFor(machineUuid);
                }
              });

      builder.create().show();
    }

  }

  @Override
  public void onPhotoRequest() {
    // -1 routes the chooser result to SELECT_PICTURE, the main machine photo.
    pickedPhotoIndex = -1;

    if (isCameraAndStoragePermissionGranted()) {
      pickPhoto();
    }
  }

  @Override
  public void onPhotosRequest(int photoIndex) {
    // A slot index n sends the chooser result back under SELECT_EXTRA_PICTURES + n.
    pickedPhotoIndex = photoIndex;

    if (isCameraAndStoragePermissionGranted()) {
      pickPhoto();
    }
  }

  @Override
  public void onEditThermalGrowthCompensation() {
  }

  @Override
  public void onUpdateCouplingDiameter() {
  }

  @Override
  public void onUpdateLiveChocks() {
  }

  @Override
  public void onUpdateDistances() {
  }

  @Override
  public void onEditTolerances(int couplingType) {
  }

  @Override
  public void onCloseReportsList() {
  }

  @Override
  public void onEditReport(boolean hasSignature) {
    Log.w(TAG, "onEditReport is not used in the details activity");
  }

  @Override
  public void onSignatureRequest() {
  }

  @Override
  public void onCreatePdf(View view) {
    Log.w(TAG, "onCreatePdf is not used in the details activity");
  }

  @Override
  public void onShare(View... view) {
    Log.w(TAG, "onShare is not used in the details activity");
  }

  /**
   * Below API 23 this returns true without checking. From API 23 a missing permission triggers a
   * request with code 1 and returns false, so the photo chooser opens only when both permissions
   * are already held.
   */
  public boolean isCameraAndStoragePermissionGranted() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
      if (!hasPermissions(permissions)) {
        ActivityCompat.requestPermissions(this, permissions, 1);
        return false;
      }
    }

    return true;
  }

  /**
   * A chooser is built from a gallery GET_CONTENT intent for any image type, with camera capture
   * added as an extra initial option.
   */
  private void pickPhoto() {
    Intent galleryIntent = new Intent();
    galleryIntent.setType("image/*");
    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    Intent result = Intent.createChooser(galleryIntent, getResources().getString(R.string.MachineInfoSelectPhotoKey));
    result.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});

    // An index below -1 starts nothing. The index is reset afterward either way.
    if (pickedPhotoIndex == -1) {
      startActivityForResult(result, SELECT_PICTURE);
    } else if (pickedPhotoIndex > -1) {
      startActivityForResult(result, SELECT_EXTRA_PICTURES + pickedPhotoIndex);
    }

    pickedPhotoIndex = -1;
    getAnalytics().getApplicationApi().sendScreen(getString(R.string.analytics_take_photo));
  }
}
