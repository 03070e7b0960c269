/*
 * Runs the machine library screen for machine trains on top of CommonMachineLibraryActivity, which
 * drives the list, detail and report views through the fragment and intent getters defined here.
 * Edits made in those views are written through the ContentResolver: tolerances, pictures and QR
 * tags go to MachinesProvider, and signatures and read state go to ReportsProvider. When a machine
 * is selected, its details are shown. On large screens a "start new alignment" action is also
 * offered; it loads the machine by UUID through a CursorLoader. onLoadFinished builds a
 * MachineTrain from the loaded rows and passes it to passMachineAndFinish. The fragment getters
 * reuse a fragment found by its tag and create a new one only when none is attached.
 */
package com.soltador.activity;

import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.vision.barcode.Barcode;
import com.soltador.common.activity.CommonMachineLibraryActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CommonMachineDetailsFragment;
import com.soltador.common.fragment.CommonMachineListFragment;
import com.soltador.common.fragment.CommonReportFragment;
import com.soltador.common.fragment.CommonReportListFragment;
import com.soltador.common.fragment.EditTolerancesFragment;
import com.soltador.common.view.SkfAlertDialog;
import com.soltador.train.R;
import com.soltador.train.fragment.MachineDetailsFragment;
import com.soltador.train.fragment.MachineListFragment;
import com.soltador.train.fragment.ReportFragment;
import com.soltador.train.fragment.ReportListFragment;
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

public class MachineLibraryActivity extends CommonMachineLibraryActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id for fetching one whole machine by UUID. onCreateLoader reads that UUID from the
     * "ARG_MACHINE_UUID" argument that onSelectedMachine puts in the bundle.
     */
    private static final int MACHINE_UUID_LOADER = 30001;

    private static final String TAG = MachineLibraryActivity.class.getSimpleName();

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Thermal growth results are accepted and ignored. Request codes that are not handled here
        // go to the base class.
        switch (requestCode) {
            case REQ_EDIT_THERMAL_GROWTH:
                break;

            case REQ_EDIT_TOLERANCES:
                // The returned tolerance fields are written to the coupling row addressed by
                // "coupling_id". The machine URI is notified only when at least one row changed,
                // so observers of that machine reload only after a real update.
                if (resultCode == RESULT_OK) {
                    final Bundle toleranceExtras = data.getExtras();
                    // Passing null returns the attached details fragment if there is one;
                    // otherwise a new instance is created with no arguments.
                    final String machineUuid = getMachineDetailsFragment(null)
                            .getMachineUuid();
                    final int indexTolerance = toleranceExtras.getInt("index");
                    final long couplingId = toleranceExtras.getLong("coupling_id");
                    final String tolRpm = toleranceExtras.getString("speed");
                    final double tolAng = toleranceExtras.getDouble("ang_err");
                    final double tolOff = toleranceExtras.getDouble("offset_err");
                    final ContentValues cvTols = new ContentValues();
                    cvTols.put("toleranceRpm", tolRpm);
                    cvTols.put("toleranceIndex", indexTolerance);
                    cvTols.put("toleranceAngle", tolAng);
                    cvTols.put("toleranceOffset", tolOff);
                    int rows = getContentResolver().update(
                            ContentUris.withAppendedId(MachinesProvider.COUPLINGS_URI,
                                    couplingId), cvTols, null, null);
                    if (rows > 0) {
                        getContentResolver().notifyChange(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUuid), null);
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onSelectedMachine(final String machineUuid) {
        Log.d(TAG, "onSelectedMachine(" + machineUuid + ")");

        final Bundle args = new Bundle();
        args.putString("ARG_MACHINE_UUID", machineUuid);

        // With no machine selected, or on a small screen, the right action is removed; otherwise
        // it becomes the button that loads the selected machine.
        if (machineUuid == null || isSmallScreen) {
            setRightAction(null, null);
        } else {
            setRightAction(getString(R.string.StartNewAlignmentKey), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // initLoader on an existing loader would keep its earlier arguments.
                    // Restarting a live loader makes it use the UUID captured here instead; a
                    // missing or reset loader is created fresh.
                    final Loader l = getSupportLoaderManager().getLoader(MACHINE_UUID_LOADER);
                    if (l != null && !l.isReset()) {
                        getSupportLoaderManager().restartLoader(MACHINE_UUID_LOADER, args, MachineLibraryActivity.this);
                    } else {
                        getSupportLoaderManager().initLoader(MACHINE_UUID_LOADER, args, MachineLibraryActivity.this);
                    }
                }
            });
        }

        // Highlights the machine in the list, then switches the content pane to the machine view
        // with the same UUID argument.
        getMachineListFragment(null).toggleSelected(machineUuid);
        changeContentTo(Types.MACHINE, true, true, args);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (getLoaderManager()
                .getLoader(MACHINE_UUID_LOADER) != null)
            getLoaderManager().destroyLoader(MACHINE_UUID_LOADER);
    }

    @Override
    protected void selectedPicture(final String uuid, final ContentValues cv) {
        // Writes the given values to the machine row addressed by UUID, with no extra selection.
        getContentResolver().update(
                Uri.withAppendedPath(MachinesProvider.MACHINES_URI, uuid),
                cv,
                null,
                null);
    }

    @Override
    protected void requestEditTolerance(final Bundle bundle) {
        String machineUuid = getMachineDetailsFragment(null).getMachineUuid();

        final String tolRpm = bundle.getString("speed");
        final double tolAng = bundle.getDouble("ang_err");
        final double tolOff = bundle.getDouble("offset_err");
        final int couplingId = bundle.getInt("coupling");

        // Finds the position of the first tolerance level whose rpm equals the "speed" string, or
        // keeps -1 when none matches; for example, a speed that matches the third level gives 2.
        int indexTolerance = -1;
        final EditTolerancesFragment.ToleranceLevels[] possibleToleranceLevels = EditTolerancesFragment.ToleranceLevels.values();
        for (int i = 0; i < possibleToleranceLevels.length; i++) {
            if (possibleToleranceLevels[i].rpm.equals(bundle.getString("speed"))) {
                indexTolerance = i;
                break;
            }
        }

        // Unlike the result path in onActivityResult, these values go to the machine URI with the
        // coupling id as a column, and no rpm string is stored.
        final ContentValues cvTols = new ContentValues();
        cvTols.put("toleranceIndex", indexTolerance);
        cvTols.put("toleranceAngle", tolAng);
        cvTols.put("toleranceOffset", tolOff);
        cvTols.put("couplingID", couplingId);

        getContentResolver().update(
                Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUuid),
                cvTols,
                null,
                null);
    }

    @Override
    protected void requestAddBarCode(Barcode barcode) {
        // A null or empty scanned value ends the call before any query runs.
        if (TextUtils.isEmpty(barcode.rawValue)) {
            return;
        }
        // Collects the tag UUID of every machine that has one, so a scanned value can be checked
        // against all existing assignments.
        final Cursor cursor = getContentResolver().query(MachinesProvider.MACHINES_URI,
                new String[] {
                        "tagUUID"
                },
                "tagUUID IS NOT NULL", null, null);
        List<String> allUsedTagUuid = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                allUsedTagUuid.add(cursor.getString(cursor.getColumnIndex("tagUUID")));
            } while (cursor.moveToNext());
        }
        // A value that is not yet in use is added to the list, so the list size counts the tags in
        // use including this one, and is then stored on the machine shown in the details view.
        if (allUsedTagUuid.size() == 0 || !allUsedTagUuid.contains(barcode.rawValue)) {
            allUsedTagUuid.add(barcode.rawValue);
            String machineUuid = getMachineDetailsFragment(null).getMachineUuid();

            ContentValues toleranceValuesIndex = new ContentValues();
            toleranceValuesIndex.put("tagUUID", barcode.rawValue);
            getContentResolver().update(
                    Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUuid),
                    toleranceValuesIndex,
                    null,
                    null);

            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // The createdQrCode call runs with the current tag count only while the preference
            // flag is false; once it returns true, the flag is set and later scans skip the call.
            if (!pref.getBoolean("ElevenQRCodesInLibraryKey", false)
                    && ((TksaApplication) getApplication()).getAnalyticsHelper().getMachineApi().createdQrCode(allUsedTagUuid.size())) {
                pref.edit().putBoolean("ElevenQRCodesInLibraryKey", true).apply();
            }
        } else if (allUsedTagUuid.contains(barcode.rawValue)) {
            androidx.appcompat.app.AlertDialog completedReportsAlert = new SkfAlertDialog.Builder(this,
                    R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.MachineQRCodeAlreadyUsedKey))
                    .setPositiveButton(getString(R.string.OkKey), null)
                    .create();

            completedReportsAlert.show();
        }
        // The cursor is closed here, after both branches.
        cursor.close();
    }

    @Override
    protected void deleteQrCodeFor(String machineUuid) {
        // Clears the tag column of the machine row, which is addressed both by URI and by the
        // machineUuid selection.
        final ContentValues cvTols = new ContentValues();
        cvTols.putNull("tagUUID");

        getContentResolver()
                .update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUuid),
                        cvTols,
                        "machineUuid = ?",
                        new String[] {
                                machineUuid
                        });
    }

    @Override
    protected void removeSignature(long reportId) {
        // Clears the signature date and data of one report and sets ignore_notifications to true
        // in the same update.
        final ContentValues values = new ContentValues();
        values.put("ignore_notifications", true);
        values.putNull("signaturedate");
        values.putNull("signaturedata");
        getContentResolver()
                .update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportId), values, null, null);
    }

    @Override
    protected void requestFindBarCode(Barcode barcode) {
        // Looks up the machine whose tag equals the scanned value. The first match is selected
        // through onSelectedMachine, just like a tap in the list; with no match, a dismissible
        // alert is shown.
        Cursor searchCursor = getContentResolver().query(MachinesProvider.MACHINES_URI,
                MachineLibraryContract.ALL_COLUMNS,
                "tagUUID = ?",
                new String[] {
                        barcode.rawValue
                },
                null);
        if (searchCursor.moveToFirst()) {
            MachineTrain machine = MachineTrain.fromLibraryCursor(searchCursor);
            onSelectedMachine(machine.getMachineUuid());
        } else {
            androidx.appcompat.app.AlertDialog noMachineFound = new SkfAlertDialog.Builder(this,
                    R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.MachineLibraryNoMachineFoundKey))
                    .setPositiveButton(getString(R.string.OkKey), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();

            noMachineFound.show();
        }
        searchCursor.close();
    }

    /**
     * Create a new loader for the given <var>id</var> with the provided <var>args</var>.
     *
     * @param id   The ID whose loader is to be created.
     * @param args Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        switch (id) {
            case MACHINE_UUID_LOADER:
                // The URI ends with the machine UUID from the arguments, so this loader always
                // returns that one machine's data. Any other id returns null.
                cursorLoader = new CursorLoader(
                        this,
                        Uri.withAppendedPath(MachinesProvider.MACHINES_URI, args.getString("ARG_MACHINE_UUID")),
                        MachineLibraryContract.ALL_COLUMNS,
                        null,
                        null,
                        null);
                break;

            default:
                break;
        }
        return cursorLoader;
    }

    /**
     * Called when a previously created loader has finished its load.
     *
     * @param loader The Loader that has finished.
     * @param data   The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case MACHINE_UUID_LOADER:
                // Each row is classified by the columns the cursor has, checked in this order:
                // "tagUUID" starts a new MachineTrain, "diameter" adds a coupling, and
                // "lengthF1ToF2" adds a component to the train built most recently. An empty
                // cursor does nothing.
                if (data.moveToFirst()) {
                    MachineTrain mt = null;
                    do {
                        if (data.getColumnIndex("tagUUID") != -1) {
                            mt = MachineTrain.fromLibraryCursor(data);
                        } else if (data.getColumnIndex("diameter") != -1) {
                            mt.addCoupling(new MachineCoupling(data));
                        } else if (data.getColumnIndex("lengthF1ToF2") != -1) {
                            mt.addComponent(new MachineComponent(data));
                        }
                    } while (data.moveToNext());

                    // The MachineTrainID wraps the assembled train. The photo data is cleared
                    // before the train is handed to passMachineAndFinish.
                    MachineTrainID machineTrainID = new MachineTrainID(mt);
                    machineTrainID.setMachineTrain(mt);
                    mt.setPhotoData(null);
                    passMachineAndFinish(mt);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called when a previously created loader is being reset, thus making its data unavailable.
     *
     * @param loader The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case MACHINE_UUID_LOADER:
                break;

            default:
                break;
        }
    }

    @Override
    protected CommonMachineListFragment getMachineListFragment(Bundle args) {
        // The list fragment is reused as found, without new arguments. The report list fragment
        // takes arguments only when they are non-null, and the details fragment always reloads
        // them.
        final MachineListFragment find = (MachineListFragment) getSupportFragmentManager().findFragmentByTag(CommonMachineListFragment.TAG);
        return (find != null ? find : MachineListFragment.newInstance(args));
    }

    @Override
    protected CommonReportListFragment getReportListFragment(Bundle args) {
        final ReportListFragment find = (ReportListFragment) getSupportFragmentManager().findFragmentByTag(CommonReportListFragment.TAG);
        if (find == null) {
            return ReportListFragment.newInstance(args);
        } else {
            if (args != null) {
                find.loadArguments(args);
            }
            return find;
        }
    }

    @Override
    protected CommonMachineDetailsFragment getMachineDetailsFragment(Bundle args) {
        final MachineDetailsFragment find = (MachineDetailsFragment) getSupportFragmentManager()
                .findFragmentByTag(CommonMachineDetailsFragment.TAG);

        if (find == null) {
            return MachineDetailsFragment.newInstance(args);
        } else {
            find.loadArguments(args);
            return find;
        }
    }

    @Override
    protected CommonReportFragment getReportDetailsFragment(Bundle args) {
        final ReportFragment find =
                (ReportFragment) getSupportFragmentManager().findFragmentByTag(CommonReportFragment.TAG);

        if (find == null) {
            // A new report fragment is built from ARG_REPORT_ID, so args must be non-null whenever
            // no report fragment is attached.
            return ReportFragment.newInstance(args.getLong("ARG_REPORT_ID"));
        } else {
            find.loadArguments(args);
            return find;
        }
    }

    @Override
    protected Intent getMachineDetailIntent(Bundle args) {
        // args are ignored; the details activity is opened with no extras.
        return new Intent(this, MachineLibraryDetailsActivity.class);
    }

    @Override
    protected Intent getReportDetailIntent(Bundle args) {
        Intent intent = new Intent(this, ReportActivity.class);
        // Only the report id is passed on to ReportActivity.
        intent.putExtra("EXTRA_REPORT_ID", args.getLong("ARG_REPORT_ID"));
        return intent;
    }

    @Override
    public void onFragmentOnCreateOptionsMenu(Fragment f) {

    }

    @Override
    public void onEditReport(boolean removeCachedSign) {
        final CommonReportFragment reportFragment = getReportDetailsFragment(null);
        // When the cached signature must go, the user confirms first. The positive button clears
        // the signature and then calls this method again with false, which opens the editor.
        // Without that flag, EditReportActivity opens directly under REQ_EDIT_REPORT.
        if (removeCachedSign) {
            androidx.appcompat.app.AlertDialog alertDialog = new SkfAlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.ReportEditingSignedReportKey))
                    .setMessage(getString(R.string.ReportEditingSignedReportMsgKey))
                    .setPositiveButton(getString(R.string.ReportEditReportKey), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            removeSignature(reportFragment.getReport().getId());
                            onEditReport(false);
                        }
                    })
                    .create();

            alertDialog.show();
        } else {
            EditReportActivity.startActivityForResult(this, REQ_EDIT_REPORT, reportFragment.getReport().getId());
        }
    }

    @Override
    public void onReportSelected(boolean isRead, long reportId) {
        // An unread report is marked read in the provider before the base class handles the
        // selection.
        if (!isRead) {
            markReportAsRead(reportId);
        }
        super.onReportSelected(isRead, reportId);
    }

    /**
     * Sets the report's "unread" column to 0, addressing the row by its id appended to the reports
     * URI.
     */
    private void markReportAsRead(long reportId) {
        final ContentValues values = new ContentValues();
        values.put("unread", 0);
        getContentResolver()
                .update(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportId), values, null, null);
    }

    @Override
    public void onEditTargetValues() {

    }
}
