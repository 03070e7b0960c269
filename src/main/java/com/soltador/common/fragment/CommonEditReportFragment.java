/*
 * Base fragment for editing a report: subclasses load the report through runQueryLoader, and the
 * loaded report is handed to updateCards, which stores it and fills the report-data, notes,
 * machine-photo, extra-photos and signature cards. Card listeners set in onStart write every edit
 * back into the held report, and any change to report data or notes clears the signature unless a
 * new one was captured in this session. Photo deletions take effect in the report at once, but the
 * file is only removed when the undo snackbar hides without Undo being pressed. The Done button
 * collects the card values into ContentValues plus lists of added and deleted extra photos, passes
 * them to updateReport and finishes the activity with RESULT_OK. The host activity must implement
 * IFragmentListener, because the photo and signature callbacks cast getActivity() to it.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.cards.NotesCard;
import com.soltador.common.view.cards.PhotoCard;
import com.soltador.common.view.cards.PhotosCard;
import com.soltador.common.view.cards.ReportDataCard;
import com.soltador.common.view.cards.SignatureCard;
import com.soltador.common.widget.MySnackbar;
import com.soltador.objects.CommonReport;
import com.soltador.objects.ReportPicture;
import com.soltador.utilities.ImageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Common base for editing a report.
 * <p/>
 * Abstract methods let subclasses supply the database-specific loading and updating.
 */
public abstract class CommonEditReportFragment<T extends CommonReport<?>> extends CardFragment<T>
        implements View.OnClickListener {

    public static final String TAG = "CommonEditReportFragment";

    /**
     * This bundle argument is used to determine whether this fragment will be modifying an existing
     * SKFReport, or if it will be adding a new one.  If it is included, then it will be assumed
     * that the user wants to modify an existing report.
     */
    protected static final String ARG_REPORT_ID = "ARG_REPORT_ID";

    /**
     * Loader ids passed to runQueryLoader from onCreate, together with the fragment arguments,
     * when a report id is supplied.
     */
    protected static final int MACHINE_ID_LOADER = 3422;
    protected static final int REPORT_ID_LOADER = 3423;

    /**
     * Extra photos as they were when loaded, compared against the current list in
     * performDoneAction to find additions and deletions; it is read there without a null check, so
     * it must be set before Done is pressed while a PhotosCard exists.
     */
    protected List<ReportPicture> originalListOfPhotos;

    /**
     * Report being edited, assigned in updateCards; every card listener and setter dereferences
     * it, so those must not run before the report has been loaded.
     */
    private T mReport;
    /**
     * Becomes true only in setSignatureData and is never reset here; while true, edits no longer
     * clear the signature and the signature card is marked signed.
     */
    private boolean mNewSignature;
    /**
     * Stays -1 when ARG_REPORT_ID is absent, meaning a new report; this value is what updateReport
     * receives.
     */
    private long mReportId = -1;
    /**
     * Snackbar of the most recent photo deletion; its undo handler reads this field to remove the
     * hide listener.
     */
    private MySnackbar mUndoDeleteSnackbar;
    /**
     * Copy of mReportId refreshed in each lifecycle step; onStart passes it to
     * SignatureCard.newInstance.
     */
    private long tempReportID;

    /**
     * Communication with activity.
     */
    public interface IFragmentListener extends IPhotoRequester {
        /**
         * Called when the user requests a signature.
         */
        void onSignatureRequest();
    }

    /**
     * This controls the UI setup of this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tempReportID = mReportId;
        Log.d(TAG, "onCreateView: tempReportID " + tempReportID);
        return inflater.inflate(R.layout.fragment_edit_report, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fonts the title and Done button and routes Done clicks to onClick, which calls
        // performDoneAction.
        super.onViewCreated(view, savedInstanceState);
        tempReportID = mReportId;
        Log.d(TAG, "onViewCreated: tempReportID " + tempReportID);
        setFont(getActivity(), view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        ButtonRectangle btnDone = (ButtonRectangle) setFont(getActivity(), view.findViewById(R.id.done_button), FontHelper.FontStyle.LIGHT);
        btnDone.setRippleSpeed(60);
        btnDone.getTextView().setTextSize(20);
        btnDone.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the report id and starts both loaders only for an existing report; the global is
        // written in every case, so a new report leaves -1 there for addCards to read.
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(ARG_REPORT_ID)) {
            mReportId = getArguments().getLong(ARG_REPORT_ID);
            Log.d(TAG, "onCreate: mReportId " + mReportId);
            tempReportID = mReportId;
            runQueryLoader(REPORT_ID_LOADER, getArguments());
            runQueryLoader(MACHINE_ID_LOADER, getArguments());
        }
        GlobalValues.tempReportID = mReportId;
    }

    /**
     * Setup the card listeners.
     */
    @Override
    public void onStart() {
        // Wires each card that exists to the report; each listener is set again whenever the
        // fragment restarts, and a missing card is skipped.
        super.onStart();
        tempReportID = mReportId;
        com.soltador.utilities.Log.d(TAG, "onStart: tempReportID " + tempReportID);
        SignatureCard.newInstance(tempReportID);
        ReportDataCard reportDataCard = getCard(ReportDataCard.class);
        if (reportDataCard != null) {
            reportDataCard.setListener(new ReportDataCard.OnReportDataCardChangedListener() {
                @Override
                public void onMachineIDNeedsToBeUpdated(boolean needsToBeUpdated, String mid) {
                    com.soltador.utilities.Log.d(TAG, "onMachineIDNeedsToBeUpdated: isNeedsToBeUpdated " + needsToBeUpdated);
                    if (needsToBeUpdated) {
                        com.soltador.utilities.Log.d(TAG, "onMachineIDNeedsToBeUpdated: mid " + mid);
                        // The card supplies the new machine id only when it reports that one is
                        // needed; otherwise the report's machine id is left as loaded.
                        mReport.getMachine().setMachineId(mid);
                    }
                }

                @Override
                public void onCardClicked(ReportDataCard card) {

                }

                @Override
                public void onReportNameChanged(final String name) {
                    mReport.setName(name);

                    // Changing signed content invalidates an old signature: date and file are
                    // cleared and the card refreshed. A signature captured in this session is
                    // kept.
                    if (!mNewSignature) {
                        mReport.setSignatureDate(null);
                        mReport.setSignatureFile(null);
                        updateSignatureCard(mReport);
                    }
                }

                @Override
                public void onCompanyNameChanged(final String companyName) {
                    mReport.getCompany().setCompany(companyName);
                    if (!mNewSignature) {
                        mReport.setSignatureDate(null);
                        mReport.setSignatureFile(null);
                        updateSignatureCard(mReport);
                    }
                }

                @Override
                public void onOperatorNameChanged(final String operatorName) {
                    mReport.getCompany().setOperator(operatorName);
                    if (!mNewSignature) {
                        mReport.setSignatureDate(null);
                        mReport.setSignatureFile(null);
                        updateSignatureCard(mReport);
                    }
                }
            });
        }
        NotesCard notesCard = getCard(NotesCard.class);
        if (notesCard != null) {

            notesCard.setListener(new NotesCard.OnNotesCardChangedListener() {
                @Override
                public void onCardClicked(NotesCard card) {
                    // Does nothing.
                }

                @Override
                public void onNotesChanged(String notes) {
                    mReport.setNotes(notes);
                    if (!mNewSignature) {
                        mReport.setSignatureDate(null);
                        mReport.setSignatureFile(null);
                        updateSignatureCard(mReport);
                    }
                }
            });
        }

        PhotoCard photoCard = getCard(PhotoCard.class);
        if (photoCard != null) {
            // Adding a photo is handed to the host activity; the captured file is expected back
            // through setMachinePhoto.
            photoCard.setListener(new PhotoCard.OnPhotoCardChangedInterface() {
                @Override
                public void onAddPhoto() {
                    ((IPhotoRequester) getActivity()).onPhotoRequest();
                }

                @Override
                public void onDeletePhoto() {
                    deletePhoto();
                }

                @Override
                public void onCardClicked(PhotoCard card) {

                }
            });
        }

        PhotosCard photosCard = getCard(PhotosCard.class);
        if (photosCard != null) {
            // Extra photos are addressed by slot index, which the activity gets back and passes to
            // setExtraReportPhoto.
            photosCard.setListener(new PhotosCard.OnPhotosCardChangedInterface() {

                @Override
                public void onCardClicked(PhotosCard card) {

                }

                @Override
                public void onAddPhoto(int index) {
                    ((IPhotoRequester) getActivity()).onPhotosRequest(index);
                }

                @Override
                public void onDeletePhoto(int index) {
                    deleteExtraPhoto(index);
                }
            });
        }

        SignatureCard signatureCard = getCard(SignatureCard.class);
        if (signatureCard != null) {
            // Tapping the signature card asks the activity for a signature; the result arrives
            // through setSignatureData.
            signatureCard.setListener(new SignatureCard.OnSignatureCardChangedListener() {
                @Override
                public void onCardClicked(SignatureCard card) {
                    ((IFragmentListener) getActivity()).onSignatureRequest();
                }
            });
        }
    }

    /**
     * Defines the cards shown in the list view.  Insert a new view card using
     * {@link #addCardFragments}. where A new instance is created via a card's newInstance method
     */
    @Override
    protected void addCards() {
        Log.d(TAG, "addCards: tempReportID " + tempReportID);
        Log.d(TAG, "addCards: mReportId " + mReportId);
        // ReportDataCard gets the global id and SignatureCard gets mReportId; both hold the same
        // value because onCreate copies mReportId into the global.
        tempReportID = mReportId;
        Log.d(TAG, "addCards: Global tempReportID" + GlobalValues.tempReportID);
        addCardFragments(ReportDataCard.newInstance(GlobalValues.tempReportID), NotesCard.newInstance(),
                PhotoCard.newInstance(), PhotosCard.newInstance(), SignatureCard.newInstance(mReportId));
    }

    @Override
    protected void updateCards(final T obj) {
        // The report is stored before the cards are filled because the update methods and all
        // later listeners read mReport.
        mReport = obj;
        updateReportDataCard(obj);
        updateNotesCard(mReport);
        updatePhotoCard(mReport);
        updatePhotosCard(mReport);
        updateSignatureCard(mReport);
    }

    @Override
    public void onClick(View v) {
        com.soltador.utilities.Log.v(TAG, "onClick()");
        if (v.getId() == R.id.done_button) {
            performDoneAction();
        }
    }

    /**
     * Clears the machine photo path from the report at once and offers an undo; the file on disk
     * is deleted only when the snackbar hides without undo.
     */
    private void deletePhoto() {
        // Captured before clearing so the undo handler can put the same path back.
        final String photoData = mReport.getMachine().getPhotoData();
        File deletedFile = null;

        if (!TextUtils.isEmpty(photoData)) {
            ImageHelper.generateFullPath(getActivity(), photoData);
            deletedFile = new File(mReport.getMachine().getPhotoData());
        }

        mReport.getMachine().setPhotoData(null);

        // Only the signature card is cleared here; the report's signature fields stay as they are.
        if (!mNewSignature) {
            final SignatureCard signatureCard = getCard(SignatureCard.class);
            if (signatureCard != null) {
                signatureCard.setSignature(null, null);
            }
        }

        mUndoDeleteSnackbar = new MySnackbar(getActivity(),
                getResources().getString(R.string.ImageRemovedKey),
                getResources().getString(R.string.UndoKey),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The snackbar can outlive the fragment; when it is no longer attached,
                        // getActivity() would return null, so both handlers return early.
                        if (!isAdded()) {
                            return;
                        }
                        // Dropping the hide listener before restoring means hiding the snackbar
                        // after undo no longer deletes the file.
                        mUndoDeleteSnackbar.setOnhideListener(null);
                        mReport.getMachine().setPhotoData(photoData);
                        updatePhotoCard(mReport);
                    }
                });


        final File finalDeletedFile = deletedFile;
        mUndoDeleteSnackbar.setOnhideListener(new MySnackbar.OnHideListener() {
            public void onHide() {
                if (!isAdded()) {
                    return;
                }
                // A failed delete is logged and the application-level machine also gets its photo
                // path cleared.
                if (finalDeletedFile != null && !finalDeletedFile.delete()) {
                    com.soltador.utilities.Log.w(TAG, "Unable to delete " + mReport.getMachine().getPhotoData());
                    ((TksaApplication) getActivity().getApplication()).getMachine().setPhotoData(null);
                }
            }
        });
        // Shown like a dialog that cannot be dismissed by tapping outside and does not dim the
        // screen behind it.
        mUndoDeleteSnackbar.setCanceledOnTouchOutside(false);
        mUndoDeleteSnackbar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mUndoDeleteSnackbar.show();
        updatePhotoCard(mReport);

    }


    /**
     * Indexes at or beyond the list size are ignored. The photo is replaced by null rather than
     * removed, so slots keep their positions: [a, b, c] with index 1 becomes [a, null, c], and c
     * stays at index 2.
     */
    private void deleteExtraPhoto(final int index) {
        if (index < mReport.getExtraPhotos().size()) {
            final ReportPicture photo = mReport.getExtraPhotos().remove(index);
            mReport.getExtraPhotos().add(index, null);
            File deletedFile = null;
            if (!TextUtils.isEmpty(photo.getPhotoData())) {
                deletedFile = new File(photo.getPhotoData());
            }
            mUndoDeleteSnackbar = new MySnackbar(getActivity(),
                    getResources().getString(R.string.ImageRemovedKey),
                    getResources().getString(R.string.UndoKey),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isAdded()) {
                                return;
                            }
                            mUndoDeleteSnackbar.setOnhideListener(null);
                            // Undo puts the same picture object back into its original slot.
                            mReport.getExtraPhotos().set(index, photo);
                            updatePhotosCard(mReport);
                        }
                    });

            final File finalDeletedFile = deletedFile;
            mUndoDeleteSnackbar.setOnhideListener(new MySnackbar.OnHideListener() {
                public void onHide() {
                    if (!isAdded()) {
                        return;
                    }
                    // If the file cannot be deleted, the slot is left empty and the failure
                    // logged.
                    if (finalDeletedFile != null && !finalDeletedFile.delete()) {
                        mReport.getExtraPhotos().set(index, null);
                        com.soltador.utilities.Log.w(TAG, "Unable to delete " + photo.getPhotoData());
                    }
                }
            });
            // The card is refreshed before the snackbar appears, so the empty slot shows while
            // undo is offered.
            updatePhotosCard(mReport);
            mUndoDeleteSnackbar.show();
        }
    }


    /**
     * Called by the activity when a signature has been completed.
     */
    public void setSignatureData(Date date, String fileLocation) {
        // Ignores a null date or empty file path. A signature is applied only when its time
        // differs from the stored one: a date equal to the stored date to the millisecond changes
        // nothing and leaves mNewSignature as it was.
        if (date != null && !TextUtils.isEmpty(fileLocation)) {
            Date signatureDate = mReport.getSignatureDate();
            boolean isDifferent = (signatureDate == null) || (date.getTime() != signatureDate.getTime());
            if (isDifferent) {
                mReport.setSignatureFile(fileLocation);
                mReport.setSignatureDate(date);
                mNewSignature = true;
                updateSignatureCard(mReport);
            }
        }
    }

    /**
     * Called by the activity when a photo has been taken.
     */
    public void setMachinePhoto(String fileLocation, Bitmap thumbnail) {
        // Stores the new path in the report and redraws the photo card from it.
        mReport.getMachine().setPhotoData(fileLocation);
        updatePhotoCard(mReport);
    }

    /**
     * Called by the activity when a photo has been taken.
     */
    public void setExtraReportPhoto(int id, String fileLocation, Bitmap thumbnail) {
        // List.set needs an existing slot, so id must be below the size of the extra-photo list or
        // an IndexOutOfBoundsException is thrown.
        mReport.getExtraPhotos().set(id, new ReportPicture(fileLocation, id));

        // When a measurement is in progress, the same slot of its extra photos is updated too, so
        // it stays in step with the report.
        if (((TksaApplication) getActivity().getApplication()).getOngoingMeasurement() != null)
            ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().set(id, new ReportPicture(fileLocation, id));
        updatePhotosCard(mReport);
    }

    /**
     * Fills the report-data card's three text fields from the report and its company; nothing
     * happens when the card is absent.
     */
    protected void updateReportDataCard(final CommonReport report) {
        final ReportDataCard card = getCard(ReportDataCard.class);
        if (card != null) {
            card.setReportName(report.getName());
            card.setCompanyName(report.getCompany().getCompany());
            card.setOperatorName(report.getCompany().getOperator());
        }
    }

    protected void updateNotesCard(final CommonReport report) {
        final NotesCard card = getCard(NotesCard.class);
        if (card != null) {
            card.setNotes(report.getNotes());
        }
    }

    /**
     * Shows a thumbnail of the machine photo, or removes it when the report has no path.
     */
    protected void updatePhotoCard(final CommonReport report) {
        com.soltador.utilities.Log.d(TAG,"updatePhotoCard " + report.getMachine().getPhotoData());
        final PhotoCard card = getCard(PhotoCard.class);

        if (card == null) {
            return;
        }

        String pData = report.getMachine().getPhotoData();
        if (!TextUtils.isEmpty(pData)) {
            // The bitmap is read from the path that generateFullPath returns, while the existence
            // check uses the stored path; if no file exists there, the card is left unchanged.
            String fullPath = ImageHelper.generateFullPath(getActivity(),report.getMachine().getPhotoData());
            File imgFile  = new File(report.getMachine().getPhotoData());
            if(imgFile.exists()){
                com.soltador.utilities.Log.d(TAG,"File Exists ");
                Bitmap photo = ImageHelper.readBitmap(fullPath);
                // Scaled down to the helper's thumbnail size before being shown on the card.
                photo = ImageHelper.scaleBitmap(photo, ImageHelper.getThumbnailSize());
                card.setPhoto(report.getMachine().getPhotoData(), photo);
            }
        } else {
            card.removePhoto();
        }

    }

    protected void updatePhotosCard(final CommonReport report) {
        final PhotosCard card = getCard(PhotosCard.class);
        if (card != null) {
            // Hands the whole slot list to the card, null slots included.
            card.updateList(report.getExtraPhotos());
        }
    }

    protected void updateSignatureCard(final CommonReport report) {
        final SignatureCard card = getCard(SignatureCard.class);
        if (card != null) {
            // The signed flag is only ever set, never cleared, here; the date and file are always
            // passed on, so null values clear what the card shows.
            if (mNewSignature) {
                card.setIsSigned(true);
            }
            card.setSignature(report.getSignatureDate(), report.getSignatureFile());
        }
    }

    /**
     * A null path is ignored and a failed delete is only logged, never thrown.
     */
    protected void deleteFile(String filepath) {
        if (filepath == null) {
            return;
        }
        File file = new File(filepath);
        if (!file.delete()) {
            com.soltador.utilities.Log.w(TAG, "Unable to delete " + filepath);
        }
    }

    /**
     * User has clicked the done button.
     */
    public void performDoneAction() {
        // Gathers the card contents into ContentValues keyed by column name. Empty text is written
        // as an explicit null so the column is cleared rather than left unchanged; non-empty
        // values are also copied into GlobalValues.
        com.soltador.utilities.Log.d(TAG, "PerformDoneAction");
        ContentValues values = new ContentValues();
        List<ReportPicture> listOfAddedPhotos = new ArrayList<>();
        List<ReportPicture> listOfDeletedPhotos = new ArrayList<>();

        final ReportDataCard reportDataCard = getCard(ReportDataCard.class);

        if (reportDataCard != null) {
            com.soltador.utilities.Log.d(TAG, "reportDataCard.getIsUpdateMachineID() " + reportDataCard.getIsUpdateMachineID());
            // The machine id is written only when the card flags a change, and the global change
            // flag is reset once it has been taken.
            if (reportDataCard.getIsUpdateMachineID()) {
                values.put("machineid", reportDataCard.getMachineID());
                GlobalValues.isMachineIDChanged = false;
            }
            if (!TextUtils.isEmpty(reportDataCard.getReportName())) {
                GlobalValues.report_name = reportDataCard.getReportName();
                values.put("name", reportDataCard.getReportName());
            } else {
                values.putNull("name");
            }
            if (!TextUtils.isEmpty(reportDataCard.getCompanyName())) {
                GlobalValues.companyName = reportDataCard.getCompanyName();
                values.put("company", reportDataCard.getCompanyName());
            } else {
                values.putNull("company");
            }
            if (!TextUtils.isEmpty(reportDataCard.getOperatorName())) {
                GlobalValues.operatorName = reportDataCard.getOperatorName();
                values.put("operator", reportDataCard.getOperatorName());
            } else {
                values.putNull("operator");
            }
        }

        final NotesCard notesCard = getCard(NotesCard.class);
        if (notesCard != null) {
            if (!TextUtils.isEmpty(notesCard.getNotes())) {
                GlobalValues.report_notes = notesCard.getNotes();
                values.put("notes", notesCard.getNotes());
            } else {
                values.putNull("notes");
            }
        }

        final PhotoCard photoCard = getCard(PhotoCard.class);
        if (photoCard != null) {
            // The photo column takes the card's full path, not the path held in the report.
            String fullPhotoPath = photoCard.getFullPath();
            if (!TextUtils.isEmpty(fullPhotoPath)) {
                values.put("photodata", fullPhotoPath);
            } else {
                values.putNull("photodata");
            }

        }


        final PhotosCard photosCard = getCard(PhotosCard.class);

        if (photosCard != null) {

            // Both passes skip null slots and compare with equals. With original [a, b] and
            // current [a, null, c], added is [c] and deleted is [b].
            for (int count = 0; count < mReport.getExtraPhotos().size(); count++) {
                ReportPicture extraPhoto = mReport.getExtraPhotos().get(count);
                if (extraPhoto != null) {
                    if (!originalListOfPhotos.contains(extraPhoto)) {
                        listOfAddedPhotos.add(extraPhoto);
                    }
                }
            }
            for (int count = 0; count < originalListOfPhotos.size(); count++) {
                ReportPicture extraPhoto = originalListOfPhotos.get(count);
                if (extraPhoto != null) {
                    if (!mReport.getExtraPhotos().contains(extraPhoto)) {
                        listOfDeletedPhotos.add(extraPhoto);
                    }
                }
            }
        }

        Intent result = new Intent();

        final SignatureCard signatureCard = getCard(SignatureCard.class);
        if (signatureCard != null) {
            Date signatureDate = signatureCard.getSignatureDate();

            // The signature comes from the card; a present date also marks the result intent as
            // signed and is stored as epoch milliseconds.
            if (signatureDate != null) {
                result.putExtra("REPORT_WAS_SIGNED", true);
                values.put("signaturedata", signatureCard.getSignatureFile());
                values.put("signaturedate", signatureDate.getTime());
            } else {
                values.putNull("signaturedata");
                values.putNull("signaturedate");
            }
        }

        // mReportId is still -1 here for a report opened without ARG_REPORT_ID.
        updateReport(mReportId, values, listOfAddedPhotos, listOfDeletedPhotos);

        // The activity is finished with RESULT_OK whatever updateReport did, with the result
        // intent carrying only the signed flag.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /**
     * Saves the collected values; the first list holds the added extra photos and the second the
     * deleted ones, as performDoneAction passes them.
     */
    protected abstract void updateReport(long reportId, ContentValues values, List<ReportPicture> list, List<ReportPicture> list1);

    /**
     * Starts the loader with the given id; onCreate calls it with the report and machine loader
     * ids and the fragment arguments.
     */
    protected abstract void runQueryLoader(int loader_id, Bundle argument);

}
