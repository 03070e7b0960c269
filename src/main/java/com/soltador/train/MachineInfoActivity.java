/*
 * Hosts the machine-information screen for a machine train and carries out the edits its fragment
 * asks for. Each listener callback from MachineInfoFragment starts an editing activity under its
 * own request code, and onActivityResult sends every result to one branch. That branch changes the
 * machine held by the application, the machines content provider, or both, and then refreshes the
 * fragment. The fragment field, the tolerance-changed flag and the barcode and tolerance request
 * codes are inherited from CommonMachineInfoActivity. Request codes this class does not handle go
 * to the superclass.
 */
package com.soltador.train;

import android.app.Fragment;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.activity.EditComponentNamesActivity;
import com.soltador.activity.SelectCouplingsActivity;
import com.soltador.common.activity.CommonMachineInfoActivity;
import com.soltador.common.activity.EditTolerancesActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.view.SkfAlertDialog;
import com.soltador.objects.Machine;
import com.soltador.train.fragment.MachineInfoFragment;
import com.soltador.train.helper.FirebaseAnalyticsHelper;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.persistence.contract.MachineLibraryContract;
import com.soltador.train.persistence.providers.machines.MachinesProvider;
import com.soltador.utilities.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the fragment's listener so that taps in MachineInfoFragment open the editing screens,
 * and this activity applies what those screens return.
 */
public class MachineInfoActivity<T extends MachineTrain> extends CommonMachineInfoActivity implements MachineInfoFragment.MachineTrainInformationListener {

    // Log Tag
    private static final String TAG = MachineInfoActivity.class.getSimpleName();

    /**
     * Extra keys written by the static startActivityForResult and read back in onCreate.
     */
    private static final String EXTRA_COUPLING = "extra_coupling";
    private static final String EXTRA_MEASUREMENT_STARTED = "extra_measurement_started";

    /**
     * onActivityResult picks a branch by plain equality in a fixed order, so a value shared with
     * an inherited request code would be caught by whichever branch comes first.
     */
    private static final int REQ_SELECT_COUPLINGS = 100;
    private static final int REQ_EDIT_COMPONENT_NAMES = 101;
    private static final int REQ_EDIT_TARGET_VALUES = 102;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle extras = getIntent().getExtras();

        // The fragment is built and added only while the inherited field is still null, so the
        // fragment manager never holds two copies.
        if (mMachineInfoFragment == null) {

            // Starts from the resource defaults, and extras override them only when present: an
            // intent with no extras opens the default coupling with measurement not started.
            int coupling = getResources().getInteger(R.integer.default_start_coupling);
            boolean measurementStarted = false;

            if (extras != null) {
                coupling = extras.getInt(EXTRA_COUPLING, coupling);
                measurementStarted = extras.getBoolean(EXTRA_MEASUREMENT_STARTED, false);
            }

            mMachineInfoFragment = MachineInfoFragment.newInstance(isOnReverseSide(), coupling, measurementStarted);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mMachineInfoFragment, "MachineInfoFragment")
                    .commit();
        }
        // Keeps this dialog-styled activity open when the user touches outside it.
        setFinishOnTouchOutside(false);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult() " + resultCode);

        // EDIT_TOLERANCE_REQUEST is the request code passed in onEditTolerances.
        if (requestCode == EDIT_TOLERANCE_REQUEST) {
            if (resultCode == RESULT_OK) {
                // When the result is RESULT_OK, data is expected to carry these extras, because
                // getExtras() is dereferenced without a check.
                int coupling = data.getExtras().getInt("coupling");
                int tag = data.getExtras().getInt("index");
                String speed = data.getExtras().getString("speed");
                double angleErrorDeg = data.getExtras().getDouble("ang_err");
                double offsetError = data.getExtras().getDouble("offset_err");
                MachineTrain machine = (MachineTrain) ((TksaApplication) getApplication()).getMachine();
                double maxToleranceOffset = machine.getCouplings().get(coupling).getToleranceOffset();
                // Compares the stored tolerances with the returned ones before editTolerances
                // receives the new values. Double.compare tests exact equality, so an angle of
                // 0.05 against 0.05 with an offset of 0.10 against 0.08 counts as a change.
                if ((Double.compare(machine.getCouplings().get(coupling).getToleranceAngle(), angleErrorDeg) != 0) || (Double.compare(maxToleranceOffset, offsetError) != 0)) {
                    // Tolerance updated
                    Log.d(TAG, "Tolerance changed");
                    mTolerancesValueUpdated = true;
                } else {
                    Log.d(TAG, "Tolerance not changed");
                }

                ((MachineTrainApplication) getApplication()).editTolerances(coupling, speed, angleErrorDeg, offsetError);
                mMachineInfoFragment.updateTolerances(coupling, speed, angleErrorDeg, offsetError, tag);
            }
        } else if (requestCode == REQ_FIND_BARCODE) {
            // Scanner machine
            if (resultCode == RESULT_OK) {
                Barcode barcode = data.getParcelableExtra("EXTRA_BARCODE_KEY");

                Uri machineTrains = MachinesProvider.MACHINES_URI;
                String where = "tagUUID = ?";
                String[] queryWhereArgs = new String[]{barcode.rawValue};
                Cursor cursor = getContentResolver().query(machineTrains, MachineLibraryContract.ALL_COLUMNS, where, queryWhereArgs, null);
                // Only the first machine whose tagUUID equals the scanned raw value is loaded, by
                // passing its UUID to the fragment. With no match, a dialog reports that no
                // machine was found.
                if (cursor.moveToFirst()) {
                    MachineTrain machine = MachineTrain.fromLibraryCursor(cursor);
                    Bundle bundle = new Bundle();
                    bundle.putString("ARG_MACHINE_UUID", machine.getMachineUuid());
                    mMachineInfoFragment.loadArguments(bundle);
                } else {
                    new SkfAlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                            .setTitle(getString(R.string.MachineLibraryNoMachineFoundKey))
                            .setPositiveButton(getString(R.string.OkKey), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
                // Closes the cursor after both the found and not-found paths.
                cursor.close();
            }
        } else if (requestCode == REQ_ADD_BARCODE) {
            // Add new QR code to machine library
            if (resultCode == RESULT_OK) {
                Barcode barcode = data.getParcelableExtra("EXTRA_BARCODE_KEY");

                // An empty scan ends here, before any cursor is opened, so nothing needs closing.
                if (TextUtils.isEmpty(barcode.rawValue)) return;

                Uri machineTrains = MachinesProvider.MACHINES_URI;
                String where = "tagUUID IS NOT NULL";
                String[] queryWhereArgs = null;
                Cursor machine = getContentResolver().query(machineTrains, MachineLibraryContract.ALL_COLUMNS, where, queryWhereArgs, null);
                List<String> allLibraryQrCodes = new ArrayList<>();
                // The query returns every row that has a tag, so the list holds all codes already
                // assigned to machines in the library.
                if (machine.moveToFirst()) {
                    do {
                        allLibraryQrCodes.add(machine.getString(machine.getColumnIndex("tagUUID")));
                    } while (machine.moveToNext());
                }
                // Check to see if the qr code already is used in library
                if (allLibraryQrCodes.contains(barcode.rawValue)) {
                    SkfAlertDialog.Builder builder = new SkfAlertDialog.Builder(MachineInfoActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(MachineInfoActivity.this.getString(R.string.MachineQRCodeAlreadyUsedKey))
                            .setPositiveButton(MachineInfoActivity.this.getString(R.string.OkKey), null);
                    builder.create().show();
                } else {
                    // The new code is added so the count passed to createdQrCode includes it: ten
                    // codes already in the library plus this one gives 11.
                    allLibraryQrCodes.add(barcode.rawValue);
                    ((TksaApplication) getApplication()).getMachine().setRawTag(barcode.rawValue);
                    mMachineInfoFragment.setQrCode(barcode.rawValue);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean givenCreateAchievement = sp.getBoolean("ElevenQRCodesInLibraryKey", false);
                    Bundle paramsMachine = new Bundle();
                    paramsMachine.putString(FirebaseAnalyticsHelper.QR_CODES_COUNT, givenCreateAchievement + "");
                    mFirebaseAnalytics.logEvent(FirebaseAnalyticsHelper.MACHINE_INFORMATION, paramsMachine);
                    // createdQrCode runs only until it first returns true; after that the stored
                    // preference flag skips the check.
                    if (!givenCreateAchievement) {
                        if (((TksaApplication) getApplication()).getAnalyticsHelper().getMachineApi().createdQrCode(allLibraryQrCodes.size())) {
                            sp.edit().putBoolean("ElevenQRCodesInLibraryKey", true).apply();
                        }
                    }

                }
                machine.close();
            }
        } else if (requestCode == REQ_SELECT_COUPLINGS) {
            if (resultCode == RESULT_OK) {
                // Falls back to the resource's default coupling count if the result has no
                // KEY_COUPLINGS extra.
                int nbrCouplings = data.getIntExtra("KEY_COUPLINGS", getResources().getInteger(R.integer.default_nbr_couplings));
                ((MachineTrainApplication) getApplication()).editMachineTrainLength(nbrCouplings);
                ((MachineInfoFragment) mMachineInfoFragment).updateTrainSize();
            }
        } else if (requestCode == REQ_EDIT_COMPONENT_NAMES) {
            if (resultCode == RESULT_OK) {
                String[] elementNames = data.getStringArrayExtra("KEY_COMPONENT_NAMES");
                ((MachineTrainApplication) getApplication()).editElementNames(elementNames);
            }
        } else if (requestCode == REQ_EDIT_TARGET_VALUES) {
            Log.d(TAG, "REQ_EDIT_TARGET_VALUES ");
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "REQ_EDIT_TARGET_VALUES data not null " + data);
                // The returned machine replaces the application's machine, and the train length is
                // then set from that machine's coupling count so the two agree before the fragment
                // redraws.
                MachineTrain machine = data.getExtras().getParcelable("EXTRA_UPDATED_MACHINE");
                ((TksaApplication) getApplication()).setMachine(machine);
                ((MachineInfoFragment) mMachineInfoFragment).updateTargetValuesCard();
                ((MachineTrainApplication) getApplication()).editMachineTrainLength(machine.getCouplings().size());
                ((MachineInfoFragment) mMachineInfoFragment).updateTrainSize();
            } else {
                ((MachineInfoFragment) mMachineInfoFragment).updateTargetValuesCard();
            }
        } else {
            // Any request code not matched above goes to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * No action is taken for this listener callback.
     */
    @Override
    public void onFragmentOnCreateOptionsMenu(Fragment fragment) {

    }

    @Override
    public void onEditTolerances(int coupling) {
        Log.v(TAG, "onEditTolerances() " + coupling);
        // The coupling index must be a valid position in the machine's coupling list.
        MachineCoupling machineCoupling = ((MachineTrain) ((TksaApplication) getApplication()).getMachine()).getCouplings().get(coupling);
        String speed = machineCoupling.getToleranceRpm();
        // EDIT_TOLERANCE_REQUEST routes the result to the tolerance branch of onActivityResult.
        EditTolerancesActivity.startActivityForResult(this, findViewById(android.R.id.content), speed, coupling, EDIT_TOLERANCE_REQUEST, null);
    }

    /**
     * No action is taken for this listener callback.
     */
    @Override
    public void onEditThermalGrowthCompensation() {

    }

    @Override
    public void onEditTargetValues() {
        Log.d(TAG, "onEditTargetValues");
        Intent intent = new Intent(this, EditTargetValuesActivity.class);
        // The current machine goes in a bundle nested inside the intent; the edited copy comes
        // back as EXTRA_UPDATED_MACHINE under REQ_EDIT_TARGET_VALUES.
        Machine machine = ((MachineTrainApplication) getApplication()).getMachine();
        Bundle machineBundle = new Bundle();
        machineBundle.putParcelable("EXTRA_MACHINE", machine);
        intent.putExtra("EXTRA_MACHINE_BUNDLE", machineBundle);
        startActivityForResult(intent, REQ_EDIT_TARGET_VALUES);
    }

    /**
     * Sets the same inherited flag that the tolerance branch of onActivityResult sets when values
     * differ.
     */
    public void toleranceValueUpdated() {
        mTolerancesValueUpdated = true;
    }

    @Override
    protected void deleteQrCodeFor(String machineUuid) {
        Log.v(TAG, "deleteQrCodeFor() " + machineUuid);
        // The fragment's QR code is cleared whatever the UUID. The provider row is updated only
        // when a UUID is given, and its tagUUID is set to NULL so the row drops out of the
        // "tagUUID IS NOT NULL" library scan.
        mMachineInfoFragment.setQrCode(null);
        if (!TextUtils.isEmpty(machineUuid)) {
            ContentValues contentValues = new ContentValues();
            contentValues.putNull("tagUUID");
            Uri updateMachine = Uri.withAppendedPath(MachinesProvider.MACHINES_URI, machineUuid);
            getContentResolver().update(updateMachine, contentValues, null, null);

        }
    }

    @Override
    public void onSelectNumberOfComponents() {
        Log.d(TAG, "onSelectNumberOfComponents()");
        MachineTrain machine = (MachineTrain) ((TksaApplication) getApplication()).getMachine();
        // The current coupling count is passed so the picker can start from it; the choice comes
        // back in the REQ_SELECT_COUPLINGS branch.
        SelectCouplingsActivity.startForResult(this, null, REQ_SELECT_COUPLINGS, machine.getCouplings().size());
    }

    @Override
    public void onSetComponentNames() {
        Log.d(TAG, "onSetComponentNames()");
        MachineTrain machineTrain = (MachineTrain) ((TksaApplication) getApplication()).getMachine();
        // Collects component names in list order; the edited array returns through
        // REQ_EDIT_COMPONENT_NAMES to editElementNames.
        String[] names = new String[machineTrain.getComponents().size()];
        for (int i = 0; i < machineTrain.getComponents().size(); i++) {
            names[i] = machineTrain.getComponents().get(i).getName();
        }
        EditComponentNamesActivity.startForResult(this, null, REQ_EDIT_COMPONENT_NAMES, names);
    }

    /**
     * Packs the coupling index and measurement-started flag into the extras that onCreate reads;
     * root is the shared-element view named "select_device".
     */
    public static void startActivityForResult(final AppCompatActivity activity, final View root, int requestCode, int coupling, boolean measurementStarted) {
        Log.v(TAG, "startActivityForResult() " + coupling + " " + measurementStarted);
        Intent intent = new Intent(activity, MachineInfoActivity.class);
        Bundle extras = new Bundle();
        extras.putInt(MachineInfoActivity.EXTRA_COUPLING, coupling);
        extras.putBoolean(MachineInfoActivity.EXTRA_MEASUREMENT_STARTED, measurementStarted);
        intent.putExtras(extras);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            activity.startActivityForResult(intent, requestCode, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, root, "select_device").toBundle());
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
