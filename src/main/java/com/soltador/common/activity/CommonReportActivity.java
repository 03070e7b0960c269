/*
 * Base screen for viewing one report, whose id arrives as an intent extra and whose content sits
 * in a CommonReportFragment found by tag. On API 23 and later, the PDF, share and photo actions
 * first ask for storage write permission, and onRequestPermissionsResult replays the action that
 * asked once every requested permission is granted. Deleting and signature removal go through
 * confirmation dialogs and then call abstract methods a subclass provides. Deleting the report
 * that is the application's ongoing measurement also clears that measurement.
 */
package com.soltador.common.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CommonEditReportFragment;
import com.soltador.common.fragment.CommonReportFragment;
import com.soltador.common.fragment.IReportFragmentListener;
import com.soltador.common.helper.ReportDBHelperInterface;
import com.soltador.common.view.SkfAlertDialog;
import com.soltador.objects.Report;
import com.soltador.utilities.DialogUtil;
import com.soltador.utilities.Log;

public abstract class CommonReportActivity extends ToolbarActivity implements
										   IReportFragmentListener,
										   CommonEditReportFragment.IFragmentListener,
										   ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String TAG = CommonReportActivity.class.getSimpleName();

	/**
	 * Request codes for the picture chooser and the signature screen; their OK results need no
	 * further work in onActivityResult.
	 */
	private static final int ACTION_SELECT_PICTURE = 10;
	private static final int ACTION_MAKE_SIGNATURE = 11;
	/**
	 * Base for per-slot photo request codes: pickPhoto adds the slot index, so slot 0 uses this
	 * value and slot 3 uses this value plus 3. These codes are not matched in onActivityResult and
	 * go to super.
	 */
	private static final int ACTION_SELECT_EXTRA_PICTURE = 0x8BB5;

	protected static final int REQ_EDIT_REPORT = 12234;

	public static final String EXTRA_REPORT_ID = "EXTRA_REPORT_ID";

	public static final String REPORT_BUNDLE_KEY = "report";
	public static final int EDIT_REPORT = 2;

	/**
	 * Each code is mapped in onRequestPermissionsResult back to the action that asked; both photo
	 * codes lead to pickPhoto.
	 */
	private static final int REQUEST_VIEW_PDF_PERMISSIONS = 3;
	private static final int REQUEST_SHARE_REPORT_PERMISSIONS = 4;
	private static final int REQUEST_PICK_PHOTO_PERMISSIONS = 5;
	private static final int REQUEST_PICK_PHOTOS_PERMISSIONS = 6;

	/**
	 * Holds 0 when the intent lacks EXTRA_REPORT_ID; it is passed to the signature screen and
	 * compared with the ongoing measurement's id.
	 */
	protected long mReportId;

	private ReportDBHelperInterface mReportDBHelper;

	/**
	 * Photo slot for the next chooser launch: -1 means a single photo under ACTION_SELECT_PICTURE,
	 * and 0 or above selects an extra slot.
	 */
	private int mPhotoIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		// Locks to sensor-driven landscape when the resource flag marks this device as landscape
		// only; onConfigurationChanged repeats this.
		if (getResources().getBoolean(R.bool.landscapeOnly)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		setupToolbar(true);
		setToolbarTitle(getString(R.string.AppNamePrefixKey) +
						" - " +
						getString(R.string.AppNameSuffixKey));
		setToolbarSubTitle(null);

		mReportId = getIntent().getLongExtra(EXTRA_REPORT_ID, 0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getBoolean(R.bool.landscapeOnly)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_report, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// When one entry remains, the pop returns to the base view, so the up arrow and subtitle
		// are cleared first; with 2 entries they stay. With no entries the superclass handles
		// back.
		int count = getFragmentManager().getBackStackEntryCount();
		if (count > 0) {
			if (count <= 1) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				setToolbarSubTitle(null);
			}
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQ_EDIT_REPORT does work here; a picture or signature result that is not
		// RESULT_OK, and any other code including the extra-photo codes, falls through to super.
		if (requestCode == EDIT_REPORT) {
			// Nothing to handle here
		} else if (requestCode == ACTION_SELECT_PICTURE && resultCode == RESULT_OK) {
			// Nothing to handle here
		} else if (requestCode == ACTION_MAKE_SIGNATURE && resultCode == RESULT_OK) {
			// Nothing to handle here
		} else if (requestCode == REQ_EDIT_REPORT) {
			// A signed report that is also the ongoing measurement sets the global USER_SIGNED
			// flag to "YES" and ends the measurement; the catch covers a null ongoing measurement
			// and leaves both untouched.
			if (resultCode == RESULT_OK && data.getBooleanExtra("REPORT_WAS_SIGNED", false)) {
				try {
					if (((TksaApplication) getApplication()).getOngoingMeasurement().getId() == mReportId) {
						GlobalValues.USER_SIGNED = "YES";
						((TksaApplication) getApplication()).setMeasurement(null);
					}
				} catch (NullPointerException e) {
					// ongoing measurement == null
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Subclass storage steps: deleteReport runs after the delete dialog is confirmed,
	 * removeSignature after the signed-report warning is confirmed.
	 */
	protected abstract void deleteReport(long reportId);
	protected abstract void removeSignature(long reportId);

	@Override
	public void onPhotoRequest() {
		// Resetting makes pickPhoto use the single-picture code even if an earlier extra-slot
		// request never reached pickPhoto, for example because permission was denied.
		mPhotoIndex = -1;
		//------------------------------------------------
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String writePerm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			String[] permissions = new String[]{writePerm};
			if (!hasPermissions(permissions)) {
				ActivityCompat.requestPermissions(this, permissions, REQUEST_PICK_PHOTO_PERMISSIONS);
			} else {
				pickPhoto();
			}
		} else {
			pickPhoto();
		}
	}

	/**
	 * @param frontIndex index of the photo slot; -1 behaves like a single photo request.
	 */
	@Override
	public void onPhotosRequest(int frontIndex) {
		// Stored before the permission check so the slot still applies when pickPhoto runs later
		// from onRequestPermissionsResult.
		mPhotoIndex = frontIndex;
		//------------------------------------------------
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String writePerm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			String[] permissions = new String[]{writePerm};
			if (!hasPermissions(permissions)) {
				ActivityCompat.requestPermissions(this, permissions, REQUEST_PICK_PHOTOS_PERMISSIONS);
			} else {
				pickPhoto();
			}
		} else {
			pickPhoto();
		}
	}

	/**
	 * Puts the gallery picker and the camera into one chooser, launches it under a request code
	 * derived from mPhotoIndex, and records an analytics screen.
	 */
	private void pickPhoto() {
		Intent photoPickIntent = new Intent();
		photoPickIntent.setType("image/*");
		photoPickIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Camera
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		Intent chooserIntent = Intent.createChooser(photoPickIntent, getResources().getString(R.string.MachineInfoSelectPhotoKey));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
		if (mPhotoIndex == -1) {
			startActivityForResult(chooserIntent, ACTION_SELECT_PICTURE);
		} else if (mPhotoIndex > -1) {
			startActivityForResult(chooserIntent, ACTION_SELECT_EXTRA_PICTURE + mPhotoIndex);
			mPhotoIndex = -1;
		}
		getAnalytics().getApplicationApi().sendScreen(getString(R.string.analytics_take_photo));
	}

	@Override
	public void onSignatureRequest() {
		EditSignatureActivity.startActivityForResult(this, null, ACTION_MAKE_SIGNATURE, mReportId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		CommonReportFragment fragment = (CommonReportFragment) getSupportFragmentManager().findFragmentByTag(CommonReportFragment.TAG);
		int itemId = item.getItemId();
		if (itemId == R.id.view_pdf) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String writePerm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				String[] permissions = new String[]{writePerm};
				if (!hasPermissions(permissions)) {
					ActivityCompat.requestPermissions(this, permissions, REQUEST_VIEW_PDF_PERMISSIONS);
				} else {
					viewPdf();
				}
			} else {
				viewPdf();
			}
			return true;
		}
		//--------------------------------------------------------------------------------------
		if (itemId == R.id.share_report) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String writePerm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				String[] permissions = new String[]{writePerm};
				if (!hasPermissions(permissions)) {
					ActivityCompat.requestPermissions(this, permissions, REQUEST_SHARE_REPORT_PERMISSIONS);
				} else {
					shareReport();
				}
			} else {
				shareReport();
			}
			return true;
		}
		//--------------------------------------------------------------------------------------
		if (itemId == R.id.edit_report) {
			// A non-empty signature file path tells onEditReport that the report is signed.
			if (!TextUtils.isEmpty(fragment.getReport().getSignatureFile())) {
				onEditReport(true);
			} else {
				onEditReport(false);
			}
			return true;
		}
		//--------------------------------------------------------------------------------------
		if (itemId == R.id.delete_report) {
			// Deletes by the fragment's report id rather than by mReportId.
			onDeleteReport(fragment.getReport().getId());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The fragment's report helper renders the subclass pages from getPages; a missing fragment
	 * does nothing and a missing helper only logs.
	 */
	private void viewPdf() {
		CommonReportFragment fragment = (CommonReportFragment) getSupportFragmentManager().findFragmentByTag(CommonReportFragment.TAG);
		if (fragment != null) {
			if (fragment.getReportHelper() != null) {
				fragment.getReportHelper().showPdf(this, getPages());
			} else {
				Log.d(TAG, "INELSE");
			}
		}
	}

	private void shareReport() {
		CommonReportFragment fragment = (CommonReportFragment) getSupportFragmentManager().findFragmentByTag(CommonReportFragment.TAG);
		if (fragment != null && fragment.getReportHelper() != null) {
			fragment.getReportHelper().shareReport(this, getPages());
		}
	}

	/**
	 * Views rendered as report pages for both PDF viewing and sharing.
	 */
	protected abstract View[] getPages();

	//----------------------------------------------------------------------------------------------
	@Override
	public void onCreatePdf(View firstPage) {

	}

	private void saveThumbnail(Bitmap bitmap) {

	}

	/**
	 * The extra message appears only when the report being deleted is the ongoing measurement. On
	 * confirm the measurement is cleared before deleteReport runs and the activity finishes;
	 * Cancel just closes the dialog.
	 */
	private void onDeleteReport(final long reportId) {
		SkfAlertDialog.Builder builder = new SkfAlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
		if (((TksaApplication) getApplication()).isMeasurementOngoing() && ((TksaApplication) getApplication()).getOngoingMeasurement().getId() == reportId) {
			builder.setMessage(getResources().getString(R.string.DeleteCurrentReportKey));
		}
		builder.setTitle(getResources().getString(R.string.DeleteReportKey))
				.setNeutralButton(getResources().getString(R.string.CancelKey), null)
				.setPositiveButton(getResources().getString(R.string.DeleteReportKey), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (((TksaApplication) getApplication()).getOngoingMeasurement() != null && reportId == ((TksaApplication) getApplication()).getOngoingMeasurement().getId()) {
							((TksaApplication) getApplication()).setMeasurement(null);
						}
						deleteReport(reportId);
						finish();
					}
				});
		final AlertDialog dialog = builder.create();
		dialog.show();
		DialogUtil.fixDialogWidth(this, dialog);
	}

	@Deprecated
	private void onDeleteReport(final Report report) {
		SkfAlertDialog.Builder builder = new SkfAlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
		if (((TksaApplication) getApplication()).isMeasurementOngoing() && ((TksaApplication) getApplication()).getOngoingMeasurement().getId() == report.getId()) {
			builder.setMessage(getResources().getString(R.string.DeleteCurrentReportKey));
		}
		builder.setTitle(getResources().getString(R.string.DeleteReportKey))
				.setMessage(getResources().getString(R.string.ReportEditingSignedReportMsgKey))
				.setNeutralButton(getResources().getString(R.string.CancelKey), null)
				.setPositiveButton(getResources().getString(R.string.DeleteReportKey), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mReportDBHelper.delete(report.getId());
						if (((TksaApplication) getApplication()).getOngoingMeasurement() != null && report.getId() == ((TksaApplication) getApplication()).getOngoingMeasurement().getId()) {
							((TksaApplication) getApplication()).setMeasurement(null);
						}
						finish();
					}
				});
		final AlertDialog dialog = builder.create();
		dialog.show();
		DialogUtil.fixDialogWidth(this, dialog);
	}

	/**
	 * Empty here, yet both the edit menu item and showSignatureWarning call it, so a subclass
	 * override receives every edit request together with the signed state.
	 */
	@Override
	public void onEditReport(boolean hasSignature) {

	}

	/**
	 * Confirming removes the signature first and then calls onEditReport with false, so the edit
	 * proceeds as for an unsigned report.
	 */
	protected void showSignatureWarning(final long reportId) {
		new SkfAlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
				.setTitle(getResources().getString(R.string.ReportEditingSignedReportKey))
				.setMessage(getResources().getString(R.string.ReportEditingSignedReportMsgKey))
				.setNeutralButton(getResources().getString(R.string.CancelKey), null)
				.setPositiveButton(getResources().getString(R.string.ReportEditReportKey), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeSignature(reportId);
						onEditReport(false);
					}
				}).create().show();
	}

	@Override
	public void onShare(View... pages) {
	}

	@Deprecated
	public void setReportDBHelper(ReportDBHelperInterface helper) {
		mReportDBHelper = helper;
	}

	/**
	 * Replays the requesting action only when the results are non-empty and none is denied; the
	 * empty arrays of a cancelled request do nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length == 0) {
			return;
		}
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_DENIED) {
				return;
			}
		}
		switch (requestCode) {
			case REQUEST_VIEW_PDF_PERMISSIONS:
				viewPdf();
				break;
			case REQUEST_SHARE_REPORT_PERMISSIONS:
				shareReport();
				break;
			case REQUEST_PICK_PHOTO_PERMISSIONS:
			case REQUEST_PICK_PHOTOS_PERMISSIONS:
				pickPhoto();
				break;
		}
	}
}
