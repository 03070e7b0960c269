/*
 * Shows and edits one stored machine train. A UUID from the fragment arguments drives a cursor
 * loader, its rows are assembled into a MachineTrain, and loadMachine spreads that train over the
 * cards. Each card edit is written straight back to the machines, couplings or components row
 * through the content resolver. onStart keeps a fixed order: it attaches the card listeners, shows
 * the placeholder, loads the machine list for the id card, and only then starts the UUID query.
 * The machineTrain field, rebuilt on each UUID load, is shared by the card listeners to turn card
 * positions into row ids.
 */
package com.soltador.train.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.soltador.GlobalValues;
import com.soltador.common.activity.CommonMachineLibraryActivity;
import com.soltador.common.activity.EditTolerancesActivity;
import com.soltador.common.fragment.CommonMachineDetailsFragment;
import com.soltador.common.view.cards.MachineIdCard;
import com.soltador.common.view.cards.PhotoCard;
import com.soltador.common.view.cards.VerticalAdjustmentCard;
import com.soltador.objects.Machine;
import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.persistence.contract.MachineLibraryContract;
import com.soltador.train.persistence.providers.machines.MachinesProvider;
import com.soltador.train.views.cards.MachineTrainDistancesCard;
import com.soltador.train.views.cards.MachineTrainGapCard;
import com.soltador.train.views.cards.MachineTrainToleranceCard;
import com.soltador.utilities.Log;

public class MachineDetailsFragment extends CommonMachineDetailsFragment<MachineTrain>
        implements LoaderManager.LoaderCallbacks<Cursor>{

    public static final String TAG = "MachineDetailsFragment";

    static final private int INDEX_C_TO_F1 = 0;
    static final private int INDEX_F1_TO_F2 = 1;
    static final private int INDEX_F2_TO_C = 2;
    /**
     * Index of the first coupling; the distance card and the base-class tolerance request only
     * address this one.
     */
    static final private int COUPLING_A = 0;


    /**
     * Loader ids, each with its own branch in onCreateLoader and onLoadFinished; the UUID loader
     * is destroyed after every delivery, so the next request starts fresh.
     */
    static final private int MACHINE_UUID_LOADER = 10002;
    static final private int MACHINE_LIST_LOADER = 10003;

    /**
     * Null until a machine row has been loaded; rebuilt from scratch on every UUID load and read
     * by the card listeners to map positions to coupling and component row ids.
     */
    private MachineTrain machineTrain;

    public MachineDetailsFragment() {
    }

    /**
     * Always attaches a Bundle, an empty one when null is passed, so loadArguments in onStart
     * receives the arguments given here.
     */
    public static MachineDetailsFragment newInstance(Bundle args) {
        Log.v(TAG, "newInstance()");
        MachineDetailsFragment fragment = new MachineDetailsFragment();
        if (args == null) { args = new Bundle(); }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void addCards() {
        Log.v(TAG, "addCards()");
        // Cards start with empty values; loadMachine fills them once the UUID query returns.
        addCardFragments(
                MachineIdCard.newInstance(),
                MachineTrainDistancesCard.newInstance(false, 0, 0),
                MachineTrainGapCard.newInstance(0, new double[1]),
                PhotoCard.newInstance(),
                MachineTrainToleranceCard.newInstance(0),
                VerticalAdjustmentCard.newInstance()
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart()");

        MachineTrainDistancesCard distancesCard = (MachineTrainDistancesCard) getCard(MachineTrainDistancesCard.class);
        if (distancesCard != null){
            Log.v(TAG, "registering listener for Machine train distances card.");
            // Every edit is persisted at once through updateRow; machineTrain is not changed, it
            // only supplies the row ids.
            distancesCard.setListener(new MachineTrainDistancesCard.OnMachineTrainDistancesCardChangedListener() {
                @Override
                public void onNewDistance(int itemPos, double distance) {
                    Log.v(TAG, "onNewDistance() " + itemPos + " " + distance);

                    // Positions are shifted by one; each component owns three consecutive distances
                    int componentPos = (itemPos+1)/3;
                    // Worked through: itemPos 0 gives component 0 with distID 1 (F1 to F2),
                    // itemPos 1 gives component 0 with distID 2 (F2 to C), and itemPos 2 gives
                    // component 1 with distID 0 (C to F1).
                    int distID = (itemPos+1)%3;

                    ContentValues values = new ContentValues();
                    if (distID == 0) { values.put("lengthCToF1", distance); }
                    else if (distID == 1) { values.put("lengthF1ToF2", distance); }
                    else if (distID == 2) { values.put("lengthF2ToC", distance); }

                    // Skips the write while no component rows are loaded.
                    if(machineTrain.getComponents().size() > 0)
                        updateRow(
                                ContentUris.withAppendedId(MachinesProvider.COMPONENTS_URI,
                                        machineTrain.getComponents().get(componentPos).getId()),
                                values
                        );
                }

                @Override
                public void onNewStoCDistance(double distance) {
                    Log.v(TAG, "onNewStoCDistance() "+distance);
                    ContentValues values = new ContentValues();
                    values.put("lengthSUToC", distance);
                    // This distance always goes to the first coupling's row, the same coupling
                    // updateDistancesCard displays.
                    updateRow(
                            ContentUris.withAppendedId(MachinesProvider.COUPLINGS_URI,
                                    machineTrain.getCouplings().get(0).getId()),
                            values
                    );
                }

                @Override
                public void onNewCtoMDistance(double distance) {
                    Log.v(TAG, "onNewCtoMDistance() "+distance);
                    ContentValues values = new ContentValues();
                    values.put("lengthMUToC", distance);
                    // Stored on the same first-coupling row as the other coupling distance.
                    updateRow(
                            ContentUris.withAppendedId(MachinesProvider.COUPLINGS_URI,
                                    machineTrain.getCouplings().get(0).getId()),
                            values
                    );
                }

                @Override
                public void onCardClicked(MachineTrainDistancesCard card) {

                }

                @Override
                public void onFocusChanged(boolean isFocused) {

                }
            });
        }

        MachineTrainToleranceCard toleranceCard = (MachineTrainToleranceCard) getCard(MachineTrainToleranceCard.class);
        if (toleranceCard != null){
            toleranceCard.setListener(new MachineTrainToleranceCard.OnMachineTrainToleranceCardChangedListener() {
                @Override
                public void onCouplingClicked(int pos, String rpm, double angle, double offset) {
                    Log.v(TAG, "onCouplingClicked() "+pos+" "+rpm+" "+angle+" "+offset);
                    // Unlike onRequestEditTolerance, this passes the clicked coupling's row id so
                    // the editor targets that coupling; the result returns to the activity under
                    // REQ_EDIT_TOLERANCES.
                    EditTolerancesActivity.startActivityForResult(
                            (AppCompatActivity) getActivity(),
                            null,
                            rpm,
                            pos,
                            CommonMachineLibraryActivity.REQ_EDIT_TOLERANCES,
                            getMachineUuid(),
                            machineTrain.getCouplings().get(pos).getId()
                    );
                }

                @Override
                public void onCardClicked(MachineTrainToleranceCard card) {

                }
            });
        }

        MachineTrainGapCard gapCard = (MachineTrainGapCard) getCard(MachineTrainGapCard.class);
        if (gapCard != null){
            gapCard.setListener(new MachineTrainGapCard.OnMachineTrainGapCardChangedListener() {
                @Override
                public void onDiameterChanged(int pos, double diameter) {
                    Log.v(TAG, "onDiameterChanged() "+pos+" "+diameter);
                    ContentValues values = new ContentValues();
                    values.put("diameter", diameter);
                    // pos is the coupling index on the gap card, in the same list order
                    // updateGapCard used to fill the diameters.
                    updateRow(
                            ContentUris.withAppendedId(MachinesProvider.COUPLINGS_URI,
                                    machineTrain.getCouplings().get(pos).getId()),
                            values
                    );
                }

                @Override
                public void onCardClicked(MachineTrainGapCard card) {

                }

                @Override
                public void onFocusChanged(boolean isFocused) {

                }
            });
        }

        // The placeholder stays until the machine row is loaded. onLoadFinished switches to the form
        // after loadMachine has filled the cards.
        toggleActiveViewContent(ContentType.PLACEHOLDER);
        // The unfiltered machine list feeds the id card's cursor in onLoadFinished and loads
        // independently of the UUID query.
        runQueryLoader(MACHINE_LIST_LOADER, null);

        // Runs on every onStart, so returning to the fragment reloads the machine from the
        // provider.
        loadArguments(getArguments());
    }

    @Override
    public void loadArguments(Bundle args) {
        Log.v(TAG, "loadArguments()");
        // Without a UUID no query starts, and the placeholder shown in onStart stays.
        if (args != null && args.containsKey("ARG_MACHINE_UUID")) {
            runQueryLoader(MACHINE_UUID_LOADER, args);
        }
    }

    @Override
    public void loadMachine(MachineTrain machine) {
        Log.v(TAG, "loadMachine()");
        // All updaters read the same MachineTrain; the gap card also decides its own visibility
        // from it.
        updateMachineIdCard(machine);
        updateDistancesCard(machine);
        updateGapCard(machine);
        updatePhotoCard(machine);
        updateToleranceCard(machine);
        updateVerticalAdjustmentCard(machine);
    }

    @Override
    protected void onMachineIdChanged(String id) {
        Log.v(TAG, "onMachineIdChanged() "+id+" "+getMachineUuid());
        ContentValues values = new ContentValues();
        values.put("machineid", id);
        // Records the change in static GlobalValues fields before the row is written.
        GlobalValues.isMachineIDChanged = true;
        GlobalValues.newMachineID = id;
        updateRow(
                Uri.withAppendedPath(MachinesProvider.MACHINES_URI, getMachineUuid()),
                values
        );
    }

    @Override
    protected void onGapDiameterChanged(double diameter) {
        Log.v(TAG, "onGapDiameterChanged() "+diameter);
        ContentValues values = new ContentValues();
        // Written to the usesGap column of the machine row addressed by UUID.
        values.put("usesGap", diameter);
        updateRow(
                Uri.withAppendedPath(MachinesProvider.MACHINES_URI, getMachineUuid()),
                values
        );
    }

    @Override
    protected void onDeletePhoto() {
        Log.v(TAG, "onDeletePhoto()");
        ContentValues values = new ContentValues();
        // A null photodata column clears the stored photo.
        values.putNull("photodata");
        updateRow(
                Uri.withAppendedPath(MachinesProvider.MACHINES_URI, getMachineUuid()),
                values
        );
    }

    @Override
    protected void onAdjustmentMethodChanged(VerticalAdjustmentCard.AdjustmentMethod adjustmentMethod) {
        Log.v(TAG, "onAdjustmentMethodChanged()");
        ContentValues values = new ContentValues();
        // Stored as a boolean: true only for CHOCKS, false for any other method.
        values.put("usesChocks",
                adjustmentMethod == VerticalAdjustmentCard.AdjustmentMethod.CHOCKS);
        updateRow(
                Uri.withAppendedPath(MachinesProvider.MACHINES_URI, getMachineUuid()),
                values
        );
    }

    @Override
    protected void onRequestEditTolerance(String rpm) {
        Log.v(TAG, "onRequestEditTolerance() "+rpm);
        // Uses the overload without a coupling row id and always passes coupling A's index.
        EditTolerancesActivity.startActivityForResult(
                (AppCompatActivity) getActivity(),
                null,
                rpm,
                COUPLING_A,
                CommonMachineLibraryActivity.REQ_EDIT_TOLERANCES,
                getMachineUuid()
        );
    }

    @Override
    protected void updateDistancesCard(Machine machine){
        Log.d(TAG, "updateDistancesCard()");

        // Shadows the field; this method works only on the machine passed in.
        MachineTrain machineTrain = (MachineTrain) machine;

        MachineTrainDistancesCard card = (MachineTrainDistancesCard)
                getCard(MachineTrainDistancesCard.class);

        if (card != null) {
            // Resets the card to the first coupling, since only coupling A's distances are set
            // below.
            card.setCoupling(0);
            card.setCouplings(machineTrain.getCouplings().size());

            for (int i=0; i<machineTrain.getComponents().size(); i++) {
                MachineComponent component = machineTrain.getComponents().get(i);
                // Component i gets its three distances in the order the distance listener decodes
                // them.
                card.setComponentDistance(i, component.getLengthCToF1(), component.getLengthF1ToF2(), component.getLengthF2ToC());
            }


            // With no couplings, the coupling distances are left as the card had them.
            if ( machineTrain.getCouplings().size() > 0){
                MachineCoupling coupling = machineTrain.getCouplings().get(COUPLING_A);
                card.setCouplingDistance(coupling.getLengthSUToC(), coupling.getLengthMUToC());
            }

        }

    }

    private void updateToleranceCard(Machine machine){
        Log.v(TAG, "updateToleranceCard()");

        MachineTrain machineTrain = (MachineTrain) machine;

        MachineTrainToleranceCard card = (MachineTrainToleranceCard)
                getCard(MachineTrainToleranceCard.class);

        if (card != null) {
            card.setCouplings(machineTrain.getCouplings().size());
            for (int i=0; i<machineTrain.getCouplings().size(); i++){
                // One rpm, angle and offset per coupling, in list order, which is the index
                // onCouplingClicked uses to look up the coupling id.
                card.setTolerance(i,
                        machineTrain.getCouplings().get(i).getToleranceRpm(),
                        machineTrain.getCouplings().get(i).getToleranceAngle(),
                        machineTrain.getCouplings().get(i).getToleranceOffset());
            }

        }
    }

    @Override
    protected void updateGapCard(Machine machine){
        Log.d(TAG, "updateGapCard()");

        MachineTrain machineTrain = (MachineTrain) machine;
        boolean includeGap = machineTrain.usesGap();

        MachineTrainGapCard card = (MachineTrainGapCard)
                getCard(MachineTrainGapCard.class);

        if (card != null) {
            card.setCouplings(machineTrain.getCouplings().size());

            if (includeGap){
                // A transaction is committed only when visibility actually changes, so repeated
                // loads queue no redundant show or hide.
                if (!card.isVisible()) {
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.show(card);
                    transaction.commit();
                }

                // Diameters are pushed only while the gap is used; a hidden card keeps its
                // previous values.
                for (int i=0; i<machineTrain.getCouplings().size(); i++)
                    card.setDiameter(i, machineTrain.getCouplings().get(i).getDiameter());
            }
            else{
                if (!card.isHidden()) {
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.hide(card);
                    transaction.commit();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
        // getLoader returns null for ids never started or already destroyed, so only existing
        // loaders are destroyed.
        Loader loader = getLoaderManager().getLoader(MACHINE_UUID_LOADER);
        if (loader != null){
            getLoaderManager().destroyLoader(MACHINE_UUID_LOADER);
        }
        loader = getLoaderManager().getLoader(MACHINE_LIST_LOADER);
        if (loader != null){
            getLoaderManager().destroyLoader(MACHINE_LIST_LOADER);
        }
    }

    @Override
    protected void runQueryLoader(int id, Bundle args) {
        Log.v(TAG, "runQueryLoader()");
        // An existing, non-reset loader is restarted so the new args take effect, because
        // initLoader would keep the old loader with its old arguments. After onLoadFinished
        // destroys the UUID loader, getLoader returns null and initLoader creates a fresh one.
        Loader<Cursor> loader = getLoaderManager().getLoader(id);
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(id, args, this);
        } else {
            getLoaderManager().initLoader(id, args, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.v(TAG, "onCreateLoader() "+id);
        switch (id){
            case MACHINE_LIST_LOADER:{
                // All columns of every machine row, with no selection and no sort order.
                return new CursorLoader(
                        getActivity(),
                        MachinesProvider.MACHINES_URI,
                        MachineLibraryContract.ALL_COLUMNS,
                        null,
                        null,
                        null
                );
            }
            case MACHINE_UUID_LOADER:{

                // args must carry ARG_MACHINE_UUID, which loadArguments checks before starting
                // this loader; the UUID becomes a path segment addressing one machine.
                return new CursorLoader(
                        getActivity(),
                        Uri.withAppendedPath(
                                MachinesProvider.MACHINES_URI,
                                args.getString("ARG_MACHINE_UUID")
                        ),
                        MachineLibraryContract.ALL_COLUMNS,
                        null,
                        null,
                        null
                );
            }
        }
        // Unknown ids get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.v(TAG, "onLoadFinished()");
        switch (loader.getId()) {
            case MACHINE_LIST_LOADER:
                MachineIdCard machineIdCard = (MachineIdCard) getCard(MachineIdCard.class);
                if (machineIdCard != null)
                    machineIdCard.swapCursor(data);
                break;
            case MACHINE_UUID_LOADER:
                try{
                    // An empty result shows the placeholder; the break still runs the finally
                    // block, so the loader is destroyed and the cursor closed.
                    if (!data.moveToFirst()) {
                        toggleActiveViewContent(ContentType.PLACEHOLDER);
                        break;
                    }

                    do {
                        // Rows are told apart by which identifying column the cursor exposes:
                        // tagUUID marks the machine row, diameter a coupling, lengthF1ToF2 a
                        // component. Couplings and components are appended to the train built from
                        // the last machine row, so that row must come first.
                        if (data.getColumnIndex("tagUUID") != -1) {
                            machineTrain = MachineTrain.fromLibraryCursor(data);
                        }
                        else if (data.getColumnIndex("diameter") != -1) {
                            MachineCoupling coupling = new MachineCoupling(data);
                            machineTrain.addCoupling(coupling);
                        }
                        else if (data.getColumnIndex("lengthF1ToF2") != -1) {
                            MachineComponent component = new MachineComponent(data);
                            machineTrain.addComponent(component);
                        }
                    } while (data.moveToNext());


                    // The cards are filled before the form is shown, so the form appears already
                    // populated.
                    loadMachine(machineTrain);

                    toggleActiveViewContent(ContentType.FORM);
                }
                catch(IllegalStateException e){e.printStackTrace();}
                finally{
                    // Destroying the loader makes each UUID load one-shot, and the next
                    // runQueryLoader call creates a new loader.
                    LoaderManager.getInstance(this).destroyLoader(MACHINE_UUID_LOADER);
                    data.close();
                }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.v(TAG, "onLoaderReset()");
        switch (loader.getId()) {}
    }

    /**
     * Updates whichever row the URI addresses, with no selection; getActivity() is dereferenced,
     * so this needs the fragment to be attached.
     */
    private void updateRow(Uri uri, ContentValues values){
        Log.v(TAG, "updateRow()");
        Activity activity = getActivity();
        activity.getContentResolver().update(
                uri,
                values,
                null,
                null
        );
    }

}
