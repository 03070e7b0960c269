/*
 * Base class for report types. A report ties a company, a machine of type T and two measurement
 * results to the report's own details. It moves that state between three forms: a database Cursor
 * row (read by a constructor), ContentValues written back by getValues, and an Android Parcel
 * (read by a constructor, written by writeToParcel). Subclasses supply the machine and two boolean
 * hooks. The two result links are stored as row ids, with -1 meaning no link. The result objects
 * themselves travel only inside the Parcel.
 */
package com.soltador.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.text.TextUtils;

import com.soltador.utilities.ValueFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class CommonReport<T extends Machine> extends OrmObject {
    /**
     * Row id. It stays 0 when a Cursor row has no _id column or holds 0 there.
     */
    private long id;

    /**
     * Row id of the as-found result. -1 means none and is written to the database as NULL; a NULL
     * column read back leaves it at -1.
     */
    private long asFoundId = -1;

    /**
     * Same -1 convention as asFoundId, for the as-corrected result.
     */
    private long asCorrectedId = -1;

    private Bitmap mThumbnail;

    private String name;

    private Date date;

    private String notes;

    private String signatureFile;

    private Date signatureDate;

    private String serialDeviceUnitS;

    private String serialDeviceUnitM;

    /**
     * Stored by constant name in the database but by ordinal in a Parcel, so each path has its own
     * way to break if the enum changes.
     */
    private ValueFormatter.DisplayUnit displayUnit;

    private boolean usesGap;

    private boolean unread;

    private Company company;

    /**
     * The result objects are carried only through the Parcel; getValues stores just the two ids
     * above.
     */
    private IMeasurementResult resultAsFound;

    private IMeasurementResult resultAsCorrected;

    /**
     * May be null after construction, so read it through getExtraPhotos, which creates it on
     * demand.
     */
    private ArrayList<ReportPicture> extraPhotos;

    abstract public T getMachine();
    abstract public void setMachine(T machine);

    public abstract boolean shouldWeUseInsert();

    public abstract boolean shouldWeModifyDb();

    public CommonReport() {
    }

    public CommonReport(Company company, T machine) {
        this.company = company;
        setMachine(machine);
    }

    /**
     * Fills fields only from the known columns the row holds, after the superclass has read its
     * part. A missing column (index -1) leaves that field as it was, so a query that selects only
     * some columns still works.
     */
    public CommonReport(Cursor c) {
        super(c);

        int idIdx = c.getColumnIndex("_id");
        // An _id of 0 is skipped, which leaves id at its default of 0 either way.
        if(idIdx > -1 && c.getLong(idIdx) != 0l) {
            setId(c.getLong(idIdx));
        }

        int i = c.getColumnIndex("name");
        if(i > -1) {
            setName(c.getString(i));
        }

        i = c.getColumnIndex("date");
        if(i > -1) {
            if(!c.isNull(i)) {
                setDate(new Date(c.getLong(i)));
            } else {
                setDate(null);
            }
        }

        i = c.getColumnIndex("notes");
        if(i > -1) {
            setNotes(c.getString(i));
        }

        i = c.getColumnIndex("signaturedata");
        if(i > -1) {
            if(!c.isNull(i)) {
                setSignatureFile(c.getString(i));
            } else {
                setSignatureFile(null);
            }
        }

        i = c.getColumnIndex("signaturedate");
        if(i > -1) {
            if(!c.isNull(i)) {
                setSignatureDate(new Date(c.getLong(i)));
            } else {
                setSignatureDate(null);
            }
        }

        i = c.getColumnIndex("serialstationaryunit");
        if(i > -1) {
            setSerialDeviceUnitS(c.getString(i));
        }

        i = c.getColumnIndex("serialmovableunit");
        if(i > -1) {
            setSerialDeviceUnitM(c.getString(i));
        }

        i = c.getColumnIndex("usegap");
        if (i > -1) {
            // Any nonzero usegap counts as true, while unread below is true only for exactly 1. A
            // stored 2 therefore gives usesGap true but unread false.
            setUsesGap(c.getInt(i) != 0);
        }

        i = c.getColumnIndex("unread");
        if (i > -1) {
            setUnread(1 == c.getInt(i));
        }

        // The company, logo file and operator columns share one Company. Each present column
        // creates it if none exists yet, or else sets its own field on the existing one. With all
        // three present, the one object ends up holding all three values.
        i = c.getColumnIndex("company");
        if (i > -1) {
            if (getCompany() == null) {
                setCompany(new Company(c.getString(i), null));
            } else {
                getCompany().setCompany(c.getString(i));
            }
        }

        i = c.getColumnIndex("logofilename");
        if (i > -1) {
            if (getCompany() == null) {
                setCompany(new Company(null, null, c.getString(i)));
            } else {
                getCompany().setLogoFilename(c.getString(i));
            }
        }

        i = c.getColumnIndex("operator");
        if (i > -1) {
            if (getCompany() == null) {
                setCompany(new Company(null, c.getString(i)));
            } else {
                getCompany().setOperator(c.getString(i));
            }
        }

        i = c.getColumnIndex("resultasfound");
        // A NULL or missing id keeps the -1 "no result" default.
        if(i > -1 && !c.isNull(i)){
            setAsFoundId(c.getLong(i));
        }

        i = c.getColumnIndex("resultascorrected");
        if(i > -1 && !c.isNull(i)){
            setAsCorrectedId(c.getLong(i));
        }

        // The column must hold an exact DisplayUnit constant name, as written by getValues().
        // Enum.valueOf throws on an unknown name. A NULL column leaves the field unset.
        i = c.getColumnIndex("displayunit");
        if (i > -1 && !c.isNull(i)) {
            String du = c.getString(i);
            setDisplayUnit(ValueFormatter.DisplayUnit.valueOf(du));
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the superclass part. Any
     * change to one method needs the same change to the other.
     */
    public CommonReport(Parcel parcel) {
        super(parcel);
        name = parcel.readString();
        // 0 is the marker for "no date", so the field stays null.
        long dateTime = parcel.readLong();
        date = 0 != dateTime ? new Date(dateTime) : null;
        notes = parcel.readString();
        signatureFile = parcel.readString();
        // Same 0-means-none convention as the report date; here the field is simply left unset.
        long time = parcel.readLong();
        if (0 != time ) {
            signatureDate = new Date(time);
        }
        serialDeviceUnitS = parcel.readString();
        serialDeviceUnitM = parcel.readString();
        usesGap = 1 == parcel.readInt();
        unread = 1 == parcel.readInt();
        // The company and both results are nested Parcelables and come back null when null was
        // written.
        company = (Company) parcel.readParcelable(Company.class.getClassLoader());
        resultAsFound = (IMeasurementResult) parcel.readParcelable(MeasurementResult.class.getClassLoader());
        resultAsCorrected = (IMeasurementResult) parcel.readParcelable(MeasurementResult.class.getClassLoader());
        id = parcel.readLong();
        asFoundId = parcel.readLong();
        asCorrectedId = parcel.readLong();
        // Sent as an ordinal, so both ends must share the same enum order. -1 stands for null.
        int unitOrdinal = parcel.readInt();
        displayUnit = unitOrdinal >= 0 ? ValueFormatter.DisplayUnit.values()[unitOrdinal] : null;
        // Null when the writer's list was null; getExtraPhotos covers that case.
        extraPhotos = parcel.readArrayList(ReportPicture.class.getClassLoader());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAsFoundId() {
        return asFoundId;
    }

    public void setAsFoundId(long asFoundId) {
        this.asFoundId = asFoundId;
    }

    public long getAsCorrectedId() {
        return asCorrectedId;
    }

    public void setAsCorrectedId(long asCorrectedId) {
        this.asCorrectedId = asCorrectedId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getSignatureFile() {
        return signatureFile;
    }

    public void setSignatureFile(String signatureFile) {
        this.signatureFile = signatureFile;
    }

    public Date getSignatureDate() {
        return signatureDate;
    }

    public void setSignatureDate(Date signatureDate) {
        this.signatureDate = signatureDate;
    }

    public String getSerialDeviceUnitS() {
        return serialDeviceUnitS;
    }

    public void setSerialDeviceUnitS(String serialDeviceUnitS) {
        this.serialDeviceUnitS = serialDeviceUnitS;
    }

    public String getSerialDeviceUnitM() {
        return serialDeviceUnitM;
    }

    public void setSerialDeviceUnitM(String serialDeviceUnitM) {
        this.serialDeviceUnitM = serialDeviceUnitM;
    }

    public ValueFormatter.DisplayUnit getDisplayUnit() {
        return displayUnit;
    }

    public void setDisplayUnit(ValueFormatter.DisplayUnit displayUnit) {
        this.displayUnit = displayUnit;
    }

    public boolean isUsesGap() {
        return usesGap;
    }

    public void setUsesGap(boolean usesGap) {
        this.usesGap = usesGap;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public IMeasurementResult getResultAsFound() {
        return resultAsFound;
    }

    public void setResultAsFound(IMeasurementResult resultAsFound) {
        this.resultAsFound = resultAsFound;
    }

    public IMeasurementResult getResultAsCorrected() {
        return resultAsCorrected;
    }

    public void setResultAsCorrected(IMeasurementResult resultAsCorrected) {
        this.resultAsCorrected = resultAsCorrected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeLong(null != date ? date.getTime() : 0);
        dest.writeString(notes);
        dest.writeString(signatureFile);
        if (null != signatureDate) {
            dest.writeLong(signatureDate.getTime());
        } else {
            dest.writeLong(0);
        }
        dest.writeString(serialDeviceUnitS);
        dest.writeString(serialDeviceUnitM);
        dest.writeInt(usesGap ? 1 : 0);
        dest.writeInt(unread ? 1 : 0);
        dest.writeParcelable(company, flags);
        dest.writeParcelable(resultAsFound, flags);
        dest.writeParcelable(resultAsCorrected, flags);
        dest.writeLong(id);
        dest.writeLong(asFoundId);
        dest.writeLong(asCorrectedId);
        dest.writeInt(null != displayUnit ? displayUnit.ordinal() : -1);
        dest.writeList(extraPhotos);
    }

    /**
     * Builds a compact "{machineId, GMT date}" label. A missing machine or date shows as the text
     * null, so a bare report gives "{null, null}".
     */
    public String toShortString() {
        return "{"
                + (getMachine()!= null ? getMachine().getMachineId() : null)
                + ", "
                + (getDate() != null ? getDate().toGMTString() : null)
                + "}";
    }

    /**
     * Creates the list on first use so callers never get null. It returns the field itself, so
     * items added are kept and written by writeToParcel, though getValues does not store them.
     */
    public List<ReportPicture> getExtraPhotos() {
        if (extraPhotos == null) {
            extraPhotos = new ArrayList<>();
        }
        return extraPhotos;
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = super.getValues();
        values.put("unread", isUnread() ? 1 : 0);
        if (null != getDate()) {
            values.put("date", getDate().getTime());
        } else {
            values.putNull("date");
        }
        if (!TextUtils.isEmpty(getName())) {
            values.put("name", getName());
        } else {
            values.putNull("name");
        }
        if(null != getDisplayUnit()) {
            values.put("displayunit", getDisplayUnit().name());
        } else {
            values.putNull("displayunit");
        }
        values.put("usegap", isUsesGap() ? 1 : 0);
        values.put("measurement", "");

        // An id of -1 becomes NULL, matching the Cursor constructor, which keeps -1 for a NULL
        // column.
        if (getAsFoundId() != -1) {
            values.put("resultasfound", getAsFoundId());
        } else {
            values.putNull("resultasfound");
        }
        if (getAsCorrectedId() != -1) {
            values.put("resultascorrected", getAsCorrectedId());
        } else {
            values.putNull("resultascorrected");
        }

        if (null != getSignatureDate()) {
            values.put("signaturedate", getSignatureDate().getTime());
        } else {
            values.putNull("signaturedate");
        }
        if (null != getSerialDeviceUnitS()) {
            values.put("serialstationaryunit", getSerialDeviceUnitS());
        } else {
            values.putNull("serialstationaryunit");
        }
        if (null != getSerialDeviceUnitM()) {
            values.put("serialmovableunit", getSerialDeviceUnitM());
        } else {
            values.putNull("serialmovableunit");
        }
        // With no company, all three company columns are set to NULL together.
        Company company = getCompany();
        if (null != company) {
            values.put("company", company.getCompany());
            values.put("logofilename", company.getLogoFilename());
            values.put("operator", company.getOperator());
        } else {
            values.putNull("company");
            values.putNull("logofilename");
            values.putNull("operator");
        }

        // Notes and signature file are put as they are, without the null branches used for the
        // other columns.
        values.put("notes", getNotes());
        values.put("signaturedata", getSignatureFile());
        // With no machine, the three machine keys are left out of the values entirely rather than
        // set to NULL. With a machine, empty strings are stored as NULL.
        if (null != getMachine()) {
            if(!TextUtils.isEmpty(getMachine().getMachineId())) {
                values.put("machineid", getMachine().getMachineId());
            } else {
                values.putNull("machineid");
            }
            if(!TextUtils.isEmpty(getMachine().getMachineUuid())) {
                values.put("machineUuid", getMachine().getMachineUuid());
            } else {
                values.putNull("machineUuid");
            }
            if (!TextUtils.isEmpty(getMachine().getPhotoData())) {
                values.put("photodata", getMachine().getPhotoData());
            } else {
                values.putNull("photodata");
            }
        }
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
