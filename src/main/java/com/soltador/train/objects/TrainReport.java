/*
 * Report for a machine train, built on CommonReport, that moves between three forms: in-memory
 * fields, an Android Parcel, and database rows. The Cursor constructor reads columns by name and
 * getValues writes ContentValues under the same names, so a column added to one side needs the
 * matching change on the other. writeToParcel and the Parcel constructor must handle the
 * superclass data first and the machine second. shouldWeModifyDb and shouldWeUseInsert decide
 * whether a save happens at all and whether it inserts or updates.
 */
package com.soltador.train.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.soltador.objects.CommonReport;
import com.soltador.objects.Company;
import com.soltador.objects.IMeasurementResult;
import com.soltador.objects.MeasurementResult;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.util.Date;

@SuppressWarnings("rawtypes")
public class TrainReport extends CommonReport<MachineTrain> {

    private MachineTrain machine;
    /**
     * Result image strings are written to ContentValues only when non-empty and are read back from
     * their own columns.
     */
    private String resultImageDataAsFound;
    private String resultImageDataAsCorrected;

    /**
     * New blank report: an empty Company, a train from MachineTrain.newTrain(2), the current time
     * as its date, marked unread, and the system-default display unit.
     */
    public TrainReport() {
        super();
        setCompany(new Company());
        setMachine(MachineTrain.newTrain(2));
        setDate(new Date());
        setUnread(true);
        setDisplayUnit(ValueFormatter.DisplayUnit.SYSTEM_DEFAULT);
    }

    public TrainReport(Company _company, MachineTrain machine) {
        super(_company, machine);
    }

    /**
     * Reads the superclass data first, then the machine, the same order writeToParcel writes them;
     * swapping either side would misread the parcel.
     */
    public TrainReport(Parcel parcel) {
        super(parcel);
        machine = parcel.readParcelable(MachineTrain.class.getClassLoader());
    }

    /**
     * Every column is optional: getColumnIndex returns -1 for an absent column and that field is
     * skipped. This constructor does not set the machine.
     */
    public TrainReport(Cursor c) {
        super();
        int index = (c.getColumnIndex("_id"));
        // An _id of 0 is not copied, so the id left by super() stays in place.
        if (index > -1 && c.getLong(index) != 0) {
            setId(c.getLong(index));
        }

        index = (c.getColumnIndex("usegap"));
        Log.d("TrainReport ", "usesGap columnIndex " + index);
        if (index > -1) {

            Log.d("TrainReport", "cursor value from DB " + c.getInt(index));
            // Only exactly 1 counts as true; for example a stored 0 or 2 both give false.
            if (c.getInt(index) == 1) {
                setUsesGap(true);
            } else {
                setUsesGap(false);
            }
        }
        index = (c.getColumnIndex("created_at"));
        if (index > -1) {
            setCreatedAt(c.getLong(index));
        }
        index = (c.getColumnIndex("updated_at"));
        if (index > -1) {
            setUpdatedAt(c.getLong(index));
        }
        index = (c.getColumnIndex("deleted_at"));
        if (index > -1) {
            setDeletedAt(c.getLong(index));
        }
        index = (c.getColumnIndex("name"));
        if (index > -1) {
            setName(c.getString(index));
        }
        index = (c.getColumnIndex("date"));
        if (index > -1) {
            // A NULL date column gives a null date rather than a Date at epoch 0.
            if (!c.isNull(index))
                setDate(new Date(c.getLong(index)));
            else
                setDate(null);
        }
        index = (c.getColumnIndex("unread"));
        if (index > -1) {
            setUnread(c.getInt(index) == 1);
        }
        index = (c.getColumnIndex("displayunit"));
        // valueOf needs the stored text to match a DisplayUnit constant name exactly, which is the
        // form getValues writes with name(); a NULL column leaves the display unit unchanged.
        if (index > -1 && !c.isNull(index)) {
            setDisplayUnit(ValueFormatter.DisplayUnit.valueOf(c.getString(index)));
        }
        index = (c.getColumnIndex("notes"));
        if (index > -1) {
            setNotes(c.getString(index));
        }
        index = (c.getColumnIndex("serialstationaryunit"));
        if (index > -1) {
            setSerialDeviceUnitS(c.getString(index));
        }
        index = (c.getColumnIndex("serialmovableunit"));
        if (index > -1) {
            setSerialDeviceUnitM(c.getString(index));
        }
        index = c.getColumnIndex("signaturedata");
        // Unlike most fields, a missing column or a NULL both set the signature file to null
        // explicitly.
        if (index > -1 && !c.isNull(index)) {
            setSignatureFile(c.getString(index));
        } else {
            setSignatureFile(null);
        }
        index = c.getColumnIndex("signaturedate");
        if (index > -1 && !c.isNull(index)) {
            setSignatureDate(new Date(c.getLong(index)));
        } else {
            setSignatureDate(null);
        }



        // The company is rebuilt from three flat columns and always set, even when none of them
        // exist, in which case it is a new empty Company.
        Company company = new Company();
        index = (c.getColumnIndex("company"));
        if (index > -1) {
            company.setCompany(c.getString(index));
        }
        index = (c.getColumnIndex("logofilename"));
        if (index > -1) {
            company.setLogoFilename(c.getString(index));
        }
        index = (c.getColumnIndex("operator"));
        if (index > -1) {
            company.setOperator(c.getString(index));
        }
        setCompany(company);

        index = (c.getColumnIndex("resultImageDataAsFound"));
        if (index > -1) {
            setResultImageDataAsFound(c.getString(index));

        }
        index = (c.getColumnIndex("resultImageDataAsCorrected"));
        if (index > -1) {
            setResultImageDataAsCorrected(c.getString(index));

        }
    }



    public String getResultImageDataAsFound() {
        return resultImageDataAsFound;
    }

    public void setResultImageDataAsFound(String resultImageDataAsFound) {
        this.resultImageDataAsFound = resultImageDataAsFound;
    }

    public String getResultImageDataAsCorrected() {
        return resultImageDataAsCorrected;
    }

    public void setResultImageDataAsCorrected(
            String resultImageDataAsCorrected) {
        this.resultImageDataAsCorrected = resultImageDataAsCorrected;
    }

    /**
     * Required by CommonReport.
     */
    @Override
    public MachineTrain getMachine() {
        return machine;
    }

    @Override
    public void setMachine(MachineTrain m) {
        machine = m;
    }

    @Override
    public boolean shouldWeModifyDb() {
        // Needs a non-null machine; the report is saved only when the train has at least one
        // coupling, so an empty list returns false.
        return !(getMachine().getCouplings().size() == 0);
    }

    @Override
    public boolean shouldWeUseInsert() {
        // An id of 0 marks a report that has no row yet, so it is inserted; any other id leads to
        // an update.
        return getId() == 0;
    }


    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass data to match the read order in the Parcel constructor.
        dest.writeParcelable(machine, flags);
    }

    @Override
    public IMeasurementResult getResultAsFound() {
        // Looks only at the first coupling; an empty coupling list throws
        // IndexOutOfBoundsException before the type check.
        MachineCoupling coup = machine.getCouplings().get(0);
        if (!(coup instanceof ReportCoupling)) return null;
        ReportCoupling rcoup = (ReportCoupling) coup;
        // Double.compare treats -0.0 and NaN as different from 0.0, so a horizontal as-found angle
        // of -0.0 returns a result while exactly 0.0 returns null. The returned MeasurementResult
        // comes from its no-argument constructor; nothing is copied from the coupling.
        if (Double.compare(rcoup.getHorizontalAngleAsFound(), 0.0d) != 0) {
            return new MeasurementResult();
        }
        return null;
    }


    @Override
    public ContentValues getValues() {
        // Keys match the column names the Cursor constructor reads, except the machine columns at
        // the end, which that constructor does not read back.
        ContentValues values = new ContentValues();
        // Stored as 1 or 0 to match the == 1 test when reading.
        values.put("unread", isUnread() ? 1 : 0);
        if (getDate() != null) {
            values.put("date", getDate().getTime());
        } else {
            // Absent values are written as explicit NULLs so an update clears the stored column
            // instead of keeping an old value.
            values.putNull("date");
        }
        if (!TextUtils.isEmpty(getName())) {
            values.put("name", getName());
        } else {
            values.putNull("name");
        }
        if (getDisplayUnit() != null) {
            values.put("displayunit", getDisplayUnit().name());
        } else {
            values.putNull("displayunit");
        }
        values.put("usegap", isUsesGap() ? 1 : 0);
        if (getSignatureDate() != null) {
            values.put("signaturedate", getSignatureDate().getTime());
        } else {
            values.putNull("signaturedate");
        }
        if (getSerialDeviceUnitS() != null) {
            values.put("serialstationaryunit", getSerialDeviceUnitS());
        } else {
            values.putNull("serialstationaryunit");
        }
        if (getSerialDeviceUnitM() != null) {
            values.put("serialmovableunit", getSerialDeviceUnitM());
        } else {
            values.putNull("serialmovableunit");
        }
        // The image data is left out of the map when empty, so an update keeps whatever image text
        // the row already holds.
        if (!TextUtils.isEmpty(getResultImageDataAsFound())) {
            values.put("resultImageDataAsFound", getResultImageDataAsFound());
        }
        if (!TextUtils.isEmpty(getResultImageDataAsCorrected())) {
            values.put("resultImageDataAsCorrected", getResultImageDataAsCorrected());
        }

        Company company = getCompany();
        if (company != null) {
            values.put("company", company.getCompany());
            values.put("logofilename", company.getLogoFilename());
            values.put("operator", company.getOperator());
        } else {
            values.putNull("company");
            values.putNull("logofilename");
            values.putNull("operator");
        }
        // Notes and signature file are put as they are, so a null here becomes a NULL column.
        values.put("notes", getNotes());
        values.put("signaturedata", getSignatureFile());
        // Machine columns are written only when a machine is present; with no machine they are
        // absent from the map rather than set to NULL.
        if (getMachine() != null) {
            if (!TextUtils.isEmpty(getMachine().getMachineId())) {
                values.put("machineid", getMachine().getMachineId());
            } else {
                values.putNull("machineid");
            }
            if (!TextUtils.isEmpty(getMachine().getMachineUuid())) {
                values.put("machineUuid", getMachine().getMachineUuid());
            } else {
                values.putNull("machineUuid");
            }

            if (!TextUtils.isEmpty(getMachine().getPhotoData())) {
                values.put("photodata", getMachine().getPhotoData());
            } else {
                values.putNull("photodata");
            }
            // A true soft-foot check is stored as a boolean value and false is stored as NULL.
            if (getMachine().isSoftFootCheckPerformed()) {
                values.put("softfootcheckperformed",
                        (getMachine().isSoftFootCheckPerformed()));
            } else {
                values.putNull("softfootcheckperformed");
            }

            if (!TextUtils.isEmpty(getMachine().getPhotoData())) {
                values.put("photodata", getMachine().getPhotoData());
            } else {
                values.putNull("photodata");
            }
        }
        return values;
    }

    /**
     * Parcelable creator that rebuilds a report through the Parcel constructor.
     */
    public static final Parcelable.Creator<TrainReport> CREATOR = new Parcelable.Creator<TrainReport>() {
        @Override
        public TrainReport createFromParcel(Parcel source) {
            return new TrainReport(source);
        }

        @Override
        public TrainReport[] newArray(int size) {
            return new TrainReport[size];
        }
    };
}
