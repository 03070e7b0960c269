/*
 * Loads one train report and its machine record through two cursor loaders, shows the report in
 * the edit cards and saves edits back through the content providers. runQueryLoader records the
 * report id and starts both loaders. The report loader builds a TrainReport from a multi-kind
 * cursor, and the machine loader finds the machine row linked to the report. Each loader's
 * callback calls getAllDataFromDB, which acts only once the report is set, compares the report's
 * machine id with the machine table's and toggles the report card's checkbox. updateReport writes
 * the report, the machine's photo and the photo changes, then logs a signed-report count to
 * Firebase.
 */
package com.soltador.train.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.common.fragment.CommonEditReportFragment;
import com.soltador.common.view.cards.ReportDataCard;
import com.soltador.objects.ReportPicture;
import com.soltador.persistence.contract.CommonMeasurementDetailsContract;
import com.soltador.train.R;
import com.soltador.train.helper.FirebaseAnalyticsHelper;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.ReportComponent;
import com.soltador.train.objects.ReportCoupling;
import com.soltador.train.objects.TrainReport;
import com.soltador.train.persistence.contract.MachineLibraryContract;
import com.soltador.train.persistence.providers.machines.MachinesProvider;
import com.soltador.train.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class EditReportFragment extends CommonEditReportFragment<TrainReport>
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids; onLoadFinished and onCreateLoader switch on these to tell the report query from
     * the machine query.
     */
    private static final int TRAIN_REPORT_LOADER = 3423;

    private static final int MACHINE_ID_LOADER = 3422;
    /**
     * Set only by the report loader's callback; stays null until then, and getAllDataFromDB does
     * nothing while it is null.
     */
    private TrainReport mReport;
    private long mReportID;
    /**
     * Machine id and UUID read from the machines table by the machine loader; both stay null until
     * that loader delivers a row.
     */
    private String machineIDFromMachines = null;
    private String mMachineUUIDFromMachines = null;
    FirebaseAnalytics mFirebaseAnalytics;


    /**
     * The report id travels in the arguments under "ARG_REPORT_ID", the same key runQueryLoader
     * and onCreateLoader read.
     */
    public static EditReportFragment newInstance(long reportId) {
        EditReportFragment fragment = new EditReportFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_REPORT_ID", reportId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both loaders are destroyed only if still registered, since each callback may already
        // have destroyed its own loader after its first result.
        if (getLoaderManager().getLoader(TRAIN_REPORT_LOADER) != null)
            getLoaderManager().destroyLoader(TRAIN_REPORT_LOADER);

        if (getLoaderManager().getLoader(MACHINE_ID_LOADER) != null)
            getLoaderManager().destroyLoader(MACHINE_ID_LOADER);
    }


    @Override
    protected void runQueryLoader(int loaderID, Bundle args) {
        // Stored before the loaders start because creating the machine loader reads mReportID
        // rather than the bundle.
        mReportID = args.getLong("ARG_REPORT_ID");
        // The first call initialises both loaders; later calls restart them so the new arguments
        // take effect instead of a cached result being redelivered.
        if (getLoaderManager().getLoader(loaderID) == null) {
            getLoaderManager().initLoader(TRAIN_REPORT_LOADER, args, this);
            getLoaderManager().initLoader(MACHINE_ID_LOADER, args, this);
        } else {
            getLoaderManager().restartLoader(TRAIN_REPORT_LOADER, args, this);
            getLoaderManager().restartLoader(MACHINE_ID_LOADER, args, this);
        }
    }


    @Override
    protected void updateReport(long reportID, ContentValues rawReportData, List<ReportPicture> picturesToAdd,
                                List<ReportPicture> picturesToDelete){

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        mFirebaseAnalytics=FirebaseAnalytics.getInstance(getActivity());

        // First operation of the batch: the edited report columns are written to the row with this
        // id.
        operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI,
                reportID))
                .withValues(rawReportData)
                .build());




     // If the values hold no "photodata", the machine's photo data is left as it is.
     String photo_Data=  rawReportData.getAsString("photodata");
        // The thumbnail bytes are decoded to a Bitmap here and encoded again below before being
        // written to the machine row.
        Bitmap bitmapImage=ImageHelper.getImage(rawReportData.getAsByteArray("thumbnail"));

       Log.d("photo_data_update",photo_Data+" ,"+reportID  +" : "+rawReportData.get("machineUuid"));
       // Values for the machine row: the thumbnail is always written, photodata only when the
       // report values carry that key.
       ContentValues removePhoto=new ContentValues();
       if (rawReportData.containsKey("photodata"))
           removePhoto.put("photodata",photo_Data);
        removePhoto.put("thumbnail",ImageHelper.getBytes(bitmapImage));

        ContentResolver cR = getActivity().getContentResolver();
        String[] mProjectionA = CommonMeasurementDetailsContract.ALL_COLUMNS;
        String[] mSelectionA = new String[]{String.valueOf(reportID)};
        // Finds the report's machine UUID from the stored row; this runs before the batch is
        // applied, so it reads the value saved before this edit, and the loop keeps the last row's
        // value.
        Cursor mCursorA = cR.query(ReportsProvider.REPORTS_URI,
                mProjectionA, "_id = ?", mSelectionA, null);

       String mUUID=null;
       if(mCursorA.moveToFirst())
       {
           do {

               mUUID =mCursorA.getString(mCursorA.getColumnIndex("machineUuid"));
           }
           while (mCursorA.moveToNext());
       }
       mCursorA.close();


       // The machine row is updated at once, outside the batch below, so it is written even if the
       // batch later fails.
       getActivity().getContentResolver().update(Uri.withAppendedPath(MachinesProvider.MACHINES_URI,mUUID)
               ,removePhoto,null,null);


      // Each new picture is inserted with reportId set to this report so it links to the row
      // updated above.
      for (int i = 0; i < picturesToAdd.size(); i++) {
            operations.add(ContentProviderOperation.newInsert(ReportsProvider.PHOTOS_URI)
                    .withValues(picturesToAdd.get(i).getValues())
                    .withValue("reportId", reportID).build());
        }

        // Deletions address each photo row by its own id appended to the photos URI.
        for (int i = 0; i < picturesToDelete.size(); i++) {
            operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(ReportsProvider.PHOTOS_URI,
                    picturesToDelete.get(i).getId())).build());
        }
        try {
            // All report and photo operations go in one applyBatch call under the reports provider
            // authority; failures are only printed, and the method carries on to the analytics
            // step.
            getActivity().getContentResolver().applyBatch("com.soltador.train.persistence.providers.reports", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }


        // region Send signed report count to Firebase //


        Cursor msignatureCount = getActivity().getContentResolver().query(
                ReportsProvider.REPORTS_URI,
                CommonMeasurementDetailsContract.ALL_COLUMNS,
                "signaturedata NOTNULL", null,
                null
        );

        // The count covers every report whose signaturedata is not null, not just this one, and is
        // sent as a string.
        Bundle signedBundle = new Bundle();
        signedBundle.putString(FirebaseAnalyticsHelper.SIGNED_REPORT_COUNT, ""+msignatureCount.getCount());
        msignatureCount.close();

        mFirebaseAnalytics.logEvent(FirebaseAnalyticsHelper.REPORT_INFORMATION,signedBundle);


        // endregion
    }




    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            // Report query: a null projection returns all columns of the report URI with the id
            // appended.
            case TRAIN_REPORT_LOADER:
                if (args.containsKey("ARG_REPORT_ID")) {
                    long reportID = args.getLong("ARG_REPORT_ID");
                    Uri uri = ContentUris.withAppendedId(ReportsProvider.REPORTS_URI,
                            reportID);
                    return new CursorLoader(getActivity(),
                            uri,
                            null,
                            null,
                            null,
                            null);
                }
            case MACHINE_ID_LOADER:

                // Runs a synchronous query here to find the report's machineUuid, which becomes
                // the last path segment of the machines URI the loader will watch.
                ContentResolver cR = getContext().getContentResolver();
                String[] mProjection = CommonMeasurementDetailsContract.ALL_COLUMNS;
                String[] mSelectionArg = new String[]{String.valueOf(mReportID)};
                Cursor mCursor = cR.query(ReportsProvider.REPORTS_URI,
                        mProjection, "_id = ?", mSelectionArg, null);

                Log.d(TAG,"mReportId "+mReportID);
                Log.d(TAG,"Cursor "+DatabaseUtils.dumpCursorToString(mCursor));
                String mUUID=null;
                if(mCursor.moveToFirst())
                {
                    do {

                        mUUID =mCursor.getString(mCursor.getColumnIndex("machineUuid"));
                        Log.d(TAG,"mUUID "+mUUID);
                    }
                    while (mCursor.moveToNext());
                }
                mCursor.close();


                return new CursorLoader(getActivity(),
                        Uri.withAppendedPath(MachinesProvider.MACHINES_URI, mUUID),
                        MachineLibraryContract.ALL_COLUMNS,
                        null,
                        null,
                        null);

        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        switch (id) {
            case MACHINE_ID_LOADER:
                Log.d(TAG,"MACHINE_ID_LOADER");

                // When the machine row exists, its id and UUID are kept and the loader is
                // destroyed so later data changes do not redeliver it.
                if (data.moveToFirst()) {
                    Log.d(TAG,"MACHINE_ID_LOADER inside if ");
                    Log.d(TAG,"Data from Machines Table "+DatabaseUtils.dumpCursorToString(data));
                    machineIDFromMachines = data.getString(data.getColumnIndex("machineid"));
                    mMachineUUIDFromMachines =data.getString(data.getColumnIndex("machineUuid"));
                    Log.d(TAG,"mID from Machines "+machineIDFromMachines);
                    Log.d(TAG,"mUUID from Machines "+mMachineUUIDFromMachines);
                    LoaderManager.getInstance(this).destroyLoader(MACHINE_ID_LOADER);
                }
                // Called from both loader callbacks because their finishing order is not fixed;
                // only the later call sees both the report and the machine fields set.
                getAllDataFromDB(getReport());

                break;
            case TRAIN_REPORT_LOADER:
                // The cursor mixes row kinds, told apart by which column is present: the report
                // row, then coupling, component and photo rows; the report row must come first
                // because the other kinds add to report and machineData.
                if (data.moveToFirst()) {
                    TrainReport report = null;
                    MachineTrain machineData = null;
                    do {
                        if (data.getColumnIndex("displayunit") != -1) {
                            report = new TrainReport(data);
                            machineData = MachineTrain.fromReportCursor(data);
                            // Pads the extra-photo list with nulls up to the
                            // max_extra_report_photos resource so set by photo index has a slot;
                            // for example, an empty list and a resource of 3 become three nulls,
                            // and a picture with photo index 1 replaces slot 1.
                            if (report.getExtraPhotos().size() < getResources().getInteger(R.integer.max_extra_report_photos)) {
                                do {
                                    report.getExtraPhotos().add(null);
                                } while (report.getExtraPhotos().size() < getResources().getInteger(R.integer.max_extra_report_photos));
                            }
                        } else if (data.getColumnIndex("couplingKey") != -1) {
                            machineData.addCoupling(ReportCoupling.fromReportCursor(data));
                        } else if (data.getColumnIndex("componentOrder") != -1) {
                            machineData.addComponent(ReportComponent.fromReportCursor(data));
                        } else if (data.getColumnIndex("photoIndex") > -1) {
                            ReportPicture reportPicture = new ReportPicture(data);
                            report.getExtraPhotos().set(reportPicture.getPhotoIndex(), reportPicture);
                        }
                    } while (data.moveToNext());
                    report.setMachine(machineData);
                    // Save copy of data before editing to check on save button
                    // if there were changes
                    this.originalListOfPhotos = new ArrayList<>(report.getExtraPhotos().size());
                    for (int i = 0; i < report.getExtraPhotos().size(); i++) {
                        if (report.getExtraPhotos().get(i) != null) {
                            originalListOfPhotos.add(new ReportPicture(report.getExtraPhotos().get(i).getId(), report.getExtraPhotos().get(i).getPhotoData(), report.getExtraPhotos().get(i).getPhotoIndex()));
                        }
                    }
                    // Destroyed after the first full load so a provider change does not rebuild
                    // the report while it is being edited.
                    LoaderManager.getInstance(this).destroyLoader(TRAIN_REPORT_LOADER);

                    setReport(report);
                    getAllDataFromDB(getReport());
                    updateCards(report);


                }
                break;
            default:
                // Loader ID is incorrect
        }
    }

    private void setReport(TrainReport mReport) {
        this.mReport=mReport;
    }
    private TrainReport getReport(){
        return mReport;
    }

    private void getAllDataFromDB(TrainReport report) {

        if (report != null) {

            // The preference values read here are only logged.
            SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(getContext());

            Log.d(TAG,"SF MID "+pref.getString("changedMID",null));
            Log.d(TAG,"SF UUID "+pref.getString("changedMID_UUID",null));


            ContentResolver cR = getContext().getContentResolver();
            String[] mProjectionA = CommonMeasurementDetailsContract.ALL_COLUMNS;
            String[] mSelectionA = new String[]{String.valueOf(mReportID)};
            // Query by the stored mReportID; the UUID found is only logged.
            Cursor mCursorA = cR.query(ReportsProvider.REPORTS_URI,
                    mProjectionA, "_id = ?", mSelectionA, null);

            Log.d(TAG,"mReportId "+mReportID);
            Log.d(TAG,"Cursor "+DatabaseUtils.dumpCursorToString(mCursorA));
            String mUUID="";
            if(mCursorA.moveToFirst())
            {
                do {

                    mUUID =mCursorA.getString(mCursorA.getColumnIndex("machineUuid"));
                    Log.d(TAG,"mUUID "+mUUID);
                }
                while (mCursorA.moveToNext());
            }
            mCursorA.close();


            ContentResolver mReportcR = getContext().getContentResolver();
            String[] mProjection = CommonMeasurementDetailsContract.ALL_COLUMNS;
            String[] mSelectionArg = new String[]{String.valueOf(report.getId())};
            // Second query uses the loaded report's own id; within the loop, the local String
            // mReportID hides the long field of the same name.
            Cursor mCursor = mReportcR.query(ReportsProvider.REPORTS_URI,
                    mProjection, "_id = ?", mSelectionArg, null);


            if (mCursor.moveToFirst()) {
                Log.d(TAG,"Cursor data "+DatabaseUtils.dumpCursorToString(mCursor));

                do {

                    String mMachine_ID = mCursor.getString(mCursor.getColumnIndex("machineid"));
                    String mMachineUuid = mCursor.getString(mCursor.getColumnIndex("machineUuid"));
                    String mReportID = mCursor.getString(mCursor.getColumnIndex("_id"));

                    Log.d(TAG,"MID FROM DB "+mMachine_ID);
                    Log.d(TAG,"ReportID from DB "+ mReportID);
                    Log.d(TAG,"mUUID "+mMachineUuid);

                    ReportDataCard mReportCard = getCard(ReportDataCard.class);

                    // Rows without a machine UUID are skipped; a row whose UUID matches the
                    // machine table's, ignoring case, shows the checkbox with the machine table's
                    // id when the two machine ids differ, and hides it when they match.
                    if(mMachineUuid != null) {

                        if (mMachineUuid.equalsIgnoreCase(mMachineUUIDFromMachines)) {

                            if (!mMachine_ID.equalsIgnoreCase(machineIDFromMachines)) {
                                Log.d(TAG, "Show checkbox");
                                mReportCard.showCheckBox(machineIDFromMachines);
                            } else {
                                Log.d(TAG, "Show NO checkbox");
                                mReportCard.hideCheckBox();
                            }
                        } else {
                            // A different UUID leaves the checkbox as it is and is only logged.
                            Log.d(TAG, "Diff UUID " + mMachineUuid + " UUID from Machines " + machineIDFromMachines);
                        }

                    }
                }
                while (mCursor.moveToNext());
            }
            mCursor.close();
        }else
        {
            Log.e(TAG,"report null ");
        }
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // No cursor is kept by this fragment, so a reset needs no cleanup for either loader.
        int id = loader.getId();
        switch (id) {
            case TRAIN_REPORT_LOADER:
                break;
            default:
                // Loader ID is incorrect
        }
    }
}
