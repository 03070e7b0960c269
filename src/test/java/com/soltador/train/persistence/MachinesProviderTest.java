/*
 * Tests the machines content provider end to end. The first test inserts a machine, takes its uuid
 * from the returned URI's last segment, and inserts the couplings and components in one batch
 * tagged with that uuid. It then reads the machine back with readMachine, updates the machine and
 * one coupling in a second batch, and deletes by uuid, checking the library query count before and
 * after. The second test sets the default time zone to one off UTC and checks that the stored
 * created_at is within 5 s of the current time. The original zone is restored in a finally block.
 */
package com.soltador.train.persistence;

import static com.soltador.testsupport.TestSupport.count;
import static com.soltador.testsupport.TestSupport.readMachine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.persistence.contract.MachineLibraryContract;
import com.soltador.train.persistence.providers.machines.MachinesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * A machine with its couplings and components saved, read, changed and deleted through the
 * machines provider, the way MachineInfoFragment and MachineInfoActivity do it.
 * Plain Application until MachineTrainApplication compiles (the lead switches this later).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MachinesProviderTest {

    @Test
    public void machineRoundTripThroughTheProvider() throws Exception {
        // Tests run on a plain Application and reach the provider through its content resolver.
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();

        // Save as MachineInfoFragment.sendMachineInformation does for a new machine
        MachineTrain machine = MachineTrain.newTrain(2);
        machine.setMachineId("Pump 7");
        // Non-default values on one coupling and one component show that the child rows' own
        // fields survive the round trip.
        machine.getCouplings().get(1).setDiameter(0.25);
        machine.getComponents().get(2).setName("Motor");
        // The insert returns the machine's URI, whose last path segment is its uuid. Child rows
        // link to the machine through that uuid.
        Uri machineUri = resolver.insert(MachinesProvider.MACHINES_URI, machine.getValues());
        String uuid = machineUri.getLastPathSegment();
        // Couplings and components are inserted in one applyBatch call, each with machineUuid
        // added to its values.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (MachineCoupling coupling : machine.getCouplings()) {
            ContentValues values = coupling.getValues();
            values.put("machineUuid", uuid);
            ops.add(ContentProviderOperation.newInsert(MachinesProvider.COUPLINGS_URI).withValues(values).build());
        }
        for (MachineComponent component : machine.getComponents()) {
            ContentValues values = component.getValues();
            values.put("machineUuid", uuid);
            ops.add(ContentProviderOperation.newInsert(MachinesProvider.COMPONENTS_URI).withValues(values).build());
        }
        resolver.applyBatch(MachinesProvider.AUTHORITY, ops);

        // Read back by uuid as MachineInfoFragment's loader does
        MachineTrain read = readMachine(resolver, uuid);
        assertEquals("Pump 7", read.getMachineId());
        assertEquals(uuid, read.getMachineUuid());
        assertEquals(2, read.getCouplings().size());
        assertEquals(3, read.getComponents().size());
        assertEquals(0.25, read.getCouplings().get(1).getDiameter(), 1e-9);
        assertEquals("Motor", read.getComponents().get(2).getName());

        // Update machine and a coupling in one batch (the "with Machine ID" branch)
        read.setMachineId("Pump 8");
        MachineCoupling coupling = read.getCouplings().get(0);
        coupling.setDiameter(0.5);
        ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, uuid))
                .withValues(read.getValues()).build());
        ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(MachinesProvider.COUPLINGS_URI, coupling.getId()))
                .withValues(coupling.getValues()).build());
        // Result index 1 belongs to the coupling update, the second operation, which must change
        // exactly one row.
        assertEquals(1, resolver.applyBatch(MachinesProvider.AUTHORITY, ops)[1].count.intValue());
        read = readMachine(resolver, uuid);
        assertEquals("Pump 8", read.getMachineId());
        assertEquals(0.5, read.getCouplings().get(0).getDiameter(), 1e-9);

        // The library list shows it, then a delete by uuid hides it
        assertEquals(1, count(resolver.query(MachinesProvider.MACHINES_URI, MachineLibraryContract.ALL_COLUMNS, null, null, null)));
        // Deleting through the uuid URI reports one row, and the same list query then returns
        // none.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(MachinesProvider.MACHINES_URI, uuid), null, null));
        assertEquals(0, count(resolver.query(MachinesProvider.MACHINES_URI, MachineLibraryContract.ALL_COLUMNS, null, null, null)));
    }

    @Test
    public void createdAtIsTheCurrentTimeOnADeviceOffUtc() {
        TimeZone zone = TimeZone.getDefault();
        // The zone is five and a half hours off UTC, so a time stored or read with the wrong
        // offset would miss the 5000 ms window by hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
            MachineTrain machine = MachineTrain.newTrain(1);
            machine.setMachineId("Pump 9");
            String uuid = resolver.insert(MachinesProvider.MACHINES_URI, machine.getValues()).getLastPathSegment();
            // created_at is compared to System.currentTimeMillis(), which does not depend on the
            // default zone.
            long createdAt = readMachine(resolver, uuid).getCreatedAt();
            assertTrue("created_at " + createdAt + " now " + System.currentTimeMillis(),
                    Math.abs(System.currentTimeMillis() - createdAt) < 5000);
        } finally {
            // The default zone is JVM-wide, so it is restored even when the assertion fails, so
            // later tests don't run in Kolkata time.
            TimeZone.setDefault(zone);
        }
    }
}
