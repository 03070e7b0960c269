package com.soltador.common.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentValues;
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
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.vision.barcode.Barcode;
import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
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
import com.soltador.common.helper.ReportHelper;
import com.soltador.common.helper.SimpleAnimationListener;
import com.soltador.common.view.SkfAlertDialog;
import com.soltador.common.view.WeightAnimateableRelativeLayout;
import com.soltador.objects.Machine;
import com.soltador.utilities.ImageHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Base common functions for the machine list and its machine and report details */
@SuppressWarnings("Convert2Diamond")
public abstract class CommonMachineLibraryActivity extends ToolbarActivity
        implements IMachineInfoFragment.IMachineInformationFragmentListener,
                   CommonMachineListFragment.OnMachineListListener, CommonReportListFragment.OnReportListListener,
        CommonEditReportFragment.IFragmentListener, IReportFragmentListener, IPhotoRequester {
    /** EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT */
    public static final String EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT = "EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT";

    /** The request code for editing a tolerance */
    protected static final int EDIT_TOLERANCE_REQUEST = 8;
    /** The request code for adding a barcode */
    protected static final int REQ_ADD_BARCODE = 3;
    /** The request code for looking for a barcode */
    protected static final int REQ_FIND_BARCODE = 4;
    /** The request code for getting a machine picture */
    protected static final int SELECT_PICTURE = 7;
    /** Starting request code for getting extra report photos from the picture library */
    protected static final int SELECT_EXTRA_PICTURE = 23721;
    /**
     * Request codes must stay distinct from each other, from the permission codes 60 and 61, and
     * from the extra-photo range.
     */
    public static final int REQ_EDIT_THERMAL_GROWTH = 837;
    public static final int REQ_EDIT_TOLERANCES = 838;
    public static final int REPORT_DETAILS_RESULT = 6429;
    public static final int START_MEASUREMENT_REQUEST = 3260;
    /**
     * Handled in onActivityResult to check whether the edited report was signed.
     */
    protected static final int REQ_EDIT_REPORT = 17267;

    /** REQUEST_VIEW_PDF_PERMISSIONS */
    private static final int REQUEST_VIEW_PDF_PERMISSIONS = 60;
    /** REQUEST_SHARE_REPORT_PERMISSIONS */
    private static final int REQUEST_SHARE_REPORT_PERMISSIONS = 61;

    /** Indicates whether or not we're on a smaller screen size or not */
    protected boolean isSmallScreen;

    /** The currently shown list type */
    private Types mCurrentListType;
    /** The currently shown content type */
    private Types mCurrentContentType;

    /** The animation set */
    private AnimatorSet mCurrentAnimatiorSet = null;
    /** The container for the list to be animated */
    private WeightAnimateableRelativeLayout mAnimListContainer;
    /** The container for the content to be animated */
    private WeightAnimateableRelativeLayout mAnimContentContainer;
    /** The control to expand the content to take the full width of the screen */
    private AppCompatImageView mFullScreenControl;
    /** The control to share/email the report */
    private AppCompatImageView mShareControl;
    /** The control to view PDF */
    private AppCompatImageView mViewPdfControl;
    /** The control to print */
    private AppCompatImageView mPrintControl;

    /** The class's tag */
    private static final String TAG = "CommonMachineLibraryActivity";

    private TksaApplication mApplication;
    //Fields are set up in child classes
    /** The report db helper */
    private ReportDBHelperInterface mReportDBHelper;
    /** The machine db helper */
    private MachineDBHelperInterface mMachineDBHelper;


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        mApplication = (TksaApplication) getApplication();

        // Landscape-only builds lock to sensor landscape here and again on each configuration
        // change.
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        setupToolbar(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setToolbarTitle(getResources().getString(R.string.MachinesKey));
        setToolbarSubTitle(null);
        setBackText(getResources().getString(R.string.MainMenuKey));
        setRightAction(null, null);

        //Determine if we're on the small screen
        isSmallScreen = !(findViewById(R.id.content_container) != null);

        // A single pane holds only the list. Content there opens in a separate activity, so only
        // the large screen sets up content at start.
        if (!isSmallScreen) {
            changeListTo(Types.MACHINE);
            changeContentTo(Types.MACHINE);
        }
        else {
            changeListTo(Types.MACHINE);
        }

        // The weight-animated wrapper is the parent of the container, not the container itself.
        mAnimListContainer = (WeightAnimateableRelativeLayout) findViewById(R.id.list_container).getParent();

        if (!isSmallScreen) {
            //Set up fullscreen button
            mAnimContentContainer = (WeightAnimateableRelativeLayout) findViewById(R.id.content_container).getParent();
            mFullScreenControl = (AppCompatImageView) findViewById(R.id.fullscreen_control);
            mFullScreenControl.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    setFullscreenContent();
                }
            });
            // changeContentTo ran above while these control fields were still null, so its
            // showControl calls did nothing. The HIDDEN states set here are what the user sees
            // until the next content change.
            showControl(mFullScreenControl, CommonMachineLibraryActivity.ControlState.HIDDEN);

            //Set up print control button
            mPrintControl = (AppCompatImageView) findViewById(R.id.print_control);
            mPrintControl.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {

                }
            });
            showControl(mPrintControl, ControlState.HIDDEN);

            //Set up share control button
            mShareControl = (AppCompatImageView) findViewById(R.id.share_control);
            mShareControl.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    // From API 23 storage permission is granted at runtime; below that it was
                    // granted at install.
                    if (Build.VERSION.SDK_INT >= 23) { //Handle Request Permissions at Runtime for API 23 && higher
                        final String[] permissionsRequired = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (!hasPermissions(permissionsRequired)) {
                            // The request code sends the grant to the share case in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(CommonMachineLibraryActivity.this, permissionsRequired,
                                    REQUEST_SHARE_REPORT_PERMISSIONS);
                        }
                        else {
                            onShare(getShareableReportPages());
                        }
                    }
                    else { //Handle permissions at Installation for API 22 && lower
                        onShare(getShareableReportPages());
                    }
                }
            });
            showControl(mShareControl, ControlState.HIDDEN);

            //Set up view PDF control button
            mViewPdfControl = (AppCompatImageView) findViewById(R.id.viewpdf_control);
            mViewPdfControl.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        final String[] permissionsRequired = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (!hasPermissions(permissionsRequired)) {
                            // The request code sends the grant to the PDF case in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(CommonMachineLibraryActivity.this, permissionsRequired,
                                    REQUEST_VIEW_PDF_PERMISSIONS);
                        }
                        else {
                            CommonReportFragment frag = getReportDetailsFragment(null);
                            ReportHelper helper = frag.getReportHelper();
                            helper.showPdf(CommonMachineLibraryActivity.this, getShareableReportPages());
                        }
                    }
                    else {
                        CommonReportFragment frag = getReportDetailsFragment(null);
                        ReportHelper helper = frag.getReportHelper();
                        helper.showPdf(CommonMachineLibraryActivity.this, getShareableReportPages());
                    }
                }
            });
            showControl(mViewPdfControl, ControlState.HIDDEN);
        }
    }

    @Override public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The landscape lock is applied again after every configuration change.
        if (getResources().getBoolean(R.bool.landscapeOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override public void onBackPressed() {
        // Back first leaves full-screen mode. On a large screen a content weight above 70 (full
        // screen is 100) means this press only animates back to the 30/70 split. The press falls
        // through to the normal back handling only on a small screen or when already split.
        if (!(isSmallScreen ? false : mAnimContentContainer.getWeight() > 70f)) {
            if (!isSmallScreen) {
                if (getCurrentContentType() == Types.MACHINE) {
                    //Un-select the currently selected machine
                    String uuid = getMachineDetailsFragment(null).getMachineUuid();
                    getMachineListFragment(null).toggleSelected(uuid);
                }
            }

            super.onBackPressed();
        }
        else {
            goToSplitScreen();
        }
    }

    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == CommonMachineLibraryActivity.EDIT_TOLERANCE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                requestEditTolerance(data.getExtras());
            }
        }
        else if (requestCode == CommonMachineLibraryActivity.REQ_ADD_BARCODE) {
            //Barcode read
            if (resultCode == Activity.RESULT_OK) {
                // The barcode comes back under the extra name EXTRA_BARCODE_KEY.
                final Barcode barcode = data.getParcelableExtra("EXTRA_BARCODE_KEY");
                requestAddBarCode(barcode);
            }
        }
        else if (requestCode == CommonMachineLibraryActivity.REQ_FIND_BARCODE) {
            //Barcode read
            if (resultCode == Activity.RESULT_OK) {
                final Barcode barcode = data.getParcelableExtra("EXTRA_BARCODE_KEY");
                requestFindBarCode(barcode);
            }
        }
        else if (requestCode == CommonMachineLibraryActivity.SELECT_PICTURE) {
            //Choosing a picture
            if (resultCode == Activity.RESULT_OK) {
                // The machine is resolved before the image is stored, so the path is attached to
                // the machine shown now.
                final String uuid = getMachineDetailsFragment(null).getMachineUuid();

                // This may be null when the picked image could not be read.
                Bitmap bm = extractBitmapFromResult(data);

                String filename = ImageHelper.generateFilename();
                String fileLocation = ImageHelper.generateFullPath(this, filename);

                //store the bitmap in the required size
                ImageHelper.storeImage(ImageHelper.scaleBitmap(bm, ImageHelper.getReportSize()), fileLocation);

                Log.d(TAG, "photodata @ machineLibrary " + fileLocation);

                //Create a new set of values and insert the picture data
                final ContentValues values = new ContentValues();
                // Only the file path is stored under photodata, not the image bytes.
                values.put("photodata", fileLocation);

                selectedPicture(uuid, values);
            }
        }
        //Check if someone picked a photo from the library in the report for editing
        else if (requestCode >= SELECT_EXTRA_PICTURE &&
                requestCode <= SELECT_EXTRA_PICTURE + getResources().getInteger(R.integer.max_extra_report_photos)
                && resultCode == Activity.RESULT_OK) {
            // Nothing to do here for extra report photos
        }
        else if (requestCode == CommonMachineLibraryActivity.START_MEASUREMENT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                final Bundle extras = data.getExtras();
                final Machine machine =
                        extras.getParcelable(CommonMachineLibraryActivity.EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT);

                // The machine picked in the details activity is handed on to this activity's own
                // caller, and this activity finishes.
                passMachineAndFinish(machine);
            }
        }
        else if (requestCode == CommonMachineLibraryActivity.REQ_EDIT_REPORT) {
            if (resultCode == RESULT_OK) {
                // A missing extra counts as not signed.
                boolean isSigned = data.getBooleanExtra("REPORT_WAS_SIGNED", false);
                if (isSigned) {
                    //The report was just signed
                    try {
                        // A signed report ends the ongoing measurement only when both ids match. A
                        // null anywhere in this chain is caught and logged, and the measurement is
                        // left as it was.
                        if (mApplication.getOngoingMeasurement().getId() == getReportDetailsFragment(null).getReport()
                                .getId()) {
                            //The report was signed on an ongoing measurement
                            //End the measurement
                            mApplication.setMeasurement(null);
                        }
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Getting Null Value at this line");
                    }
                }
            }
        }
        else {
            // Codes not matched above reach super. These include REPORT_DETAILS_RESULT,
            // REQ_EDIT_THERMAL_GROWTH, REQ_EDIT_TOLERANCES and the extra-photo codes without
            // RESULT_OK.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                                     final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any single denial aborts every follow-up action. An empty grantResults array, from an
        // interrupted request, aborts them too.
        if (grantResults.length == 0) {
            return;
        }
        for (Integer aResult : grantResults) {
            if (aResult == PackageManager.PERMISSION_DENIED) {
                return; //Exit from this method since the permission is denied
            }
        }

        switch (requestCode) {
            // REQ_ADD_BARCODE and REQ_FIND_BARCODE double as permission request codes, so a grant
            // here resumes the camera action that asked for it. Request code 1, used by
            // isStoragePermissionGranted, has no case, so nothing reopens the photo picker after
            // that grant.
            case REQ_ADD_BARCODE:
                // Need to start the camera
                startActivityForResult(new Intent(CommonMachineLibraryActivity.this, BarcodeReaderActivity.class),
                        CommonMachineLibraryActivity.REQ_ADD_BARCODE);
                break;
            case CommonMachineLibraryActivity.REQ_FIND_BARCODE:
                onScanQrCode(); //Rerun the scan qr code request
                break;
            case REQUEST_VIEW_PDF_PERMISSIONS:
                CommonReportFragment frag = getReportDetailsFragment(null);
                ReportHelper helper = frag.getReportHelper();
                helper.showPdf(CommonMachineLibraryActivity.this, getShareableReportPages());
                break;
            case REQUEST_SHARE_REPORT_PERMISSIONS:
                onShare(getShareableReportPages());
                break;
        }
    }

    /**
     * (non-Javadoc)
     * @see IMachineInfoFragment.IMachineInformationFragmentListener#onLaunchQrReader(boolean)
     */
    @Override
    public void onLaunchQrReader(final boolean valueSet) {
        // Handling single permission result
        boolean isPermissionGranted;

        if (Build.VERSION.SDK_INT >= 23) { //Handle Request Permissions at Runtime for API 23 && higher
            final String[] permissionsRequired = new String[]{Manifest.permission.CAMERA};
            isPermissionGranted = hasPermissions(permissionsRequired); //checks if all permissions are granted

            //if not granted asks for permission
            if (!isPermissionGranted && !valueSet) {
                // When permission has to be requested, the reader is not started now. It starts
                // from onRequestPermissionsResult under REQ_ADD_BARCODE. This request is not made
                // when valueSet is true, since removing a code needs no camera.
                ActivityCompat
                        .requestPermissions(this, permissionsRequired, CommonMachineLibraryActivity.REQ_ADD_BARCODE);
            }
        }
        else {
            // Assume the permissions were granted once requested at installation
            isPermissionGranted = true;
        }

        // Need to start the camera
        if (!valueSet && isPermissionGranted) {
            startActivityForResult(new Intent(this, BarcodeReaderActivity.class), REQ_ADD_BARCODE);
        }
        // Need to warn/remove the Qr Code
        else if (valueSet) {
            // The uuid is read now, so the dialog deletes the code of the machine shown when it
            // opened.
            final String uuid = getMachineDetailsFragment(null).getMachineUuid();
            new SkfAlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.RemoveQRCodeKey)).setMessage(getString(R.string.RemoveQRCodeKey))
                    .setNegativeButton(getString(R.string.CancelKey), null)
                    .setPositiveButton(getString(R.string.YesKey), new DialogInterface.OnClickListener() {
                        @Override public void onClick(final DialogInterface dialog, final int which) {
                            deleteQrCodeFor(uuid);
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * (non-Javadoc)
     * @see CommonMachineListFragment.OnMachineListListener#onSelectedMachine(String)
     */
    @Override
    public void onSelectedMachine(final String machineUuid) {
    }

    /**
     * (non-Javadoc)
     * @see CommonMachineListFragment.OnMachineListListener#onSelectedMachineReports(String)
     */
    @Override
    public void onSelectedMachineReports(final String machineUuid) {
        // Bring up the report list
        Bundle args = new Bundle();
        args.putString("ARG_MACHINE_UUID", machineUuid);

        // The report list goes onto the back stack, so back returns to the machine list.
        changeListTo(CommonMachineLibraryActivity.Types.REPORT, true, true, args);
        setRightAction(null, null);
    }

    /**
     * (non-Javadoc)
     * @see IMachineInfoFragment.IMachineInformationFragmentListener#onScanQrCode()
     */
    @Override
    public void onScanQrCode() {
        final String[] permissionsRequired = new String[]{Manifest.permission.CAMERA};
        if (!hasPermissions(permissionsRequired)) {
            ActivityCompat.requestPermissions(this, permissionsRequired, REQ_FIND_BARCODE);
        }
        else {
            startActivityForResult(new Intent(this, BarcodeReaderActivity.class), REQ_FIND_BARCODE);
        }
    }

    /**
     * (non-Javadoc)
     * @see CommonReportListFragment.OnReportListListener#onCloseReportsList()
     */
    @Override
    public void onCloseReportsList() {
        onBackPressed();
    }

    /**
     * (non-Javadoc)
     * @see CommonReportListFragment.OnReportListListener#onReportSelected(boolean,
     *            long)
     */
    @Override
    public void onReportSelected(final boolean isRead, final long reportId) {
        final Bundle args = new Bundle();
        Log.d(TAG, "onReportSelected: id " + reportId);
        // The selected report id is also kept in a global for code outside this activity.
        GlobalValues.mMachineLibraryReportID = reportId;
        args.putLong("ARG_REPORT_ID", reportId);

        // Report content is not added to the back stack, so back does not step through viewed
        // reports.
        changeContentTo(CommonMachineLibraryActivity.Types.REPORT, false, false, args);
        setRightAction(null, null);
    }

    /**
     * (non-Javadoc)
     * @see CommonEditReportFragment.IFragmentListener#onShare(View...)
     */
    @Override
    public void onShare(final View... viewsToShare) {
        final CommonReportFragment fragment = getReportDetailsFragment(null);
        // Sharing happens only while the report fragment is visible; otherwise the call does
        // nothing.
        if (fragment.isVisible()) {
            final ReportHelper rh = fragment.getReportHelper();
            rh.shareReport(this, viewsToShare);
        }
    }

    /**
     * (non-Javadoc)
     * @see CommonEditReportFragment.IFragmentListener#onCreatePdf(View)
     */
    @Override
    public void onCreatePdf(final View viewToPdf) {
    }

    /**
     * (non-Javadoc)
     * @see com.soltador.common.fragment.CommonEditReportFragment.IFragmentListener#onEditReport(boolean)
     */
    @Override
    public void onEditReport(final boolean hasSignature) {
    }

    /**
     * @see com.soltador.common.fragment.IMachineInfoFragment.IMachineInformationFragmentListener#onEditTolerances
     */
    @Override
    public void onEditTolerances(final int currentCoupling) {
    }

    /**
     * @see com.soltador.common.fragment.IMachineInfoFragment.IMachineInformationFragmentListener#onEditThermalGrowthCompensation
     */
    @Override
    public void onEditThermalGrowthCompensation() {

    }

    @Override
    public void onPhotoRequest() {
        // -1 selects the machine picture rather than an extra report photo.
        pickPhotoIfHasPermission(-1);
    }

    @Override
    public void onMachineInformation(final Machine machine) {

    }

    @Override
    public void onSignatureRequest() {

    }

    @Override
    public void onUpdateDistances() {

    }

    @Override
    public void onUpdateLiveChocks() {

    }

    @Override
    public void onUpdateCouplingDiameter() {

    }

    /**
     * (non-Javadoc)
     * @see com.soltador.common.fragment.IReportFragmentListener#onPhotosRequest(int)
     */
    @Override
    public void onPhotosRequest(final int index) {
        // The index is passed on as the request value; only -1 opens the picker.
        pickPhotoIfHasPermission(index);
    }

    /**
     * Subclasses set the helpers; the getters return null until then.
     */
    protected void setReportDBHelper(final ReportDBHelperInterface helper) {
        mReportDBHelper = helper;
    }

    protected void setMachineDBHelper(final MachineDBHelperInterface helper) {
        mMachineDBHelper = helper;
    }

    /**
     * Gets the views that we want to share
     * @return An array of android.view.View with the pages that can be shared
     */
    protected View[] getShareableReportPages() {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.report_view);
        // The first child of report_view is taken as the container holding one child view per
        // report page.
        final LinearLayout pages = (LinearLayout) layout.getChildAt(0); //The linear layout should have only one child

        final List<View> shareablePages = new ArrayList<View>();

        for (int i = 0; i < pages.getChildCount(); i++) {
            shareablePages.add(pages.getChildAt(i));
        }

        //Remove the extra photos page view if it doesn't exist
        //First get the view for the extra report photos page
        final View extraPhotosPage = layout.findViewById(R.id.report_extra_photos_page);
        // Removing the last entry relies on the extra photos page being the last child of the
        // pages layout.
        if (extraPhotosPage.getVisibility() != View.VISIBLE) {
            //The extra photos page should be removed from the list of viewable pages and not shared/PDF'd
            shareablePages.remove(shareablePages.size() - 1);
        }

        return shareablePages.toArray(new View[shareablePages.size()]);
    }

    protected void changeListTo(final Types newType) {
        changeListTo(newType, false, false, null);
    }

    protected void changeListTo(final Types newType,
                                final boolean addToBackStack,
                                final boolean doAnimation,
                                final Bundle args) {
        // The type is recorded before the commit, and the commit runs asynchronously.
        mCurrentListType = newType;

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (newType == Types.REPORT) {
            if (doAnimation) {
                ft.setCustomAnimations(R.animator.slide_left_enter, R.animator.slide_left_exit);
            }
            // The tag lets the fragment be found again through the fragment manager.
            ft.replace(R.id.list_container, getReportListFragment(args), CommonReportListFragment.TAG);

            if (addToBackStack) {
                ft.addToBackStack(CommonReportListFragment.TAG);
            }
        }
        else if (newType == Types.MACHINE) {
            if (doAnimation) {
                ft.setCustomAnimations(R.animator.slide_left_enter, R.animator.slide_left_exit);
            }
            ft.replace(R.id.list_container, getMachineListFragment(args), CommonMachineListFragment.TAG);

            if (addToBackStack) {
                ft.addToBackStack(CommonMachineListFragment.TAG);
            }
        }

        // commit() throws if called after the activity state was saved.
        ft.commit();
    }

    protected void changeContentTo(final Types newType) {
        changeContentTo(newType, false, false, null);
    }

    protected void changeContentTo(final Types newType,
                                   final boolean addToBackStack,
                                   final boolean doAnimation,
                                   final Bundle args) {
        Log.d(TAG, "changeContentTo(" + newType + ", " + addToBackStack + ", " + doAnimation + ", " +
                (args != null ? "args" : args) + ")");

        mCurrentContentType = newType;
        //When there is no content fragment (ie: on a device that doesn't allow for split screen mode) go to the new activity
        if (!isSmallScreen) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            if (newType == Types.REPORT) {
                // Reports can be shared, shown as PDF and expanded; the print control always stays
                // hidden.
                showControl(mPrintControl, CommonMachineLibraryActivity.ControlState.HIDDEN);
                showControl(mShareControl, ControlState.ENABLED);
                showControl(mViewPdfControl, ControlState.ENABLED);
                showControl(mFullScreenControl, ControlState.ENABLED);
                CommonReportFragment fragment = getReportDetailsFragment(args);

                // A fragment already attached is shown rather than replaced, so its state survives
                // the switch.
                if (!fragment.isAdded()) {
                    ft.replace(R.id.content_container, fragment, CommonReportFragment.TAG);
                }
                else {
                    ft.show(fragment);
                }
            }
            else if (newType == Types.MACHINE) {
                showControl(mPrintControl, CommonMachineLibraryActivity.ControlState.HIDDEN);
                showControl(mShareControl, CommonMachineLibraryActivity.ControlState.HIDDEN);
                showControl(mViewPdfControl, CommonMachineLibraryActivity.ControlState.HIDDEN);
                // Machine details only allow expanding; share and PDF apply to reports.
                showControl(mFullScreenControl, CommonMachineLibraryActivity.ControlState.ENABLED);
                CommonMachineDetailsFragment fragment = getMachineDetailsFragment(args);

                if (!fragment.isAdded()) {
                    ft.replace(R.id.content_container, fragment, CommonMachineDetailsFragment.TAG);
                }
                else if (!fragment.isVisible()) {
                    ft.show(fragment);
                }
            }

            // Unlike changeListTo, this commit does not throw if the activity state was already
            // saved.
            ft.commitAllowingStateLoss();
        }
        else {
            //We're on a smaller screen, so we launch either a new machine or report details page depending on the type
            args.putString("type", newType.name());

            if (newType == Types.REPORT) {
                Intent intent = getReportDetailIntent(args);
                intent.putExtras(args);
                startActivityForResult(intent, REPORT_DETAILS_RESULT);
            }
            else if (newType == Types.MACHINE) {
                Intent intent = getMachineDetailIntent(args);
                intent.putExtras(args);
                // Machine details use START_MEASUREMENT_REQUEST, so a machine returned from there
                // is forwarded by passMachineAndFinish.
                startActivityForResult(intent, START_MEASUREMENT_REQUEST);
            }
        }
    }

    protected void passMachineAndFinish(final Machine machine) {
        final Intent data = new Intent();
        data.putExtra(EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT, machine);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    protected void setFullscreenContent() {
        if (isSmallScreen) { return; }
        else if (mAnimContentContainer.getWeight() == 70f) {
            goToFullScreen();
        }
        else {
            goToSplitScreen();
        }
    }

    protected void showControl(final ImageView control, final ControlState state) {
        // Null is allowed. Controls exist only on a large screen and are null before onCreate
        // assigns them.
        if (control == null) { return; }

        switch (state) {
            case HIDDEN:
                // Visibility is changed only when it differs, to avoid redundant updates.
                if (control.getVisibility() != View.GONE) {
                    control.setVisibility(View.GONE);
                }
                break;
            // DISABLED stays visible but greyed, and cannot be focused or clicked.
            case DISABLED:
                control.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN));
                control.setFocusable(false);
                control.setClickable(false);
                if (control.getVisibility() != View.VISIBLE) {
                    control.setVisibility(View.VISIBLE);
                }
                break;
            case ENABLED:
                control.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.skf_blue),
                        PorterDuff.Mode.SRC_IN));
                control.setFocusable(true);
                control.setClickable(true);
                if (control.getVisibility() != View.VISIBLE) {
                    control.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Returns a {@link Bitmap} from the given picker/camera result, if possible.
     * @param data The result intent of the photo picker or camera
     * @return A {@link Bitmap} with the picked photo, or <code>null</code> if it could not be read
     */
    private Bitmap extractBitmapFromResult(final Intent data) {
        final Uri imageUri = data.getData();
        Bitmap bm;

        if (imageUri == null) {
            final Bundle extras = data.getExtras();
            // A camera result with no output file carries a thumbnail bitmap in the data extra.
            bm = (Bitmap) extras.get("data");
        }
        // Images from the documents storage provider are read through the content resolver
        else if (data.getDataString() != null && data.getDataString().contains("docs.storage")) {

            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(imageUri);
                bm = BitmapFactory.decodeStream(in);
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
                // A missing file gives null, not an exception.
                bm = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            // Other URIs are resolved to a file path and rotated using that file's orientation.
            final String filePath = ImageHelper.getPath(this, imageUri);
            Bitmap bitm = BitmapFactory.decodeFile(filePath);
            bm = ImageHelper.getRotatedBitmap(filePath, bitm);
        }

        return bm;
    }

    /**
     * SLIDES IN THE FULLSCREEN CONTENT
     */
    private void goToFullScreen() {
        Log.d(TAG, "goToFullScreen()");

        // AnimatorSet.cancel() fires the old set's onAnimationEnd, which nulls this field. That
        // happens before the new set is assigned below, so the new set is never cleared by it. The
        // new animators start from the current weights, so reversing mid-way carries on without a
        // jump.
        if (mCurrentAnimatiorSet != null && mCurrentAnimatiorSet.isRunning()) {
            mCurrentAnimatiorSet.cancel();
        }

        // Full screen gives the list weight 0 and the content weight 100.
        ObjectAnimator leftAnim = ObjectAnimator.ofFloat(mAnimListContainer, "weight",
                mAnimListContainer.getWeight(), 0f);
        ObjectAnimator rightAnim = ObjectAnimator.ofFloat(mAnimContentContainer, "weight",
                mAnimContentContainer.getWeight(), 100f);

        mCurrentAnimatiorSet = new AnimatorSet();
        mCurrentAnimatiorSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        mCurrentAnimatiorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        mCurrentAnimatiorSet.playTogether(leftAnim, rightAnim);
        mCurrentAnimatiorSet.addListener(new SimpleAnimationListener() {

            @Override public void onAnimationEnd(final Animator animation) {
                // The icon changes only when the animation ends, so it shows the state actually
                // reached.
                mFullScreenControl.setImageResource(R.drawable.ic_fullscreen_exit_skfblue_48dp);
                mCurrentAnimatiorSet = null;
            }
        });
        mCurrentAnimatiorSet.start();
    }

    private void goToSplitScreen() {
        Log.d(TAG, "goToSplitScreen()");

        if (mCurrentAnimatiorSet != null && mCurrentAnimatiorSet.isRunning()) {
            mCurrentAnimatiorSet.cancel();
        }

        // The split gives the list weight 30 and the content weight 70. setFullscreenContent
        // compares against that 70.
        ObjectAnimator leftAnim = ObjectAnimator.ofFloat(mAnimListContainer, "weight",
                mAnimListContainer.getWeight(), 30f);
        ObjectAnimator rightAnim = ObjectAnimator.ofFloat(mAnimContentContainer, "weight",
                mAnimContentContainer.getWeight(), 70f);

        mCurrentAnimatiorSet = new AnimatorSet();
        mCurrentAnimatiorSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        mCurrentAnimatiorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        mCurrentAnimatiorSet.playTogether(leftAnim, rightAnim);
        mCurrentAnimatiorSet.addListener(new SimpleAnimationListener() {

            @Override public void onAnimationEnd(final Animator animation) {
                mFullScreenControl.setImageResource(R.drawable.ic_fullscreen_skfblue_48dp);
                mCurrentAnimatiorSet = null;
            }
        });
        mCurrentAnimatiorSet.start();
    }

    /**
     * Helper method to provide the user an option to select a photo either from
     * the gallery or via camera.
     */
    private void pickPhoto(final int request) {
        // Sending side
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");

        galleryIntent.setAction(Intent.ACTION_GET_CONTENT); // Launch the gallery to select a photo
        // Camera.
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        // The gallery picker is the main choice, and the camera is offered as an extra initial
        // intent.
        final Intent chooserIntent =
                Intent.createChooser(galleryIntent, getResources().getString(R.string.MachineInfoSelectPhotoKey));

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});

        // Only -1 starts the chooser, using SELECT_PICTURE. The result is handled in
        // onActivityResult.
        if (request == -1) { startActivityForResult(chooserIntent, SELECT_PICTURE); }

        // The analytics screen is sent for every call, whatever the request value.
        getAnalytics().getApplicationApi()
                .sendScreen(getResources().getString(R.string.analytics_take_photo));
    }

    private void pickPhotoIfHasPermission(final int request) {
        // When permission is missing, the request is made and nothing else happens; the user has
        // to ask again after granting.
        if (isStoragePermissionGranted()) {
            pickPhoto(request);
        }
    }

    /**
     * These are called both with null args, when only the current instance is needed, and with
     * args when new content is shown.
     */
    protected abstract CommonMachineListFragment getMachineListFragment(final Bundle args);

    protected abstract CommonReportListFragment getReportListFragment(final Bundle args);

    protected abstract CommonMachineDetailsFragment getMachineDetailsFragment(final Bundle args);

    protected abstract CommonReportFragment getReportDetailsFragment(final Bundle args);

    protected abstract void requestEditTolerance(final Bundle data);

    protected abstract void selectedPicture(final String uuid, final ContentValues values);

    protected abstract void removeSignature(final long reportID);

    protected abstract void deleteQrCodeFor(final String uuid);

    protected abstract void requestFindBarCode(final Barcode qrcode);

    protected abstract void requestAddBarCode(final Barcode qrcode);

    protected abstract Intent getReportDetailIntent(Bundle args);

    protected abstract Intent getMachineDetailIntent(Bundle args);

    /**
     * Returns null until a subclass calls setReportDBHelper.
     */
    public ReportDBHelperInterface getReportDBHelper() {
        return mReportDBHelper;
    }

    public MachineDBHelperInterface getMachineDBHelper() {
        return mMachineDBHelper;
    }

    /**
     * Returns whether or not we should allow the user to jump straight into
     * photo selection or ask him for permission before if he hasn't given us one
     * @return Returns a bool, true if the permission is granted, false if it had to be requested
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            else {
                // Request code 1 is not handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else {
            //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Returns an enum describing which list is currently being shown
     * @return {@link Types}
     */
    public Types getCurrentListType() {
        return mCurrentListType;
    }

    /**
     * Returns an enum describing which content fragment is currently being shown
     * @return {@link Types}
     */
    public Types getCurrentContentType() {
        return mCurrentContentType;
    }

    /**
     * Tells which list and content fragment is shown; on a small screen it picks the details
     * activity.
     */
    public enum Types {
        REPORT,
        MACHINE
    }

    /**
     * Visual and input state for the toolbar controls used in showControl.
     */
    private enum ControlState {
        HIDDEN, DISABLED, ENABLED
    }

}
