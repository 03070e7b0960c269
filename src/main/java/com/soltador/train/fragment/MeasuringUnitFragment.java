package com.soltador.train.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.CardFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.train.MachineTrainApplication;
import com.soltador.train.R;
import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.persistence.contract.MachineLibraryContract;
import com.soltador.train.persistence.providers.machines.MachinesProvider;
import com.soltador.train.views.cards.MeasuringUnitDistancesCard;
import com.soltador.utilities.Log;

/**
 * Fragment presenting the distances of the Measuring Unit to the Machine.
 * <br>
 * This fragment hold the single non swipable card to show the measuring unit distances.
 * @see MeasuringUnitDistancesCard
 */
public class MeasuringUnitFragment extends CardFragment<MachineTrain> implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Debug tag, for logging
     */
    public static final String TAG = "MeasuringUnitFragment";

    /**
     * Parameter key for the measuring unit key
     */
    public static final String ARG_COUPLING_KEY = "ARG_COUPLING_KEY";

    /**
     * Parameter key for a machine to be loaded
     */
    public static final String ARG_MACHINE_UUID = "ARG_MACHINE_UUID";


    /**
     * Loader id for getting the machine
     */
    private final static int MACHINE_UUID_LOADER = 34;

    private ButtonRectangle mProceedButton;

    /**
     * Whether the machine given in the arguments has already been requested
     */
    private boolean mMachineRequested;
    /**
     * Listener reference
     */
    private MeasuringUnitFragmentListener mListener;

    /**
     * Interface to communicate with parent activity if needed
     */
    public interface MeasuringUnitFragmentListener {
        /**
         * Called when the measuring unit distances are saved.
         *
         * @param couplingS_C Distance from SKF sensor to coupling
         * @param couplingC_M Distance from coupling to motor sensor
         */
        public void onSaveMeasuringUnitDistances(double couplingS_C, double couplingC_M);
    }

    /**
     * @param couplingKey Key to coupling for measuring unit
     * @param machineUuid Parameter key for a machine to be loaded
     * @return A new instance of fragment
     */
    public static MeasuringUnitFragment newInstance(int couplingKey, String machineUuid) {
        Log.d(TAG, "newInstance(" + couplingKey + ", " + machineUuid + ")");
        MeasuringUnitFragment fragment = new MeasuringUnitFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COUPLING_KEY, couplingKey);

        //append the machineUuid, if included
        if (!TextUtils.isEmpty(machineUuid)) {
            // The UUID is stored only when non-empty. onStart checks the key's presence, so a null
            // or empty UUID skips the database load and shows the machine already held by the
            // application.
            args.putString(ARG_MACHINE_UUID, machineUuid);
        }

        fragment.setArguments(args);
        return fragment;
    }

    public MeasuringUnitFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach()");
        try {
            // If the activity does not implement the listener, the error is only logged and
            // mListener stays null. Saving then does nothing (see saveMeasuringUnitDistances).
            mListener = (MeasuringUnitFragmentListener)activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "Activity must implement " + MeasuringUnitFragmentListener.class.getSimpleName(), e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(TAG, "onViewCreated()");
        mProceedButton = (ButtonRectangle) view.findViewById(R.id.done_button);

        mProceedButton.setRippleSpeed(60);
        setFont(getActivity(), mProceedButton, FontHelper.FontStyle.LIGHT);
        mProceedButton.getTextView().setTextSize(20);
        mProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMeasuringUnitDistances();
            }
        });
        // The button stays hidden. Saving is reached through the toolbar Done action set up in
        // setupToolbar, which calls the same method.
        mProceedButton.setVisibility(View.GONE);
    }

    /**
     * Add the cards which needs to be show in the specific Fragment here.
     */
    @Override
    protected void addCards() {
        Log.v(TAG, "addCards()");
        // This requires the application to already hold a machine. The coupling count is passed to
        // the card together with the coupling key.
        MachineTrain machine = (MachineTrain) ((MachineTrainApplication)getActivity().getApplication()).getMachine();
        int couplings = machine.getCouplings().size();
        Log.d(TAG, "Couplings " + couplings);
        addCardFragments(MeasuringUnitDistancesCard.newInstance(false, getArguments().getInt(ARG_COUPLING_KEY), couplings));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is set on every start. It writes each edited distance straight into the
        // coupling of the application's machine, so edits land there before Done is pressed.
        MeasuringUnitDistancesCard measuringUnitDistancesCard = getCard(MeasuringUnitDistancesCard.class);
        if (measuringUnitDistancesCard != null) {
            // Set card listener
            MeasuringUnitDistancesCard.OnMeasuringUnitDistancesCardChangedListener mOnMeasuringUnitDistancesCardChangedListener = new MeasuringUnitDistancesCard.OnMeasuringUnitDistancesCardChangedListener() {
                @Override
                public void onNewStoCDistance(double distance) {
                    Log.v(TAG, "onNewStoCDistance() " + distance);

                    MachineTrain machine = (MachineTrain) ((TksaApplication)getActivity().getApplication()).getMachine();
                    // ARG_COUPLING_KEY is used as a list index into the machine's couplings.
                    MachineCoupling coupling = machine.getCouplings().get(getArguments().getInt(ARG_COUPLING_KEY));
                    coupling.setLengthSUToC(distance);
                }

                @Override
                public void onNewCtoMDistance(double distance) {
                    Log.v(TAG, "onNewCtoMDistance() " + distance);

                    MachineTrain machine = (MachineTrain) ((TksaApplication)getActivity().getApplication()).getMachine();
                    MachineCoupling coupling = machine.getCouplings().get(getArguments().getInt(ARG_COUPLING_KEY));
                    coupling.setLengthMUToC(distance);
                }

                @Override
                public void onCardClicked(MeasuringUnitDistancesCard measuringUnitDistancesCard) {
                    // Particular card has been clicked
                }

                @Override
                public void onFocusChanged(boolean hasFocus) {
                }
            };

            measuringUnitDistancesCard.setListener(mOnMeasuringUnitDistancesCardChangedListener);
            measuringUnitDistancesCard.setUserVisibleHint(true);
        }

        setupToolbar();

        // Load machine if args includes it
        if (!mMachineRequested && getArguments().containsKey(ARG_MACHINE_UUID)) {
            mMachineRequested = true;
            Bundle args = new Bundle();
            args.putString(ARG_MACHINE_UUID, getArguments().getString(ARG_MACHINE_UUID));
            loadArguments(args);
        } else {
            updateCards(null);
        }
    }

    /**
     * Update the cards with the current machine
     */
    @Override
    protected void updateCards(MachineTrain template) {
        updateMeasuringUnitDistancesCard();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.v(TAG, "onCreateLoader() " + id);

        Loader<Cursor> cursor = null;
        switch (id) {
            case MACHINE_UUID_LOADER: {
                CursorLoader loader = null;
                // Without a UUID in args, no loader is created and null is returned.
                if (args != null && args.containsKey(ARG_MACHINE_UUID)) {
                    loader = new CursorLoader(getActivity(),
                            Uri.withAppendedPath(MachinesProvider.MACHINES_URI, args.getString(ARG_MACHINE_UUID)),
                            MachineLibraryContract.ALL_COLUMNS, null, null, null);
                }
                cursor = loader;
                break;
            }
        }

        return cursor;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.v(TAG, "onLoadFinished()");

        switch (loader.getId()) {
            case MACHINE_UUID_LOADER:
                // The cursor mixes row kinds, told apart by which column exists: machine
                // ("tagUUID"), coupling ("diameter"), component ("lengthF1ToF2"). The machine row
                // must come first, because coupling and component rows are added to it.
                if (data.moveToFirst()) {
                    MachineTrain machine = null;
                    do {
                        if (data.getColumnIndex("tagUUID") != -1) {
                            machine = MachineTrain.fromLibraryCursor(data);
                        } else if (data.getColumnIndex("diameter") != -1) {
                            machine.addCoupling(new MachineCoupling(data));
                        } else if (data.getColumnIndex("lengthF1ToF2") != -1) {
                            machine.addComponent(new MachineComponent(data));
                        }
                    } while (data.moveToNext());
                    ((TksaApplication)getActivity().getApplication()).setMachine(machine);
                }
                // An empty cursor leaves the application's machine unchanged. The card is
                // refreshed in either case.
                updateCards(null);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Restart or initialize the cursor loader
     *
     * @param loaderType Loader ID
     * @param args Loader arguments
     */
    protected void runQueryLoader(int loaderType, Bundle args) {
        Log.v(TAG, "runQueryLoader()");
        Loader loader = getLoaderManager().getLoader(loaderType);
        // An active loader is restarted so the new args are used. A missing or reset loader is
        // initialised instead.
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(loaderType, args, this);
        } else {
            getLoaderManager().initLoader(loaderType, args, this);
        }
    }

    /**
     * Update the measuring unit distances card with the current machine
     */
    private void updateMeasuringUnitDistancesCard() {
        Log.v(TAG, "updateMeasuringUnitDistancesCard()");
        MachineTrain machine = (MachineTrain) ((TksaApplication)getActivity().getApplication()).getMachine();
        MeasuringUnitDistancesCard card = getCard(MeasuringUnitDistancesCard.class);
        if (card != null) {
            try {
                // Both distances come from the same coupling. An out-of-range key only prints the
                // stack trace, and the card keeps its current values.
                card.setCouplingDistance(machine.getCouplings().get(getArguments().getInt(ARG_COUPLING_KEY)).getLengthSUToC(),
                        machine.getCouplings().get(getArguments().getInt(ARG_COUPLING_KEY)).getLengthMUToC());
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Gather the measuring unit distances and forward them to selected listener
     */
    private void saveMeasuringUnitDistances() {
        Log.v(TAG, "saveMeasuringUnitDistances()");
        MeasuringUnitDistancesCard card = getCard(MeasuringUnitDistancesCard.class);

        if (mListener != null) {
            // The values sent are the card's current fields, not the ones stored in the machine.
            mListener.onSaveMeasuringUnitDistances(card.getDistanceStoC(), card.getDistanceCtoM());
        }
    }

    /**
     * Setup the toolbar to show correct text according to mode of operation.
     */
    private void setupToolbar() {
        Log.v(TAG, "setupToolbar()");
        setUp(getString(R.string.DoneKey), new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                saveMeasuringUnitDistances();
            }
        });
        setTitle(getString(R.string.MeasuringUnitDistancesKey));
        setSubTitle(null);
        setNext(null);
    }

    /**
     * Load the machine given in the arguments, if and only if provided.
     * @param args Bundle containing the proper arguments for the Card
     * @see MeasuringUnitFragment#ARG_MACHINE_UUID
     */
    private void loadArguments(Bundle args) {
        Log.v(TAG, "loadArguments()");
        // This does nothing when no UUID is given.
        if (args != null && args.containsKey(ARG_MACHINE_UUID)) {
            runQueryLoader(MACHINE_UUID_LOADER, args);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_for_cards_with_button;
    }
}
