/*
 * Shows and edits the setup of a machine train, meaning its components, the couplings between
 * them, distances, coupling diameters, tolerances and target values, as a stack of card fragments
 * whose edits are written straight into the machine held by the application object. onStart wires
 * each card's listener so that user input updates that shared machine model and then notifies the
 * host through mFragmentListener. The update methods read the same model back into the cards. Two
 * cursor loaders feed the data: one lists the machine library for the ID card, and one rebuilds a
 * whole machine from a UUID. sendMachineInformation writes the model to MachinesProvider, either
 * inserting a new machine with its couplings and components or updating the existing rows in one
 * batch.
 */
package com.soltador.train.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soltador.GlobalValues;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CommonMachineInfoFragment;
import com.soltador.common.fragment.IMachineInfoFragment;
import com.soltador.common.measurement.fragment.AbstractMeasurementControlFragment;
import com.soltador.common.view.cards.MachineIdCard;
import com.soltador.common.view.cards.PhotoCard;
import com.soltador.common.view.cards.ReportInformationCard;
import com.soltador.common.view.cards.TargetValuesCard;
import com.soltador.common.view.cards.VerticalAdjustmentCard;
import com.soltador.objects.Machine;
import com.soltador.train.MachineTrainApplication;
import com.soltador.train.helper.FirebaseAnalyticsHelper;
import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.persistence.contract.MachineLibraryContract;
import com.soltador.train.persistence.providers.machines.MachinesProvider;
import com.soltador.train.views.cards.MachineTrainDistancesCard;
import com.soltador.train.views.cards.MachineTrainGapCard;
import com.soltador.train.views.cards.MachineTrainSetupCard;
import com.soltador.train.views.cards.MachineTrainToleranceCard;
import com.soltador.utilities.Log;

import java.util.ArrayList;

/**
 * Holds almost no model state of its own: apart from the selected coupling index and the
 * measurement flag, every value is read from and written to the machine returned by the
 * application's getMachine(), which is cast to MachineTrain throughout.
 */
public class MachineInfoFragment extends CommonMachineInfoFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "MachineInfoFragment";
    public static final int INDEX_C_TO_F1 = 0;
    public static final int INDEX_F1_TO_F2 = 1;
    public static final int INDEX_F2_TO_C = 2;
    /**
     * Argument keys used by newInstance and read back in onCreate.
     */
    private static final String COUPLING_KEY = "coupling_key";
    private static final String MEASUREMENT_STARTED_KEY = "measurement_started_key";
    /**
     * Loader IDs, distinguished in onCreateLoader, onLoadFinished and onLoaderReset; the list
     * loader feeds the ID card and the UUID loader rebuilds the current machine.
     */
    private static final int MACHINE_LIST_LOADER = 101;
    private static final int MACHINE_UUID_LOADER = 102;

    /**
     * Index into the machine's coupling list that picks which coupling's distances to the shaft
     * units the distances card shows and edits; it must be a valid index, because it is used with
     * get() directly.
     */
    private int mCoupling;
    /**
     * Forwarded to the setup card in onStart; it is fixed at creation from the arguments and not
     * changed later.
     */
    private boolean mMeasurementStarted;
    private FirebaseAnalytics mFirebaseAnalytics;
private  AbstractMeasurementControlFragment mMeasurementControlFragment;
    /**
     * The host's mFragmentListener is cast to this type when the setup card's element or name rows
     * are clicked, so a host that reaches those rows must implement it, not only the base
     * listener.
     */
    public interface MachineTrainInformationListener extends IMachineInfoFragment.IMachineInformationFragmentListener {
        void onSelectNumberOfComponents();
        void onSetComponentNames();
    }

    /**
     * Packs the three arguments into the bundle. The reverse-side flag uses a literal key, while
     * the other two keys are constants of this class and are read back in onCreate.
     */
    public static MachineInfoFragment newInstance(final boolean reverseSide, final int coupling, final boolean measurementStarted) {
        Log.v(TAG, "newInstance() " + reverseSide + " " + coupling+ " " + measurementStarted);
        MachineInfoFragment fragment = new MachineInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("reverse_side", reverseSide);
        bundle.putInt(COUPLING_KEY, coupling);
        bundle.putBoolean(MEASUREMENT_STARTED_KEY, measurementStarted);
        fragment.setArguments(bundle);
        return (fragment);
    }

    /**
     * Reads the arguments into fields before super.onCreate runs, so both fields are set by the
     * time the base class code executes. If the application's current machine already has a UUID,
     * it queues a load of that machine from the library.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // Missing arguments leave the defaults: coupling index 0 and measurement not started.
        if (getArguments() != null) {
            if (getArguments().containsKey(COUPLING_KEY)) {
                mCoupling = getArguments().getInt(COUPLING_KEY);
            }
            if (getArguments().containsKey(MEASUREMENT_STARTED_KEY)) {
                mMeasurementStarted = getArguments().getBoolean(MEASUREMENT_STARTED_KEY);
            }
        }
        super.onCreate(savedInstanceState);
        // An empty UUID means the machine has not been saved yet, so there is nothing to reload,
        // and the in-memory model is shown as it stands.
        if (!TextUtils.isEmpty(((TksaApplication) getActivity().getApplication()).getMachine().getMachineUuid())) {
            Bundle bundle = new Bundle();
            bundle.putString("ARG_MACHINE_UUID", ((TksaApplication) getActivity().getApplication()).getMachine().getMachineUuid());
            loadArguments(bundle);
        }
    }

    /**
     * Attaches a listener to each card that is present (getCard may return null), then starts the
     * library list loader and fills every card from the model. Listeners are set on each start, so
     * they always capture the current fragment instance.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart()");
        MachineTrainSetupCard machineTrainSetupCard = getCard(MachineTrainSetupCard.class);
        if (machineTrainSetupCard != null) {
            machineTrainSetupCard.setMeasurementStarted(mMeasurementStarted);
            // Row clicks are passed through to the host, which handles choosing the component
            // count and names; the card itself changes nothing.
            machineTrainSetupCard.setListener(new MachineTrainSetupCard.OnMachineTrainSetupCardChangedListener() {
                @Override
                public void onElementsRowClicked() {
                    Log.d(TAG, "onElementsRowClicked()");
                    ((MachineTrainInformationListener)mFragmentListener).onSelectNumberOfComponents();
                }

                @Override
                public void onNamesRowClicked() {
                    Log.d(TAG, "onNamesRowClicked()");
                    ((MachineTrainInformationListener)mFragmentListener).onSetComponentNames();
                }

                @Override
                public void onCardClicked(VerticalAdjustmentCard verticalAdjustmentCard) {

                }
            });
        }

        // Each distance edit is written into the shared model first, and the host is told
        // afterwards through onUpdateDistances, so the host sees the new value when it reacts.
        MachineTrainDistancesCard machineTrainDistancesCard = getCard(MachineTrainDistancesCard.class);
        if (machineTrainDistancesCard != null) {
            machineTrainDistancesCard.setListener(new MachineTrainDistancesCard.OnMachineTrainDistancesCardChangedListener() {
                @Override
                public void onNewDistance(int index, double dist) {
                    Log.v(TAG, "onNewDistance() " + index + " " + dist);
                    // each component holds three distances
                    final int component = (index + 1) / 3;
                    final int point = (index + 1) % 3;
                    ((MachineTrainApplication) getActivity().getApplication()).editDistances(component, point, dist);
                    mFragmentListener.onUpdateDistances();
                }

                @Override
                public void onNewStoCDistance(double dist) {
                    Log.v(TAG, "onNewStoCDistance() " + dist);
                    ((MachineTrain) ((TksaApplication)getActivity().getApplication()).getMachine()).getCouplings().get(mCoupling).setLengthSUToC(dist);
                    mFragmentListener.onUpdateDistances();
                }

                @Override
                public void onNewCtoMDistance(double dist) {
                    Log.v(TAG, "onNewCtoMDistance() " + dist);
                    ((MachineTrain) ((TksaApplication)getActivity().getApplication()).getMachine()).getCouplings().get(mCoupling).setLengthMUToC(dist);
                    mFragmentListener.onUpdateDistances();
                }

                @Override
                public void onFocusChanged(boolean mHasFocus) {
                    Log.v(TAG, "onFocusChanged() " + mHasFocus);
                    // Stores the focus state in the base class field mInputHasFocus, so other code
                    // can tell whether a distance input is being edited.
                    mInputHasFocus = mHasFocus;
                    Log.e(TAG, "onFocusChanged(" + mHasFocus + ")");
                }

                @Override
                public void onCardClicked(MachineTrainDistancesCard card) {

                }

            });
        }
        // Diameter edits go to the application by coupling index, and then the host is told
        // through onUpdateCouplingDiameter.
        MachineTrainGapCard machineTrainGapCard = getCard(MachineTrainGapCard.class);
        if (machineTrainGapCard != null) {
            machineTrainGapCard.setListener(new MachineTrainGapCard.OnMachineTrainGapCardChangedListener() {
                @Override
                public void onDiameterChanged(int index, double diameter) {
                    Log.v(TAG, "onDiameterChanged() " + index + " " + diameter);
                    ((MachineTrainApplication) getActivity().getApplication()).editDiameter(index, diameter);
                    mFragmentListener.onUpdateCouplingDiameter();
                }

                @Override
                public void onFocusChanged(boolean mHasFocus) {

                }

                @Override
                public void onCardClicked(MachineTrainGapCard card) {

                }
            });

        }

        MachineTrainToleranceCard machineTrainToleranceCard = getCard(MachineTrainToleranceCard.class);
        if (machineTrainToleranceCard != null) {
            machineTrainToleranceCard.setListener(new MachineTrainToleranceCard.OnMachineTrainToleranceCardChangedListener() {
                @Override
                public void onCouplingClicked(int index, String align, double toleranceAlign, double toleranceOffset) {
                    Log.v(TAG, "onCouplingClicked() " + index + " " + align + " " + toleranceAlign + " " + toleranceOffset);
                    // Only the coupling index is passed on. The host opens its tolerance editor,
                    // and the result comes back through updateTolerances.
                    mFragmentListener.onEditTolerances(index);
                }

                @Override
                public void onCardClicked(MachineTrainToleranceCard card) {

                }
            });


        }

        // A click anywhere on the target values card hands editing to the host. The per-value
        // callback is left empty, so targets change only through the host's editor.
        TargetValuesCard targetValuesCard = getCard(TargetValuesCard.class);
        if (targetValuesCard != null) {
            targetValuesCard.setListener(new TargetValuesCard.OnTargetValuesCardChangedListener() {
                @Override
                public void onCardClicked(TargetValuesCard card) {
                    Log.d(card.getTag(), card.getClass().getSimpleName() + " clicked");
                    mFragmentListener.onEditTargetValues();

                }

                @Override
                public void onNew_Target_Horizontal_Offset(double mHorizontalOffset) {

                }


            });
        }
        // The list loader feeds the ID card's cursor, which sendMachineInformation later uses for
        // the library count.
        getLoaderManager().initLoader(MACHINE_LIST_LOADER, null, this);
        // Fills every card right away from the current model, without waiting for any loader.
        updateCards(null);
    }

    /**
     * Destroys both loaders if they exist, so no cursor callback arrives after the fragment is
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
        if (getLoaderManager().getLoader(MACHINE_LIST_LOADER) != null) {
            getLoaderManager().destroyLoader(MACHINE_LIST_LOADER);
        }
        if (getLoaderManager().getLoader(MACHINE_UUID_LOADER) != null) {
            getLoaderManager().destroyLoader(MACHINE_UUID_LOADER);
        }
    }

    /**
     * Builds the card set for the current train. The counts passed to the distances, gap,
     * tolerance and target cards are the coupling count at this moment; a later change in size is
     * handled by updateCards and each card's setCouplings.
     */
    @Override
    protected void addCards() {
        Log.v(TAG, "addCards()");
        MachineTrain machine = (MachineTrain)((MachineTrainApplication) getActivity().getApplication()).getMachine();
        int size = machine.getCouplings().size();
        double[] diams = new double[size];
        // Copies each coupling's diameter into a plain array, in coupling order, for the gap
        // card's arguments.
        for (int i = 0; i < size; i++)  diams[i] = machine.getCouplings().get(i).getDiameter();
        addCardFragments(
                MachineIdCard.newInstance(),
                MachineTrainSetupCard.newInstance(),
                MachineTrainDistancesCard.newInstance(mOnReverseSide, mCoupling, size),
                MachineTrainGapCard.newInstance(size, diams),
                PhotoCard.newInstance(),
                MachineTrainToleranceCard.newInstance(size),
                VerticalAdjustmentCard.newInstance(),
                TargetValuesCard.newInstance(size),
                ReportInformationCard.newInstance()
        );
    }

    /**
     * The machine parameter is only logged. Every update method reads the machine from the
     * application instead, so passing null, as the callers here do, is expected.
     */
    @Override
    protected void updateCards(Machine machine) {
        Log.d(TAG, "updateCards(" + machine + ")");
        updateMachineIdCard();
        updateMachineTrainSetupCard();
        updateDistancesCard();
        updateGapCard();
        updatePhotoCard();
        updateToleranceCard();
        updateVerticalAdjustmentCard();
        updateTargetValuesCard();
        updateReportInformationCard();
    }


    /**
     * Adds a listener so that each report name typed into the card is copied into the static
     * GlobalValues.report_name, where it is shared across the app rather than stored on the
     * machine.
     */
    @Override
    protected void updateReportInformationCard() {
        super.updateReportInformationCard();
        ReportInformationCard reportInformationCard = getCard(ReportInformationCard.class);
        reportInformationCard.setReportNameListener(new ReportInformationCard.onReportNameChangeListener() {
            @Override
            public void onReportNameChanged(String reportName) {
                Log.d(TAG, "onReportNameChanged "+reportName);
                GlobalValues.report_name=reportName;

            }
        });

    }

    /**
     * Pushes every component's three lengths and the selected coupling's two shaft-unit lengths
     * into the card, resetting the selection and the coupling count first so the card matches the
     * model.
     */
    @Override
    protected void updateDistancesCard() {
        Log.v(TAG, "updateDistancesCard()");
        MachineTrain machine = (MachineTrain)((TksaApplication) getActivity().getApplication()).getMachine();

        MachineTrainDistancesCard card = getCard(MachineTrainDistancesCard.class);
        if (card != null) {
            card.setCoupling(mCoupling);
            card.setCouplings(machine.getCouplings().size());
            // For each component, passes its center-to-F1, F1-to-F2 and F2-to-center lengths, in
            // that order, under the component's index.
            for (int i = 0; i < machine.getComponents().size(); i++) {
                card.setComponentDistance(
                        i,
                        machine.getComponents().get(i).getLengthCToF1(),
                        machine.getComponents().get(i).getLengthF1ToF2(),
                        machine.getComponents().get(i).getLengthF2ToC());
            }
            // Needs at least one coupling, and mCoupling must be below the coupling count, or
            // get() throws.
            card.setCouplingDistance(
                    machine.getCouplings().get(mCoupling).getLengthSUToC(),
                    machine.getCouplings().get(mCoupling).getLengthMUToC());
        }
    }

    /**
     * Decides whether the target card shows target values as in use. A true flag returns true at
     * once. Otherwise only the first coupling is checked: true if any of its four targets is not
     * exactly 0.0. With no couplings, the thermal growth values are only logged and the result is
     * false.
     */
    private boolean getMachineUsesTargetValues(MachineTrain machine,boolean NewMeasurement ) {
        Log.d(TAG, "getMachineUsesTargetValues " + machine.getCouplings().size()+ " "+NewMeasurement);

        boolean mUsesTargetValues;
        // The caller passes its own scan of all couplings here, so a nonzero target on any
        // coupling already settles the answer as true.
        if(NewMeasurement==true){
            Log.d(TAG, "NewMeasurement true");
            mUsesTargetValues=true;
            return mUsesTargetValues;
    }
        else
        {
            Log.d(TAG, "NewMeasurement false");
        if (machine.getCouplings().size() > 0) {
            Log.d(TAG, "VO " +machine.getCouplings().get(0).getTargetVerticalOffset()
            +" VA "+machine.getCouplings().get(0).getTargetVerticalAngle()
            +" HA "+machine.getCouplings().get(0).getTargetHorizontalAngle()
            +" HO "+machine.getCouplings().get(0).getTargetHorizontalOffset());

        // Double.compare treats -0.0 as different from 0.0, so a target stored as -0.0 counts as
        // set in this check, while the != test in updateUsesTargetValuesIndicator treats it as
        // zero.
        if(Double.compare(machine.getCouplings().get(0).getTargetHorizontalOffset(),Double.valueOf(0))==0
            && Double.compare(machine.getCouplings().get(0).getTargetHorizontalAngle(),Double.valueOf(0))==0
            && Double.compare(machine.getCouplings().get(0).getTargetVerticalOffset(),Double.valueOf(0))==0
            && Double.compare(machine.getCouplings().get(0).getTargetVerticalAngle(),Double.valueOf(0))==0) {
            Log.d(TAG, "Inside else VO " + machine.getCouplings().get(0).getTargetVerticalOffset()
                    + " VA " + machine.getCouplings().get(0).getTargetVerticalAngle()
                    + " HA " + machine.getCouplings().get(0).getTargetHorizontalAngle()
                    + " HO " + machine.getCouplings().get(0).getTargetHorizontalOffset());

            mUsesTargetValues = false;
            return mUsesTargetValues;
        }

        else{
            Log.d(TAG, "Inside if VO " +machine.getCouplings().get(0).getTargetVerticalOffset()
                    +" VA "+machine.getCouplings().get(0).getTargetVerticalAngle()
                    +" HA "+machine.getCouplings().get(0).getTargetHorizontalAngle()
                    +" HO "+machine.getCouplings().get(0).getTargetHorizontalOffset());

            mUsesTargetValues=true;
            return mUsesTargetValues;
        }

        }

        else {

              // Reached only when the train has no couplings; nothing here feeds the result.
              Log.d("MachineCoupling","(machine.getThermalGrowthVerticalOffset "+ machine.getThermalGrowthVerticalOffset());
              Log.d("MachineCoupling","(machine.getThermalGrowthVerticalAngle "+ machine.getThermalGrowthVerticalAngle());
              mUsesTargetValues=false;
            return mUsesTargetValues;


          }
        }
    }

    /**
     * Public entry point that refreshes only the target-in-use indicator; the card's values
     * themselves are not pushed from here.
     */
    public void updateTargetValuesCard(){
        Log.d(TAG, "updateTargetValuesCard ");
        updateUsesTargetValuesIndicator();
    }

    /**
     * Scans every coupling for any nonzero target. For example, couplings with targets (0,0,0,0)
     * and (0,0.05,0,0) give true. The result is then combined with the first coupling's check in
     * getMachineUsesTargetValues before it reaches the card.
     */
    private void updateUsesTargetValuesIndicator() {
        Log.d(TAG, "updateUsesTargetValuesIndicator ");
        MachineTrain machine = (MachineTrain) ((MachineTrainApplication) getActivity().getApplication()).getMachine();
        boolean mUsesTargetValues = false;
        TargetValuesCard targetValuesCard = getCard(TargetValuesCard.class);
        for (MachineCoupling machineCoupling : machine.getCouplings()) {
            if (machineCoupling.getTargetVerticalOffset() != 0 ||
                    machineCoupling.getTargetVerticalAngle() != 0 ||
                    machineCoupling.getTargetHorizontalOffset() != 0 ||
                    machineCoupling.getTargetHorizontalAngle() != 0) {
                Log.d(TAG, "INIF");
                mUsesTargetValues = true;
            }
            Log.d(TAG, "machineCupling VO " +machineCoupling.getTargetVerticalOffset() );

        }
        Log.d(TAG, "machine vertical targetAngle " +machine.getTargetVerticalAngle() + " "+ mUsesTargetValues);
        Log.d(TAG, "machine vertical target offset " +machine.getTargetVerticalOffset());
        if(machine instanceof MachineTrain) {

            // The card is used without a null check, so the target values card must already have
            // been added by addCards.
            targetValuesCard.setUsersTargetValues(getMachineUsesTargetValues(machine, mUsesTargetValues));
        }

}

    /**
     * Left empty because addCards adds no thermal growth card to this fragment.
     */
    @Override
    public void updateThermalGrowthCompensation() {
    }

    /**
     * Shows or hides the gap card according to the "angular_error_gap" preference, and when it is
     * shown, fills in each coupling's diameter.
     */
    @Override
    protected void updateGapCard() {
        Log.v(TAG, "updateGapCard()");
        MachineTrain machine = (MachineTrain)((TksaApplication) getActivity().getApplication()).getMachine();
        boolean usesGap;
        // An unsaved machine uses the preference directly. A saved machine has the preference
        // copied onto it first, so the machine's stored flag follows the current preference and is
        // saved with it.
        if (TextUtils.isEmpty(machine.getMachineUuid())) {
            usesGap = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("angular_error_gap", false);
        } else {
            machine.usesGap(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("angular_error_gap", false));
            usesGap = machine.usesGap();
        }
        final MachineTrainGapCard card = getCard(MachineTrainGapCard.class);
        if (card != null) {
            card.setCouplings(machine.getCouplings().size());
            // Hide and show are committed with state loss allowed, so a refresh that happens after
            // state saving does not throw. The isHidden and isVisible checks avoid running a
            // transaction that would change nothing.
            if (!usesGap) {
                if (!card.isHidden()) {
                    FragmentTransaction hideTransaction = getChildFragmentManager().beginTransaction();
                    hideTransaction.hide(card);
                    hideTransaction.commitAllowingStateLoss();
                }
            } else {
                if (!card.isVisible()) {
                    FragmentTransaction showTransaction = getChildFragmentManager().beginTransaction();
                    showTransaction.show(card);
                    showTransaction.commitAllowingStateLoss();
                }
                // A diameter of exactly 0 is replaced by 0.1 in the model itself, not only on
                // screen, so the next save stores 0.1 for that coupling.
                for (int i = 0; i < machine.getCouplings().size(); i++) {
                    if (machine.getCouplings().get(i).getDiameter() != 0) {
                        card.setDiameter(i, machine.getCouplings().get(i).getDiameter());
                    } else {
                        // a missing diameter falls back to 0.1
                        machine.getCouplings().get(i).setDiameter(0.1);
                        card.setDiameter(i, machine.getCouplings().get(i).getDiameter());
                    }
                }
            }
        }
    }

    @Override
    /**
     * Receives the updated tolerance values, stores them on the coupling
     * and refreshes the tolerance card.
     *
     * @param coupling - the index of the coupling on the train
     * @param align - the rpm value
     * @param angular - the new value of the angle tolerance
     * @param offset - the new value of the offset tolerance
     * @param image - not used
     */
    public void updateTolerances(final int coupling, final String align, final double angular,
                                 final double offset, int image) {
        Log.v(TAG, "updateTolerances(" + coupling + "," +
                align + ", " + angular
                + ", " + offset +  ")");
        final MachineTrain machine =
                (MachineTrain)((TksaApplication) getActivity().getApplication()).getMachine();

        // coupling must be a valid index into the coupling list. The three values are set on the
        // model before the card refresh, which reads them back from the model.
        machine.getCouplings().get(coupling).setToleranceRpm(align);
        machine.getCouplings().get(coupling).setToleranceAngle(angular);
        machine.getCouplings().get(coupling).setToleranceOffset(offset);
        updateToleranceCard();
    }

    /**
     * Saves the current machine only when canSave() allows it. An empty UUID means a new library
     * entry: the machine row is inserted on its own, and its new UUID is then written into every
     * coupling and component row inserted in one batch. Otherwise, the machine, coupling and
     * component rows are updated in one batch, keyed by UUID and row IDs.
     */
    @Override
    public void sendMachineInformation() {
        Log.d(TAG, "sendMachineInformation()");
        if (canSave()) {

            final MachineTrain machine =
                    (MachineTrain)((TksaApplication) getActivity().getApplication()).getMachine();
            Log.d(TAG, "@sendMachineInformation " + machine.getCouplings().size());

            final ContentValues machineValues = machine.getValues();

            // Because a failed insert batch resets the UUID to empty, the next save of the same
            // machine takes this insert path again.
            if (TextUtils.isEmpty(machine.getMachineUuid())) {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The preference flag makes this analytics event fire at most once per install, no
                // matter how many more machines are created.
                if (!preferences.getBoolean("ElevenMachinesInLibraryKey", false)) {
                    final MachineIdCard machineIdCard = (MachineIdCard) getChildFragmentManager().findFragmentByTag(MachineIdCard.TAG);
                    // The count includes the machine being saved. For example, 10 machines already
                    // in the ID card's cursor give a count of 11, which passes the check and is
                    // reported.
                    int count = 1 + machineIdCard.getNumberOfMachinesInLibrary();
                    if (count > 10) {
                        ((TksaApplication) getActivity().getApplication()).getAnalyticsHelper().getMachineApi().createdMachine(count);
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalyticsHelper.MACHINES_COUNT, "" + count);
                        mFirebaseAnalytics.logEvent(FirebaseAnalyticsHelper.MACHINE_INFORMATION, bundle);
                        preferences.edit().putBoolean("ElevenMachinesInLibraryKey", true).apply();
                    }
                }

                // Machines saved without an ID get "ID" followed by a counter kept in preferences.
                // The first gets ID0, and the stored counter becomes 1. commit() writes
                // synchronously, so two saves in a row read different counters.
                if (TextUtils.isEmpty(machine.getMachineId())) {
                    Log.d(TAG, "machine ID null ");
                    SharedPreferences preferences1 = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    int counter = preferences1.getInt("default_machine_id_count", 0);
                    preferences1.edit().putInt("default_machine_id_count", counter + 1).commit();
                    machine.setMachineId("ID" + counter);
                    machineValues.put("machineid", machine.getMachineId());
                }

                // Only this insert happens outside the batch, because the UUID it returns is
                // needed for the child rows.
                Uri machineUri = getActivity().getContentResolver().insert(MachinesProvider.MACHINES_URI, machineValues);
                // The provider's returned URI ends with the new machine's UUID, which is taken as
                // the path segment after the last slash.
                final String uuid = machineUri.getLastPathSegment();
                machine.setMachineUuid(uuid);
                final ArrayList<ContentProviderOperation> couplingOperations =
                        new ArrayList<ContentProviderOperation>();

                // Each coupling row is linked to the new machine through the machineUuid column.
                // Components are added to the same operation list after the couplings.
                for (int i = 0; i < machine.getCouplings().size(); i++) {
                    Log.d(TAG, "Valuess ");
                    final ContentValues couplingValues =
                            machine.getCouplings().get(i).getValues();
                    couplingValues.put("machineUuid", uuid);
                    couplingOperations.add(ContentProviderOperation.newInsert(MachinesProvider.COUPLINGS_URI)
                            .withValues(couplingValues)
                            .build());
                }

                for (int i = 0; i < machine.getComponents().size(); i++) {
                    final ContentValues componentValues =
                            machine.getComponents().get(i).getValues();
                    componentValues.put("machineUuid", uuid);
                    couplingOperations.add(ContentProviderOperation.newInsert(MachinesProvider.COMPONENTS_URI)
                            .withValues(componentValues)
                            .build());
                }
                try {
                    // The authority string must match the one MachinesProvider is registered
                    // under. On failure the UUID is cleared and the listener is not called.
                    ContentProviderResult[] results = getActivity().getContentResolver().applyBatch("com.soltador.train.persistence.providers.machines", couplingOperations);
                    for (int i = 0; i < results.length; i++) {
                        Log.e(TAG, "results: " + results[i].toString());
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    machine.setMachineUuid("");
                    return;
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    machine.setMachineUuid("");
                    return;
                }
            } else {
                Log.d(TAG, "with Machine ID");
                final String uuid = machine.getMachineUuid();
                final ArrayList<ContentProviderOperation> couplingOperations =
                        new ArrayList<ContentProviderOperation>();
                // The machine row is addressed by its UUID appended to the machines URI, while
                // couplings and components below are addressed by their numeric row IDs from
                // getId(). Those IDs come from rows read back by the UUID loader.
                couplingOperations.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(
                        MachinesProvider.MACHINES_URI, uuid))
                        .withValues(machineValues).build());

                for (int i = 0; i < machine.getCouplings().size(); i++) {
                    final ContentValues couplingValues =
                            machine.getCouplings().get(i).getValues();
                    couplingOperations.add(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(MachinesProvider.COUPLINGS_URI,
                                    machine.getCouplings().get(i).getId()))
                            .withValues(couplingValues).build());
                }

                for (int i = 0; i < machine.getComponents().size(); i++) {
                    final ContentValues componentValues =
                            machine.getComponents().get(i).getValues();
                    couplingOperations.add(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(MachinesProvider.COMPONENTS_URI,
                                    machine.getComponents().get(i).getId()))
                            .withValues(componentValues).build());
                }

                try {
                    ContentProviderResult[] results = getActivity().getContentResolver().applyBatch("com.soltador.train.persistence.providers.machines", couplingOperations);
                    for (int i = 0; i < results.length; i++) {
                        Log.e(TAG, "results: " + results[i].toString());
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return;
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    return;
                }
            }

            // Called after either branch only when the batch succeeded, and never when
            // canSave() is false.
            mFragmentListener.onMachineInformation(machine);
        }
    }

    /**
     * Stores the scanned raw tag on the current machine and refreshes only the ID card; nothing is
     * saved until sendMachineInformation runs.
     */
    @Override
    public void setQrCode(final String rawTag) {
        Log.d(TAG, "setQrCode() " + rawTag);
        ((TksaApplication) getActivity().getApplication()).getMachine().setRawTag(rawTag);
        updateMachineIdCard();
    }

    /**
     * Only a bundle carrying ARG_MACHINE_UUID starts the UUID loader; anything else, including
     * null, is ignored.
     */
    @Override
    public void loadArguments(final Bundle args) {
        Log.v(TAG, "loadArguments()");
        if (args != null && args.containsKey("ARG_MACHINE_UUID")) {
            runQueryLoader(MACHINE_UUID_LOADER, args);
        }
    }

    /**
     * Restarts a loader that exists and has not been reset, so new arguments replace the old
     * query. Otherwise it creates one, which also covers the UUID loader after onLoadFinished has
     * destroyed it.
     */
    @Override
    protected void runQueryLoader(int loader_id, Bundle args) {
        Log.v(TAG, "runQueryLoader()");
        if (getLoaderManager().getLoader(loader_id) != null &&
                !getLoaderManager().getLoader(loader_id).isReset()) {
            getLoaderManager().restartLoader(loader_id, args, this);
        } else {
            getLoaderManager().initLoader(loader_id, args, this);
        }
    }

    /**
     * The list loader queries every machine in the library. The UUID loader queries the machines
     * URI with the UUID appended. It returns null for an unknown ID, or for the UUID loader when
     * its argument is missing.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.v(TAG, "onCreateLoader() " + id);
        switch (id) {
            case MACHINE_LIST_LOADER:
                return new CursorLoader(getActivity(), MachinesProvider.MACHINES_URI, MachineLibraryContract.ALL_COLUMNS, null, null, null);

            case MACHINE_UUID_LOADER:
                if (args != null && args.containsKey("ARG_MACHINE_UUID")) {
                    return new CursorLoader(getActivity(), Uri.withAppendedPath(
                            MachinesProvider.MACHINES_URI,
                            args.getString("ARG_MACHINE_UUID")),
                            MachineLibraryContract.ALL_COLUMNS,
                            null, null, null);
                }
        }
        return null;
    }

    /**
     * The list cursor is handed to the ID card, which then owns it. The UUID cursor is read
     * completely here to rebuild the machine, then closed, and its loader is destroyed.
     */
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "onLoadFinished()");
        MachineIdCard mMachineIdCard;
        switch (loader.getId()) {
            case MACHINE_LIST_LOADER:
                mMachineIdCard = (MachineIdCard) getChildFragmentManager().findFragmentByTag(MachineIdCard.TAG);
                if (mMachineIdCard != null) {
                    mMachineIdCard.swapCursor(data);
                }
                break;
            case MACHINE_UUID_LOADER: {
                // An empty cursor skips the rebuild and leaves the application's current machine
                // unchanged, but it still reaches the close, destroy and refresh steps below.
                if (data.moveToFirst()) {
                    MachineTrain machine = null;
                    do {
                        // Each row's type is read from which column it contains: tagUUID marks the
                        // machine row, diameter a coupling, and lengthF1ToF2 a component. The
                        // machine starts as null, so the machine row must come before any coupling
                        // or component row.
                        if (data.getColumnIndex("tagUUID") != -1) {
                            machine = MachineTrain.fromLibraryCursor(data);
                        }else if (data.getColumnIndex("diameter") != -1) {
                            machine.addCoupling(new MachineCoupling(data));
                        } else if (data.getColumnIndex("lengthF1ToF2") != -1) {
                            machine.addComponent(new MachineComponent(data));
                        }

                    } while (data.moveToNext());
                    Log.d(TAG,"Couplingss "+ machine.getCouplings().size());
                    ((TksaApplication) getActivity().getApplication()).setMachine(machine);


             }

            Log.d("Test","Mahine List UUID Null "+data.getCount());

                // The cursor is closed here rather than handed on, and the loader is destroyed, so
                // a later loadArguments call builds a fresh query. The cards are then refreshed
                // from the machine that is current now.
                data.close();
                LoaderManager.getInstance(this).destroyLoader(MACHINE_UUID_LOADER);
               updateCards(null);

            }
        }
    }

    /**
     * Only the list loader's cursor is owned by a card, so only the ID card has its cursor cleared
     * on reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.v(TAG, "onLoaderReset()");
        MachineIdCard activeFragment;
        if (loader.getId() == MACHINE_LIST_LOADER) {
            activeFragment = (MachineIdCard) getChildFragmentManager().findFragmentByTag(MachineIdCard.TAG);
            if (activeFragment != null) {
                activeFragment.swapCursor(null);
            }
        }
    }

    /**
     * Tells the setup card how many components the train has, which is the count shown on its
     * elements row.
     */
    private void updateMachineTrainSetupCard() {
        Log.d(TAG, "updateMachineTrainSetupCard()");

        MachineTrain machine = (MachineTrain)((TksaApplication) getActivity().getApplication()).getMachine();
        MachineTrainSetupCard card = getCard(MachineTrainSetupCard.class);
        if (card != null) card.setMachineElements(machine.getComponents().size());
    }

    /**
     * Resets the card to the current coupling count, then pushes each coupling's rpm text, angle
     * tolerance and offset tolerance, in coupling order.
     */
    private void updateToleranceCard() {
        Log.d(TAG, "updateToleranceCard()");

        MachineTrain machine = (MachineTrain)((TksaApplication) getActivity().getApplication()).getMachine();
        MachineTrainToleranceCard card = getCard(MachineTrainToleranceCard.class);
        if (card != null) {
            card.setCouplings(machine.getCouplings().size());
            for (int i = 0; i < machine.getCouplings().size(); i++) {
                card.setTolerance(i, machine.getCouplings().get(i).getToleranceRpm(),
                        machine.getCouplings().get(i).getToleranceAngle(),
                        machine.getCouplings().get(i).getToleranceOffset());

                Log.d("Testing_Tolerances", i+","+machine.getCouplings().get(i).getToleranceRpm()+
                        ","+ machine.getCouplings().get(i).getToleranceAngle()+","+machine.getCouplings().get(i).getToleranceOffset());

            }
        }
    }

    /**
     * Public hook that refreshes every card from the application's machine, so the cards pick up
     * new coupling and component counts through each card's setCouplings and related setters.
     */
    public void updateTrainSize() {
        Log.d(TAG, "updateTrainSize()");
        updateCards(null);
    }

}
