/*
 * Shared test helpers: waiting for background work by idling the main looper, writing a library
 * machine with its couplings and components through MachinesProvider, and reading it back from the
 * provider's combined cursor. Also counts rows, builds a scanned-barcode result and clears static
 * state between tests. saveMachine and readMachine work as a pair: the uuid the first returns is
 * the key the second queries.
 */
package com.soltador.testsupport;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.vision.barcode.Barcode;
import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.ResultPapersValues;
import com.soltador.train.persistence.contract.MachineLibraryContract;
import com.soltador.train.persistence.providers.machines.MachinesProvider;
import com.soltador.utilities.ValueFormatter;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Helpers the tests share: waiting for loaders, library machines through the provider, barcodes, resets. */
public final class TestSupport {

    /**
     * Static helpers only; nothing creates an instance.
     */
    private TestSupport() {
    }

    /** Loaders run on a background thread: lets the main looper run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds with a 20 ms sleep each, about four seconds, and stops as soon as the
        // condition holds. Each round idles the main looper so that results posted by background
        // threads get delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle before the check, so a result posted during the final sleep still counts.
        shadowOf(getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Real time for the background threads (layout inflation, loaders). */
    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of failing; the pause just ends early.
            Thread.currentThread().interrupt();
        }
    }

    /** Saves a library machine with its couplings and components the way MachineInfoFragment does for a new one. */
    public static String saveMachine(ContentResolver resolver, String id, int couplings, String tag) {
        // A new train with the given number of couplings; newTrain also supplies the components
        // that are saved below.
        MachineTrain machine = MachineTrain.newTrain(couplings);
        machine.setMachineId(id);
        machine.setRawTag(tag);
        // The machine row goes in first, because its uuid, the last path segment of the returned
        // uri, is needed by every child row.
        Uri uri = resolver.insert(MachinesProvider.MACHINES_URI, machine.getValues());
        String uuid = uri.getLastPathSegment();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (MachineCoupling coupling : machine.getCouplings()) {
            ContentValues values = coupling.getValues();
            // Links each child row to its machine through the machine's uuid.
            values.put("machineUuid", uuid);
            ops.add(ContentProviderOperation.newInsert(MachinesProvider.COUPLINGS_URI).withValues(values).build());
        }
        for (MachineComponent component : machine.getComponents()) {
            ContentValues values = component.getValues();
            values.put("machineUuid", uuid);
            ops.add(ContentProviderOperation.newInsert(MachinesProvider.COMPONENTS_URI).withValues(values).build());
        }
        try {
            // All child inserts go in one batch; any failure, checked or not, becomes a
            // RuntimeException that fails the test.
            resolver.applyBatch(MachinesProvider.AUTHORITY, ops);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return uuid;
    }

    /** Parses the merged machine/couplings/components cursor as MachineInfoFragment does. */
    public static MachineTrain readMachine(ContentResolver resolver, String uuid) {
        // Querying a single machine's uri returns the machine row and its child rows in one
        // cursor. The loop expects the machine row first, because couplings and components are
        // added to the machine built from it.
        Cursor data = resolver.query(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, uuid),
                MachineLibraryContract.ALL_COLUMNS, null, null, null);
        assertNotNull(data);
        assertTrue(data.moveToFirst());
        MachineTrain machine = null;
        do {
            // An index of -1 means the current row lacks that column. So tagUUID marks the machine
            // row, diameter a coupling and lengthF1ToF2 a component; rows with none of these are
            // skipped.
            if (data.getColumnIndex("tagUUID") != -1) {
                machine = MachineTrain.fromLibraryCursor(data);
            } else if (data.getColumnIndex("diameter") != -1) {
                machine.addCoupling(new MachineCoupling(data));
            } else if (data.getColumnIndex("lengthF1ToF2") != -1) {
                machine.addComponent(new MachineComponent(data));
            }
        } while (data.moveToNext());
        data.close();
        assertNotNull(machine);
        return machine;
    }

    /**
     * Counts every row the machines uri returns, then closes the cursor.
     */
    public static int countMachines(ContentResolver resolver) {
        Cursor cursor = resolver.query(MachinesProvider.MACHINES_URI,
                MachineLibraryContract.ALL_COLUMNS, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Takes over the cursor and closes it after counting, so the caller must not use it again.
     */
    public static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    /** What BarcodeReaderActivity hands back for a scanned tag. */
    public static Intent barcode(String value) {
        // Only rawValue is set; all other Barcode fields keep their defaults.
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        return new Intent().putExtra("EXTRA_BARCODE_KEY", barcode);
    }

    public static void resetValueFormatterAndResults() {
        // Call this around a test so that the next test starts without formatter state or result
        // papers from an earlier one.
        ValueFormatter.teardown();
        // Results a measurement test left behind would be saved into these reports
        ResultPapersValues.AsFound.clear();
        ResultPapersValues.AsCorrected.clear();
    }
}
