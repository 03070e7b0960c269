/*
 * Adapts the shared machine-library details screen to train machines by writing edits straight to
 * the machines, couplings and reports content providers. Tolerance results, picture changes, QR
 * tag assignment and removal, and report read flags are each written through content-resolver
 * updates keyed by a machine uuid or a row id. Starting a measurement runs a cursor loader on one
 * machine's uri. When that load finishes, the rows are rebuilt into a MachineTrain, which is
 * returned as the activity result before the activity finishes. The list, report and detail-intent
 * hooks return null here, and several callbacks only log or do nothing.
 */
package com.soltador.activity;

import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.vision.barcode.Barcode;
import com.soltador.common.activity.CommonMachineLibraryDetailsActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CommonMachineDetailsFragment;
import com.soltador.common.fragment.CommonMachineListFragment;
import com.soltador.common.fragment.CommonReportFragment;
import com.soltador.common.fragment.CommonReportListFragment;
import com.soltador.common.fragment.EditTolerancesFragment;
import com.soltador.common.view.SkfAlertDialog;
import com.soltador.train.R;
import com.soltador.train.fragment.MachineDetailsFragment;
import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.MachineTrainID;
import com.soltador.train.persistence.contract.MachineLibraryContract;
import com.soltador.train.persistence.providers.machines.MachinesProvider;
import com.soltador.train.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class MachineLibraryDetailsActivity extends CommonMachineLibraryDetailsActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "MachineLibraryDetailsActivity";

    /**
     * Loader id for the single-machine query started by startMeasurementFor; the three loader
     * callbacks switch on it, and any other id gets a null loader.
     */
    private static final int MACHINE_UUID_LOADER = 30001;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Stores the returned tolerance on the coupling it was edited for, by the coupling's
            // row id, as the library list does. Missing keys read as 0 or 0.0 from the Bundle.
            case REQ_EDIT_TOLERANCES:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    long couplingId = extras.getLong("coupling_id");
                    int index = extras.getInt("index");
                    double angularMisalignment = extras.getDouble("ang_err");
                    double maxOffset = extras.getDouble("offset_err");
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("toleranceRpm", extras.getString("speed"));
                    contentValues.put("toleranceIndex", index);
                    contentValues.put("toleranceAngle", angularMisalignment);
                    contentValues.put("toleranceOffset", maxOffset);
                    getContentResolver().update(ContentUris.withAppendedId(MachinesProvider.COUPLINGS_URI, couplingId),
                            contentValues, null, null);
                }
                break;
            case REQ_EDIT_THERMAL_GROWTH:
                // result is ignored here
                break;
            default:
                // Any other request code is handled by the base activity.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;
        switch (id) {

            case MACHINE_UUID_LOADER:
                // The uuid passed by startMeasurementFor is appended as a path segment to the
                // machines uri; with no selection or sort, the rows and their order are whatever
                // the provider returns for that path.
                loader = new CursorLoader(this, Uri.withAppendedPath(
                        MachinesProvider.MACHINES_URI, args.getString("ARG_MACHINE_UUID")), MachineLibraryContract.ALL_COLUMNS,
                        null, // selection
                        null, // selection args
                        null  // sort order
                );
                break;

            default:
                break;
        }

        return loader;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case MACHINE_UUID_LOADER:
                // The machine row comes first, then its couplings and components, told apart by
                // their columns as in the list path. An empty cursor sets no result and leaves the
                // activity open.
                if (data.moveToFirst()) {
                    MachineTrain machine = null;
                    do {
                        // Rows carrying a tagUUID column build the train, rows with diameter
                        // become couplings and rows with lengthF1ToF2 become components, each
                        // added to the train read most recently; rows with none of these columns
                        // are skipped.
                        if (data.getColumnIndex("tagUUID") != -1) {
                            machine = MachineTrain.fromLibraryCursor(data);
                        } else if (data.getColumnIndex("diameter") != -1) {
                            machine.addCoupling(new MachineCoupling(data));
                        } else if (data.getColumnIndex("lengthF1ToF2") != -1) {
                            machine.addComponent(new MachineComponent(data));
                        }
                    } while (data.moveToNext());
                    // MeasureActivity takes the train to measure from MachineTrainID.
                    new MachineTrainID(machine);
                    // Photo data is cleared before the train goes into the result intent, so the
                    // image is not carried in the returned extras.
                    machine.setPhotoData(null);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("EXTRA_SELECTED_MACHINE_FOR_MEASUREMENT", machine);
                    setResult(RESULT_OK, returnIntent);
                    // Finishing inside the load callback hands the train back to the caller with
                    // RESULT_OK.
                    finish();
                }
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case MACHINE_UUID_LOADER:
                // No cursor is held by this activity, so nothing needs releasing on reset.
                break;
        }

    }

    @Override
    public void onFragmentOnCreateOptionsMenu(Fragment fragmentOnCreateOptionsMenu) {
        //do nothing
    }

    @Override
    public void onEditTargetValues() {
        //no editing of target values are currently allowed
    }

    @Override
    public void onSelectedMachine(String uuid) {
        // Selecting a machine only logs here; it neither opens details nor starts a load.
        Log.d(TAG, "onSelectedMachine(" + uuid + ")");
    }

    @Override
    protected Intent getMachineDetailIntent(Context context) {
        //not used in library mode
        return null;
    }

    @Override
    protected Intent getReportDetailIntent(Context context) {
        //not used in library mode
        return null;
    }

    @Override
    protected CommonReportFragment getReportDetailsFragment(Bundle arguments) {
        //not used in library mode
        return null;
    }

    @Override
    protected CommonMachineListFragment getMachineListFragment(Bundle arguments) {
        //not used in library mode
        return null;
    }

    @Override
    protected CommonReportListFragment getReportListFragment(Bundle arguments) {
        //not used in library mode
        return null;
    }

    @Override
    protected void selectedPicture(String uuid, ContentValues values) {
        Log.d(TAG, "@selectedPicture photodata " + values.getAsString("photodata"));

        // The picture values are written as given to the machine row addressed by uuid, with no
        // selection.
        getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, uuid), values, null, null);
    }

    @Override
    protected void requestEditTolerance(Bundle extras) {
        // The machine uuid comes from the details fragment attached under the shared tag, so this
        // path needs that fragment to be present.
        String uuid = ((CommonMachineDetailsFragment) getSupportFragmentManager().findFragmentByTag(CommonMachineDetailsFragment.TAG)).getMachineUuid();
        String toleranceSpeed = extras.getString("speed");
        double toleranceAngle = extras.getDouble("ang_err");
        double toleranceOffset = extras.getDouble("offset_err");
        int couplingId = extras.getInt("coupling");
        // The speed string is matched against each ToleranceLevels rpm in order; the first match
        // gives the stored index, and no match leaves -1. For example, if the speed equals the
        // third level's rpm, index becomes 2.
        int index = -1;
        for (int i = 0; i < EditTolerancesFragment.ToleranceLevels.values().length; i++) {
            if (EditTolerancesFragment.ToleranceLevels.values()[i].rpm.equals(toleranceSpeed)) {
                index = i;
                break;
            }
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("toleranceIndex", index);
        contentValues.put("toleranceAngle", toleranceAngle);
        contentValues.put("toleranceOffset", toleranceOffset);
        contentValues.put("couplingID", couplingId);
        // This writes to the machine row by uuid and carries the coupling id as a column value,
        // whereas onActivityResult addresses the coupling row itself by id.
        getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, uuid), contentValues, null, null);
    }

    @Override
    protected void requestAddBarCode(Barcode barcode) {
        // A scan with no text is ignored: nothing is queried, written or shown.
        if (TextUtils.isEmpty(barcode.rawValue)) {
            return;
        }
        // Collects every tagUUID already set on any machine, to check whether the scanned code is
        // free.
        final Cursor cursor = getContentResolver().query(MachinesProvider.MACHINES_URI,
                new String[]{"tagUUID"},
                "tagUUID IS NOT NULL",
                null,
                null
        );
        List<String> machineIdsInUse = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                machineIdsInUse.add(cursor.getString(cursor.getColumnIndex("tagUUID")));
            }
            while (cursor.moveToNext());
        }

        // When the code is not yet used it is added to the list first, so the count passed to
        // createdQrCode includes the new tag; with 4 tagged machines the count passed is 5.
        if (machineIdsInUse.size() == 0 || !machineIdsInUse.contains(barcode.rawValue)) {
            machineIdsInUse.add(barcode.rawValue);
            // Passing null extras reuses the attached details fragment after loadArguments(null),
            // or creates a new one, and the tag is written to its machine.
            String machineUuid = getMachineDetailsFragment(null).getMachineUuid();
            ContentValues contentValues = new ContentValues();
            contentValues.put("tagUUID", barcode.rawValue);
            getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUuid), contentValues,
                    null, null);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Boolean cached = prefs.getBoolean("ElevenQRCodesInLibraryKey", false);
            // The analytics call is skipped once the preference flag is true; the flag is set only
            // when createdQrCode returns true, so it is called for each new tag until then.
            if (!cached &&
                    ((TksaApplication) getApplication()).getAnalyticsHelper().getMachineApi().createdQrCode(machineIdsInUse.size())) {
                prefs.edit().putBoolean("ElevenQRCodesInLibraryKey", true).apply();
            }
        } else if (machineIdsInUse.contains(barcode.rawValue)) {
            // A code already held by any machine, including this one, is not written again; only
            // an alert with a dismissing OK button is shown.
            androidx.appcompat.app.AlertDialog finishedDialog = new SkfAlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.MachineQRCodeAlreadyUsedKey))
                    .setPositiveButton(
                            getString(R.string.OkKey),
                            null
                    )
                    .create();
            finishedDialog.show();
        }
        // The cursor is closed after both branches; the empty-scan return happens before it is
        // opened.
        cursor.close();
    }

    @Override
    protected void requestFindBarCode(Barcode barcode) {
        Log.d(TAG, "requestFindBarCode(" + barcode.rawValue + ")");

    }

    private void markReportAsRead(long reportsId) {
        ContentValues contentValues = new ContentValues();
        // Setting unread to 0 is the whole change, on the report row addressed by its id.
        contentValues.put("unread", 0);
        getContentResolver().update(
                ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportsId),
                contentValues,
                null,
                null
        );
    }

    @Override
    public void onReportSelected(boolean isRead, long reportsId) {
        if (!isRead) {
            // Only unread reports are written, before the base class handles the selection, so
            // selecting a read report causes no update.
            markReportAsRead(reportsId);
        }
        super.onReportSelected(isRead, reportsId);
    }

    @Override
    protected void deleteQrCodeFor(String machineUuid) {
        ContentValues contentValues = new ContentValues();
        contentValues.putNull("tagUUID");
        // Sets tagUUID to null on the machine uri's row, with the same uuid also given as a
        // machineUuid selection.
        getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUuid), contentValues,
                "machineUuid = ?", new String[]{machineUuid});
    }

    @Override
    protected CommonMachineDetailsFragment getMachineDetailsFragment(Bundle extras) {
        // An attached details fragment is reloaded with the new extras; otherwise a new one is
        // created but not added to the fragment manager here.
        MachineDetailsFragment fragment = (MachineDetailsFragment) getSupportFragmentManager().findFragmentByTag(CommonMachineDetailsFragment.TAG);
        if (fragment == null) {
            fragment = MachineDetailsFragment.newInstance(extras);
        } else {
            fragment.loadArguments(extras);
        }
        return fragment;
    }

    @Override
    protected void startMeasurementFor(String uuid) {
        Bundle bundle = new Bundle();
        bundle.putString("ARG_MACHINE_UUID", uuid);
        // An existing, unreset loader is restarted so the new uuid argument takes effect, because
        // initLoader would reuse the existing loader with its earlier arguments.
        Loader loader = getSupportLoaderManager().getLoader(MACHINE_UUID_LOADER);

        if (loader != null && !loader.isReset()) {
            getSupportLoaderManager().restartLoader(MACHINE_UUID_LOADER, bundle, this);
        } else {
            getSupportLoaderManager().initLoader(MACHINE_UUID_LOADER, bundle, this);
        }
    }

}
