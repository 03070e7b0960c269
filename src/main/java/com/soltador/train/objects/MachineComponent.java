/*
 * Holds one machine component's shaft heights, three lengths, material, name, two temperature
 * ranges, chock flag and owning machine UUID. It converts these between three forms: database
 * Cursor rows, Parcels and ContentValues. The Cursor constructor reads whichever matching columns
 * the query returned, and getValues, an OrmObject override, builds the reverse column map.
 * writeToParcel, the Parcel constructor and CREATOR let the object be passed in a Parcel. Column
 * names in both database directions equal the field names. The four feet-growth values live only
 * in memory, since none of the three conversions carries them.
 */
package com.soltador.train.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.soltador.common.object.Materials;
import com.soltador.objects.OrmObject;

public class MachineComponent extends OrmObject implements Parcelable {

    /**
     * Zero until set; getValues leaves out any value of zero or less, so the row key can come from
     * the database.
     */
    private long _id;
    private double heightShaft1;
    private double heightShaft2;
    private double lengthCToF1;
    private double lengthF1ToF2;
    private double lengthF2ToC;
    private String material;
    private String name;
    /**
     * Held in Kelvin, as the defaults show; each shaft has a low and a high value.
     */
    private double temperature1Low;
    private double temperature1High;
    private double temperature2Low;
    private double temperature2High;
    private boolean usesChocks;
    private String machineUuid;
    /**
     * Not read from a Cursor, not written to a Parcel or ContentValues, and not set by
     * defaultValues, so they start at 0.0 and are lost when the object is parcelled or stored.
     */
    private double feetGrowth1V;
    private double feetGrowth2V;
    private double feetGrowth1H;
    private double feetGrowth2H;

    /**
     * Starts from defaultValues; _id, name and machineUuid stay at 0 and null.
     */
    public MachineComponent() {
        defaultValues();
    }

    public MachineComponent(String uuid) {
        defaultValues();
        this.setMachineUuid(uuid);
    }

    /**
     * The three lengths given here replace the defaults; all other fields keep their defaults.
     */
    public MachineComponent(double lengthCToF1, double lengthF1ToF2, double lengthF2ToC) {
        defaultValues();
        setLengthCToF1(lengthCToF1);
        setLengthF1ToF2(lengthF1ToF2);
        setLengthF2ToC(lengthF2ToC);
    }

    /**
     * Sets every field directly without defaultValues; only the feet-growth values keep their 0.0
     * start.
     */
    public MachineComponent(long _id, double heightShaft1, double heightShaft2, double lengthCToF1, double lengthF1ToF2, double lengthF2ToC, String material, String name, double temperature1Low, double temperature1High, double temperature2Low, double temperature2High, boolean usesChocks, String machineUuid) {
        this._id = _id;
        this.heightShaft1 = heightShaft1;
        this.heightShaft2 = heightShaft2;
        this.lengthCToF1 = lengthCToF1;
        this.lengthF1ToF2 = lengthF1ToF2;
        this.lengthF2ToC = lengthF2ToC;
        this.material = material;
        this.name = name;
        this.temperature1Low = temperature1Low;
        this.temperature1High = temperature1High;
        this.temperature2Low = temperature2Low;
        this.temperature2High = temperature2High;
        this.usesChocks = usesChocks;
        this.machineUuid = machineUuid;
    }

    /**
     * Does not call defaultValues, so a column missing from the cursor leaves its field at the
     * Java default. For example, a projection without "lengthF1ToF2" gives 0.0, not 0.3. Every
     * read is guarded by getColumnIndex returning -1 for absent columns, so partial projections
     * are accepted.
     */
    public MachineComponent(Cursor cursor) {
        super(cursor);

        int columnIndex = cursor.getColumnIndex("_id");
        if (columnIndex > -1) {
            this.setId(cursor.getLong(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("heightShaft1");
        if (columnIndex > -1) {
            this.setHeightShaft1(cursor.getDouble(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("heightShaft2");
        if (columnIndex > -1) {
            this.setHeightShaft2(cursor.getDouble(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("lengthCToF1");
        if (columnIndex > -1) {
            this.setLengthCToF1(cursor.getDouble(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("lengthF1ToF2");
        if (columnIndex > -1) {
            this.setLengthF1ToF2(cursor.getDouble(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("lengthF2ToC");
        if (columnIndex > -1) {
            this.setLengthF2ToC(cursor.getDouble(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("material");
        if (columnIndex > -1) {
            this.setMaterial(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("name");
        if (columnIndex > -1) {
            this.setName(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("temperature1Low");
        if (columnIndex > -1) {
            this.setTemperature1Low(cursor.getDouble(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("temperature1High");
        if (columnIndex > -1) {
            this.setTemperature1High(cursor.getDouble(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("temperature2Low");
        if (columnIndex > -1) {
            this.setTemperature2Low(cursor.getDouble(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("temperature2High");
        if (columnIndex > -1) {
            this.setTemperature2High(cursor.getDouble(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("usesChocks");
        if (columnIndex > -1) {
            // The flag is stored as an integer: any non-zero value means true.
            this.setUsesChocks(cursor.getInt(columnIndex) != 0);
        }

        columnIndex = cursor.getColumnIndex("machineUuid");
        if (columnIndex > -1) {
            this.setMachineUuid(cursor.getString(columnIndex));
        }

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side only shifts every later value. defaultValues is not called, since every persisted field
     * is overwritten.
     */
    public MachineComponent(Parcel source) {
        _id = source.readLong();
        heightShaft1 = source.readDouble();
        heightShaft2 = source.readDouble();
        lengthCToF1 = source.readDouble();
        lengthF1ToF2 = source.readDouble();
        lengthF2ToC = source.readDouble();
        material = source.readString();
        name = source.readString();
        temperature1Low = source.readDouble();
        temperature1High = source.readDouble();
        temperature2Low = source.readDouble();
        temperature2High = source.readDouble();
        // A boolean travels as one byte: 1 for true, 0 for false.
        usesChocks = source.readByte() != 0;
        machineUuid = source.readString();
    }

    /**
     * Shared starting values for the no-argument, UUID and length constructors. Example: new
     * MachineComponent() has lengths 0, 0.3 and 0.3, shaft heights 0.1, all four temperatures
     * 293.15 and material Materials.NONE.name().
     */
    private void defaultValues() {
        lengthCToF1 = 0;
        lengthF1ToF2 = 0.3;
        lengthF2ToC = 0.3;
        usesChocks = false;
        material = Materials.NONE.name();
        heightShaft1 = 0.1;
        heightShaft2 = 0.1;
        temperature1Low = 293.15; // 20 + 273.15 = 293.15 Kelvin = 20 C
        temperature1High = 293.15;
        temperature2Low = 293.15;
        temperature2High = 293.15;
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

    public double getHeightShaft1() {
        return heightShaft1;
    }

    public void setHeightShaft1(double heightShaft1) {
        this.heightShaft1 = heightShaft1;
    }

    public double getHeightShaft2() {
        return heightShaft2;
    }

    public void setHeightShaft2(double heightShaft2) {
        this.heightShaft2 = heightShaft2;
    }

    public double getLengthCToF1() {
        return lengthCToF1;
    }

    public void setLengthCToF1(double lengthCToF1) {
        this.lengthCToF1 = lengthCToF1;
    }

    public double getLengthF1ToF2() {
        return lengthF1ToF2;
    }

    public void setLengthF1ToF2(double lengthF1ToF2) {
        this.lengthF1ToF2 = lengthF1ToF2;
    }

    public double getLengthF2ToC() {
        return lengthF2ToC;
    }

    public void setLengthF2ToC(double lengthF2ToC) {
        this.lengthF2ToC = lengthF2ToC;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getTemperature1Low() {
        return temperature1Low;
    }

    public void setTemperature1Low(double temperature1Low) {
        this.temperature1Low = temperature1Low;
    }

    public double getTemperature1High() {
        return temperature1High;
    }

    public void setTemperature1High(double temperature1High) {
        this.temperature1High = temperature1High;
    }

    public double getTemperature2Low() {
        return temperature2Low;
    }

    public void setTemperature2Low(double temperature2Low) {
        this.temperature2Low = temperature2Low;
    }

    public double getTemperature2High() {
        return temperature2High;
    }

    public void setTemperature2High(double temperature2High) {
        this.temperature2High = temperature2High;
    }

    public boolean isUsesChocks() {
        return usesChocks;
    }

    public void setUsesChocks(boolean usesChocks) {
        this.usesChocks = usesChocks;
    }

    public String getMachineUuid() {
        return machineUuid;
    }

    public void setMachineUuid(String machineUuid) {
        this.machineUuid = machineUuid;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here fixes the read order in MachineComponent(Parcel).
        dest.writeLong(_id);
        dest.writeDouble(heightShaft1);
        dest.writeDouble(heightShaft2);
        dest.writeDouble(lengthCToF1);
        dest.writeDouble(lengthF1ToF2);
        dest.writeDouble(lengthF2ToC);
        dest.writeString(material);
        dest.writeString(name);
        dest.writeDouble(temperature1Low);
        dest.writeDouble(temperature1High);
        dest.writeDouble(temperature2Low);
        dest.writeDouble(temperature2High);
        // Parcel is written a boolean as one byte, which the Parcel constructor turns back with !=
        // 0.
        dest.writeByte((byte) (usesChocks ? 1 : 0));
        dest.writeString(machineUuid);

    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();

        if(_id > 0) {
            values.put("_id", _id);
        }

        if(!Double.isNaN(heightShaft1)) {
            values.put("heightShaft1", heightShaft1);
        }

        if(!Double.isNaN(heightShaft2)) {
            values.put("heightShaft2", heightShaft2);
        }

        if(!Double.isNaN(lengthCToF1)) {
            values.put("lengthCToF1", lengthCToF1);
        }

        if(!Double.isNaN(lengthF1ToF2)) {
            values.put("lengthF1ToF2", lengthF1ToF2);
        }

        if(!Double.isNaN(lengthF2ToC)) {
            values.put("lengthF2ToC", lengthF2ToC);
        }

        if(!TextUtils.isEmpty(material)) {
            values.put("material", material);
        }

        if(!TextUtils.isEmpty(name)) {
            values.put("name", name);
        }

        if(!Double.isNaN(temperature1Low)) {
            values.put("temperature1Low", temperature1Low);
        }

        if(!Double.isNaN(temperature1High)) {
            values.put("temperature1High", temperature1High);
        }

        if(!Double.isNaN(temperature2Low)) {
            values.put("temperature2Low", temperature2Low);
        }

        if(!Double.isNaN(temperature2High)) {
            values.put("temperature2High", temperature2High);
        }

        values.put("usesChocks", usesChocks);

        if(!TextUtils.isEmpty(machineUuid)) {
            values.put("machineUuid", machineUuid);
        }

        return values;
    }

    /**
     * Android's Parcelable contract uses this static field to rebuild instances and typed arrays
     * from a Parcel.
     */
    public static final Creator<MachineComponent> CREATOR = new Creator<MachineComponent>() {
        @Override
        public MachineComponent createFromParcel(Parcel source) {
            return new MachineComponent(source);
        }

        @Override
        public MachineComponent[] newArray(int size) {
            return new MachineComponent[size];
        }
    };

    /**
     * The feet-growth getters and setters only read and write the in-memory fields.
     */
    public double getFeetGrowth1V() {
        return feetGrowth1V;
    }

    public void setFeetGrowth1V(double feetGrowth1) {
        this.feetGrowth1V = feetGrowth1;
    }

    public double getFeetGrowth2V() {
        return feetGrowth2V;
    }

    public void setFeetGrowth2V(double feetGrowth2) {
        this.feetGrowth2V = feetGrowth2;
    }

    public double getFeetGrowth1H() {
        return feetGrowth1H;
    }

    public void setFeetGrowth1H(double feetGrowth1) {
        this.feetGrowth1H = feetGrowth1;
    }

    public double getFeetGrowth2H() {
        return feetGrowth2H;
    }

    public void setFeetGrowth2H(double feetGrowth2) {
        this.feetGrowth2H = feetGrowth2;
    }
}
