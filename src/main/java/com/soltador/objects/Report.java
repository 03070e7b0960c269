/*
 * A report bound to a Machine, holding its own machine field on top of the CommonReport state. The
 * no-argument constructor fills in a new Company and Machine, the current date, the unread flag
 * and the system-default display unit. In a Parcel, the machine follows the CommonReport state in
 * both read and write. Two predicates decide whether a report is written to the database and
 * whether that write is an insert. The static factory returns a report filled with fixed sample
 * values.
 */
package com.soltador.objects;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.utilities.ValueFormatter;

import java.util.Date;

public class Report extends CommonReport<com.soltador.objects.Machine> {

    private com.soltador.objects.Machine machine;

    /**
     * True only once an as-found result exists.
     */
    @Override
    public boolean shouldWeModifyDb() {
        return getResultAsFound() != null;
    }

    /**
     * An id of 0 selects insert; any other id does not.
     */
    @Override
    public boolean shouldWeUseInsert() {
        return 0 == getId();
    }

    public Report() {
        super();
        setCompany(new Company());
        // The field and setMachine receive the same new Machine, which is the object the static
        // factory later configures through report.machine.
        setMachine(machine = new com.soltador.objects.Machine());
        setDate(new Date());
        setUnread(true);
        setDisplayUnit(ValueFormatter.DisplayUnit.SYSTEM_DEFAULT);
    }

    /**
     * Only CommonReport reads the cursor here; Report's machine field is not assigned.
     */
    public Report(Cursor cursor) {
        super(cursor);
    }

    public Report(Parcel parcel) {
        super(parcel);
        // Read after the superclass state, matching the order in writeToParcel.
        machine = parcel.readParcelable(com.soltador.objects.Machine.class.getClassLoader());
    }

    public Report(Company company, com.soltador.objects.Machine machine) {
        super(company, machine);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(machine, flags);
    }

    public com.soltador.objects.Machine getMachine() {
        return machine;
    }

    public void setMachine(com.soltador.objects.Machine machine) {
        this.machine = machine;
    }

    public static final Creator<Report> CREATOR = new Parcelable.Creator<Report>() {
        @Override
        public Report createFromParcel(Parcel in) {
            return new Report(in);
        }

        @Override
        public Report[] newArray(int size) {
            return new Report[size];
        }
    };

    /**
     * Sample lengths give a front-foot distance of 0.1 + 0.2 = 0.3 and a rear-foot distance of 0.6
     * for the MeasurementResult foot formulas.
     */
    public static Report setupFakeMeasurementsWithManagedObjectContext() {
        final Report report = new Report();
        report.setUnread(false);
        report.setName("Test 3");
        report.setNotes("Test notes for third report.");
        report.setDate(new Date());
        report.setSerialDeviceUnitS("10075");
        report.setSerialDeviceUnitM("10076");
        report.setDisplayUnit(ValueFormatter.DisplayUnit.IMPERIAL_THOU);
        report.setUsesGap(true);
        report.setCompany(new Company("Foo company", "Alex"));
        report.machine.setCouplingDiameter(0.114);
        report.machine.setLengthSToC(0.1);
        report.machine.setLengthCToM(0.1);
        report.machine.setLengthMToF1(0.2);
        report.machine.setLengthF1ToF2(0.3);
        report.machine.setAcceptableOffsetTolerance(0.00013);
        report.machine.setAcceptableAngleTolerance(0.001);
        report.machine.setExcellentOffsetTolerance(0.00006);
        report.machine.setExcellentAngleTolerance(0.0006);
        report.machine.setToleranceRpm("0000-1000");
        return report;
    }


}
