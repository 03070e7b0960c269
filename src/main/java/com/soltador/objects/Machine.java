/*
 * Holds one machine's alignment setup: tolerances, shaft and foot distances, target and
 * thermal-growth corrections, temperatures and report links. It moves that data between a default
 * set, a field-by-field copy, a database row and an Android Parcel. Rows come in through the
 * Cursor constructor, which accepts several column spellings, and go out through getValues, which
 * writes fewer columns. On the way, the first-foot distance is saved as a sum and split again on
 * reading, and the target columns carry the thermal-growth values. The soft-foot flag is static,
 * so every instance reads and writes one shared value.
 */
package com.soltador.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Ordering compares against a plain String rather than another Machine, so a candidate id can be
 * matched directly against machineId. The Cursor and copy constructors pass their argument to the
 * OrmObject base first, then fill the fields declared here.
 */
public class Machine extends OrmObject implements Parcelable, Comparable<String> {

    /**
     * Row id. This class copies it in the copy constructor, but never reads it from a cursor or
     * writes it to a parcel or ContentValues.
     */
    private long _id;
    /**
     * Read from and saved to the couplingID column and copied, but writeToParcel does not write
     * it.
     */
    private String couplingId;
    private String machineId;
    /**
     * Saved and loaded under the tagUUID column.
     */
    private String rawTag;
    private String machineUuid;
    private String materialM;
    private String materialS;
    private double couplingDiameter;
    private double lengthSToC;
    private double lengthCToM;
    /**
     * Distance from the machine point to the first foot, held relative to lengthCToM. The saved
     * row keeps the combined length instead; see getValues and the Cursor constructor.
     */
    private double lengthMToF1;
    private double lengthF1ToF2;
    /**
     * In defaultValues these are derived from the movable-side lengths: Sf1ToSf2 copies F1ToF2,
     * and CToSf2 is CToM plus MToF1.
     */
    private double lengthSf1ToSf2;
    private double lengthCToSf2;
    private double lengthStoM;
    private double heightS;
    private double heightM;
    /**
     * toleranceIndex selects one of the seven rpm labels in the Cursor constructor. toleranceRpm
     * holds the label itself and is derived from the index only when a row has no tolerancerpm
     * column.
     */
    private int toleranceIndex;
    private String toleranceRpm;
    /**
     * getValues saves only the acceptable pair, as toleranceAngle and toleranceOffset. The
     * excellent pair exists only in memory, in copies and in parcels.
     */
    private double acceptableAngleTolerance;
    private double excellentAngleTolerance;
    private double acceptableOffsetTolerance;
    private double excellentOffsetTolerance;
    private boolean usesChocks;
    private boolean usesGap;
    /**
     * Target corrections. A row read by the Cursor constructor puts the same column value here and
     * in the matching thermal-growth field.
     */
    private double targetVerticalOffset;
    private double targetHorizontalOffset;
    private double targetVerticalAngle;
    private double targetHorizontalAngle;
    /**
     * Thermal-growth corrections. getValues saves these, not the targets, under the target* column
     * names.
     */
    private double thermalGrowthVerticalOffset;
    private double thermalGrowthHorizontalOffset;
    private double thermalGrowthVerticalAngle;
    private double thermalGrowthHorizontalAngle;
    private String photoData;
    /**
     * Static, so one flag is shared by every Machine. The instance setter, the copy constructor,
     * the Cursor constructor and unparcelling all overwrite it for all instances.
     */
    public static boolean softFootCheckPerformed;
    /**
     * Eight temperatures: a high and a low for each of the four Nde/De and S/M combinations. Each
     * defaults to 293.15 and is saved under the *_high_temperature and *_low_temperature columns.
     */
    private double NdeSHighTemp;
    private double DeSHighTemp;
    private double DeMHighTemp;
    private double NdeMHighTemp;
    private double NdeSLowTemp;
    private double DeSLowTemp;
    private double DeMLowTemp;
    private double NdeMLowTemp;
    /**
     * defaultValues sets these eight vertical and horizontal values, and they are copied and
     * parcelled. This class never reads them from a cursor or writes them to ContentValues.
     */
    private double ndesVertical;
    private double desVertical;
    private double demVertical;
    private double ndemVertical;
    private double ndesHorizontal;
    private double desHorizontal;
    private double demHorizontal;
    private double ndemHorizontal;
    /**
     * Report ids take the same path as the vertical and horizontal values: they default to 0, are
     * copied and parcelled, and are not stored in a row by this class.
     */
    private long hotReportId;
    private long coldReportId;

    /**
     * Returns the String ordering of machineId against the candidate; for example, "B" against "A"
     * gives a positive number. When machineId is null or empty, every candidate compares as equal.
     */
    @Override
    public int compareTo(String candidate) {
        // A null or empty machineId falls through to 0 without calling String.compareTo.
        if (machineId != null && machineId.length() > 0) {
            return machineId.compareTo(candidate);
        }
        return 0;
    }

    public String getCouplingId() {
        return couplingId;
    }

    public void setCouplingId(String couplingId) {
        this.couplingId = couplingId;
    }

    public String getRawTag() {
        return rawTag;
    }

    public void setRawTag(String tag) {
        rawTag = tag;
    }

    public boolean usesChocks() {
        return usesChocks;
    }

    /**
     * Setter overload of usesChocks(): the same name with a boolean argument assigns the flag.
     * usesGap follows the same pattern.
     */
    public void usesChocks(boolean usesChocks) {
        this.usesChocks = usesChocks;
    }

    public boolean usesGap() {
        return usesGap;
    }

    public void usesGap(boolean usesGap) {
        this.usesGap = usesGap;
    }

    public double getTargetHorizontalAngle() {
        return targetHorizontalAngle;
    }

    public void setTargetHorizontalAngle(double targetHorizontalAngle) {
        this.targetHorizontalAngle = targetHorizontalAngle;
    }

    public double getTargetHorizontalOffset() {
        return targetHorizontalOffset;
    }

    /**
     * Each call logs the new value at debug level before storing it. The copy, Cursor and Parcel
     * constructors all go through this setter.
     */
    public void setTargetHorizontalOffset(double targetHorizontalOffset) {
        Log.d("MachineCoupling", "@Machine @setTargetHorizontalOffset " + targetHorizontalOffset);
        this.targetHorizontalOffset = targetHorizontalOffset;
    }

    public double getTargetVerticalAngle() {
        return targetVerticalAngle;
    }

    public void setTargetVerticalAngle(double targetVerticalAngle) {
        this.targetVerticalAngle = targetVerticalAngle;
    }

    public double getTargetVerticalOffset() {
        return targetVerticalOffset;
    }

    public void setTargetVerticalOffset(double targetVerticalOffset) {
        this.targetVerticalOffset = targetVerticalOffset;
    }

    /**
     * Starts from defaultValues, so a new instance gets the standard tolerances, nonzero sample
     * lengths and 293.15 temperatures rather than Java zeros.
     */
    public Machine() {
        super();
        defaultValues();
    }

    /**
     * Copies each instance field of the source through its setter, after the base-class copy.
     * Passing the static soft-foot flag just sets the shared value to itself.
     */
    public Machine(Machine machine) {
        super(machine);
        // The id is set here after super(machine), so this class's _id always matches the source.
        setId(machine.getId());
        setCouplingId(machine.getCouplingId());
        setRawTag(machine.getRawTag());
        setAcceptableAngleTolerance(machine.getAcceptableAngleTolerance());
        setExcellentAngleTolerance(machine.getExcellentAngleTolerance());
        setAcceptableOffsetTolerance(machine.getAcceptableOffsetTolerance());
        setExcellentOffsetTolerance(machine.getExcellentOffsetTolerance());
        setToleranceIndex(machine.getToleranceIndex());
        setToleranceRpm(machine.getToleranceRpm());
        setSoftFootCheckPerformed(machine.isSoftFootCheckPerformed());
        setCouplingDiameter(machine.getCouplingDiameter());
        setMachineId(machine.getMachineId());
        setMachineUuid(machine.getMachineUuid());
        setTargetHorizontalAngle(machine.getTargetHorizontalAngle());
        Log.d("MachineCoupling", "@Machine @TobeCloned");
        setTargetHorizontalOffset(machine.getTargetHorizontalOffset());
        setTargetVerticalAngle(machine.getTargetVerticalAngle());
        setTargetVerticalOffset(machine.getTargetVerticalOffset());
        setThermalGrowthVerticalOffset(machine.getThermalGrowthVerticalOffset());
        setThermalGrowthVerticalAngle(machine.getThermalGrowthVerticalAngle());
        setThermalGrowthHorizontalOffset(machine.getThermalGrowthHorizontalOffset());
        setThermalGrowthHorizontalAngle(machine.getThermalGrowthHorizontalAngle());
        setLengthCToM(machine.getLengthCToM());
        setLengthF1ToF2(machine.getLengthF1ToF2());
        setLengthMToF1(machine.getLengthMToF1());
        setLengthSToC(machine.getLengthSToC());
        setPhotoData(machine.getPhotoData());
        usesChocks(machine.usesChocks());
        usesGap(machine.usesGap());
        setHeightS(machine.getHeightS());
        setHeightM(machine.getHeightM());
        setLengthCToSf2(machine.getLengthCToSf2());
        setLengthSf1ToSf2(machine.getLengthSf1ToSf2());
        setNdeSHighTemp(machine.getNdeSHighTemp());
        setDeSHighTemp(machine.getDeSHighTemp());
        setDeMHighTemp(machine.getDeMHighTemp());
        setNdeMHighTemp(machine.getNdeMHighTemp());
        setNdeSLowTemp(machine.getNdeSLowTemp());
        setDeSLowTemp(machine.getDeSLowTemp());
        setDeMLowTemp(machine.getDeMLowTemp());
        setNdeMLowTemp(machine.getNdeMLowTemp());
        setMaterialS(machine.getMaterialS());
        setMaterialM(machine.getMaterialM());
        setNdesVertical(machine.getNdesVertical());
        setDesVertical(machine.getDesVertical());
        setDemVertical(machine.getDemVertical());
        setNdemVertical(machine.getNdemVertical());
        setNdesHorizontal(machine.getNdesHorizontal());
        setDesHorizontal(machine.getDesHorizontal());
        setDemHorizontal(machine.getDemHorizontal());
        setNdemHorizontal(machine.getNdemHorizontal());
        setHotReportId(machine.getHotReportId());
        setColdReportId(machine.getColdReportId());
        // lengthStoM is copied last, which is also its place at the end of the parcel order.
        setLengthStoM(machine.getLengthStoM());
    }

    /**
     * Fills fields from the cursor's current row by column name. A field is set only when its
     * column exists, so an absent column leaves the field untouched. Where a value has two column
     * spellings, the camel-case one wins and the lower-case one is read only in its absence. A
     * StaleDataException stops reading at that point and is only printed, so the object keeps
     * whatever was set before it.
     */
    public Machine(Cursor cursor) {
        super(cursor);
        try {
            int legacyIndex;
            // getColumnIndex returns -1 for a column the cursor does not have; every > -1 test
            // below relies on this.
            int columnIndex = cursor.getColumnIndex("couplingID");
            if (columnIndex > -1) {
                setCouplingId(cursor.getString(columnIndex));
            }
            // Shaft heights come from heightShaftM and heightShaftS, the same names getValues
            // writes.
            columnIndex = cursor.getColumnIndex("heightShaftM");
            if (columnIndex > -1) {
                setHeightM(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("heightShaftS");
            if (columnIndex > -1) {
                setHeightS(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("couplingDiameter");
            if (columnIndex > -1) {
                setCouplingDiameter(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("lengthCToMU");
            if (columnIndex > -1) {
                setLengthCToM(cursor.getDouble(columnIndex));
            }
            // The lower-case column is used only when lengthCToMU was absent, because columnIndex
            // still holds its -1. A row with both columns keeps the camel-case value.
            legacyIndex = cursor.getColumnIndex("lengthctom");
            if (columnIndex < 0 && legacyIndex > -1) {
                setLengthCToM(cursor.getDouble(legacyIndex));
            }
            // stored as the length from the coupling to the first foot, so subtract the coupling-to-machine length
            columnIndex = cursor.getColumnIndex("lengthCToMF1");
            // This must run after lengthCToM is set, since the stored sum is reduced by it. For
            // example, a stored 0.3 with lengthCToM 0.1 gives lengthMToF1 0.2.
            if (columnIndex > -1) {
                setLengthMToF1(cursor.getDouble(columnIndex) - getLengthCToM());
            }
            // The lower-case lengthmtof1 value is taken as it is, with no subtraction, and only
            // when lengthCToMF1 was absent.
            legacyIndex = cursor.getColumnIndex("lengthmtof1");
            if (columnIndex < 0 && legacyIndex > -1) {
                setLengthMToF1(cursor.getDouble(legacyIndex));
            }
            columnIndex = cursor.getColumnIndex("lengthMF1ToMF2");
            if (columnIndex > -1) {
                setLengthF1ToF2(cursor.getDouble(columnIndex));
            }
            legacyIndex = cursor.getColumnIndex("lengthf1tof2");
            if (columnIndex < 0 && legacyIndex > -1) {
                setLengthF1ToF2(cursor.getDouble(legacyIndex));
            }
            // lengthSUToC and lengthstoc follow the same camel-case-first rule as the lengths
            // above.
            columnIndex = cursor.getColumnIndex("lengthSUToC");
            if (columnIndex > -1) {
                setLengthSToC(cursor.getDouble(columnIndex));
            }
            legacyIndex = cursor.getColumnIndex("lengthstoc");
            if (columnIndex < 0 && legacyIndex > -1) {
                setLengthSToC(cursor.getDouble(legacyIndex));
            }
            // The stationary-foot lengths have a single column spelling each, with no alternative.
            columnIndex = cursor.getColumnIndex("lengthSF2ToC");
            if (columnIndex > -1) {
                setLengthCToSf2(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("lengthSF1ToSF2");
            if (columnIndex > -1) {
                setLengthSf1ToSf2(cursor.getDouble(columnIndex));
            }
            // location columns are looked up but not read
            columnIndex = cursor.getColumnIndex("locationLatitude");
            columnIndex = cursor.getColumnIndex("locationLongitude");
            columnIndex = cursor.getColumnIndex("locationName");
            // machineid supplies the value that compareTo orders by.
            columnIndex = cursor.getColumnIndex("machineid");
            if (columnIndex > -1) {
                setMachineId(cursor.getString(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("machineUuid");
            if (columnIndex > -1) {
                setMachineUuid(cursor.getString(columnIndex));
            }
            // Like the location lookups, the movableID, notes and stationaryID lookups are
            // replaced by the next lookup before their index is used.
            columnIndex = cursor.getColumnIndex("movableID");
            columnIndex = cursor.getColumnIndex("movableMaterial");
            if (columnIndex > -1) {
                setMaterialM(cursor.getString(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("notes");
            columnIndex = cursor.getColumnIndex("photodata");
            if (columnIndex > -1) {
                setPhotoData(cursor.getString(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("stationaryID");
            columnIndex = cursor.getColumnIndex("stationaryMaterial");
            if (columnIndex > -1) {
                setMaterialS(cursor.getString(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("tagUUID");
            if (columnIndex > -1) {
                setRawTag(cursor.getString(columnIndex));
            }
            // One column feeds both the thermal-growth and the target field. This matches
            // getValues, which writes the thermal-growth value under this name.
            columnIndex = cursor.getColumnIndex("targetHorizontalAngle");
            if (columnIndex > -1) {
                setThermalGrowthHorizontalAngle(cursor.getDouble(columnIndex));
                setTargetHorizontalAngle(cursor.getDouble(columnIndex));
            }
            // If the lower-case thermal-growth column also exists, it overrides only the
            // thermal-growth field and leaves the target as read from the camel-case column. The
            // other three axes repeat this pattern.
            columnIndex = cursor.getColumnIndex("thermalgrowthhorizontalangle");
            if (columnIndex > -1) {
                setThermalGrowthHorizontalAngle(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("targetHorizontalOffset");
            if (columnIndex > -1) {
                setThermalGrowthHorizontalOffset(cursor.getDouble(columnIndex));
                setTargetHorizontalOffset(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("thermalgrowthhorizontaloffset");
            if (columnIndex > -1) {
                setThermalGrowthHorizontalOffset(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("targetVerticalAngle");
            if (columnIndex > -1) {
                setThermalGrowthVerticalAngle(cursor.getDouble(columnIndex));
                setTargetVerticalAngle(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("thermalgrowthverticalangle");
            if (columnIndex > -1) {
                setThermalGrowthVerticalAngle(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("targetVerticalOffset");
            if (columnIndex > -1) {
                setThermalGrowthVerticalOffset(cursor.getDouble(columnIndex));
                setTargetVerticalOffset(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("thermalgrowthverticaloffset");
            if (columnIndex > -1) {
                setThermalGrowthVerticalOffset(cursor.getDouble(columnIndex));
            }
            // The eight temperature columns have one spelling each and are read as doubles with no
            // conversion, so they keep whatever units getValues wrote.
            columnIndex = cursor.getColumnIndex("ndes_high_temperature");
            if (columnIndex > -1) {
                setNdeSHighTemp(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("des_high_temperature");
            if (columnIndex > -1) {
                setDeSHighTemp(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("dem_high_temperature");
            if (columnIndex > -1) {
                setDeMHighTemp(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("ndem_high_temperature");
            if (columnIndex > -1) {
                setNdeMHighTemp(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("ndes_low_temperature");
            if (columnIndex > -1) {
                setNdeSLowTemp(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("des_low_temperature");
            if (columnIndex > -1) {
                setDeSLowTemp(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("dem_low_temperature");
            if (columnIndex > -1) {
                setDeMLowTemp(cursor.getDouble(columnIndex));
            }
            columnIndex = cursor.getColumnIndex("ndem_low_temperature");
            if (columnIndex > -1) {
                setNdeMLowTemp(cursor.getDouble(columnIndex));
            }
            // A row without lengthStoM leaves the field as it was.
            columnIndex = cursor.getColumnIndex("lengthStoM");
            if (columnIndex > -1) {
                setLengthStoM(cursor.getDouble(columnIndex));
            }
            // for reverse-compatibility with the 'old' app's database, we need to check for these old columns, if necessary
            columnIndex = cursor.getColumnIndex("tolerancerpm");
            if (columnIndex > -1) {
                setToleranceRpm(cursor.getString(columnIndex));
            } else {
                // Reached only when the row has no tolerancerpm column. The index then both sets
                // toleranceIndex and picks the rpm label.
                columnIndex = cursor.getColumnIndex("toleranceIndex");
                if (columnIndex > -1) {
                    setToleranceIndex(cursor.getInt(columnIndex));
                    // The index is the position in this array: 0 gives "0-1000", 1 gives
                    // "1000-2000" and 6 gives "Custom". The array holds seven labels, at indices 0
                    // to 6.
                    String rpm[] = {"0-1000", "1000-2000", "2000-3000", "3000-4000", "4000-5000", "5000-6000", "Custom"};
                    setToleranceRpm(rpm[cursor.getInt(columnIndex)]);
                }
            }
            // Prefers the toleranceAngle column that getValues writes; acceptableangletolerance is
            // read only when toleranceAngle is absent. The offset below follows the same rule.
            columnIndex = cursor.getColumnIndex("toleranceAngle");
            if (columnIndex > -1) {
                setAcceptableAngleTolerance(cursor.getDouble(columnIndex));
            } else {
                columnIndex = cursor.getColumnIndex("acceptableangletolerance");
                if (columnIndex > -1) {
                    setAcceptableAngleTolerance(cursor.getDouble(columnIndex));
                }
            }
            columnIndex = cursor.getColumnIndex("toleranceOffset");
            if (columnIndex > -1) {
                setAcceptableOffsetTolerance(cursor.getDouble(columnIndex));
            } else {
                columnIndex = cursor.getColumnIndex("acceptableoffsettolerance");
                if (columnIndex > -1) {
                    setAcceptableOffsetTolerance(cursor.getDouble(columnIndex));
                }
            }

            // Booleans are stored as integers here, and any nonzero value means true.
            columnIndex = cursor.getColumnIndex("usesChocks");
            if (columnIndex > -1) {
                usesChocks(cursor.getInt(columnIndex) != 0 ? true : false);
            }
            // usesGap has a lower-case alternative column, usegap; usesChocks has none.
            columnIndex = cursor.getColumnIndex("usesGap");
            if (columnIndex > -1) {
                usesGap(cursor.getInt(columnIndex) != 0 ? true : false);
            } else {
                columnIndex = cursor.getColumnIndex("usegap");
                if (columnIndex > -1) {
                    usesGap(cursor.getInt(columnIndex) != 0 ? true : false);
                }
            }
            // Unlike the other flags, only exactly 1 counts as true here, so a stored 2 reads as
            // false. The result goes to the static flag shared by all instances.
            columnIndex = cursor.getColumnIndex("softfootcheckperformed");
            if (columnIndex > -1) {
                setSoftFootCheckPerformed(cursor.getInt(columnIndex) == 1 ? true : false);
            }
        } catch (StaleDataException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any change to one list must be
     * made to the other, or every later value is read from the wrong slot. _id and couplingId are
     * not in the stream, and the base class receives no parcel data.
     */
    public Machine(Parcel in) {
        setMachineUuid(in.readString());
        setRawTag(in.readString());
        usesChocks(in.readByte() != 0);
        usesGap(in.readByte() != 0);
        setMachineId(in.readString());
        setAcceptableAngleTolerance(in.readDouble());
        setExcellentAngleTolerance(in.readDouble());
        setAcceptableOffsetTolerance(in.readDouble());
        setExcellentOffsetTolerance(in.readDouble());
        setToleranceIndex(in.readInt());
        setToleranceRpm(in.readString());
        // Reads back the int written for the soft-foot flag into the static field, so unparcelling
        // changes the flag for every Machine.
        setSoftFootCheckPerformed(in.readInt() != 0);
        setCouplingDiameter(in.readDouble());
        setLengthCToM(in.readDouble());
        setLengthF1ToF2(in.readDouble());
        setLengthMToF1(in.readDouble());
        setLengthSToC(in.readDouble());
        setPhotoData(in.readString());
        Log.d("MachineCoupling", "@Machine @Parcel");
        // The four targets start with horizontal angle. The four thermal-growth values that follow
        // run vertical offset, horizontal offset, vertical angle, horizontal angle, matching the
        // writer.
        setTargetHorizontalAngle(in.readDouble());
        setTargetHorizontalOffset(in.readDouble());
        setTargetVerticalAngle(in.readDouble());
        setTargetVerticalOffset(in.readDouble());
        setThermalGrowthVerticalOffset(in.readDouble());
        setThermalGrowthHorizontalOffset(in.readDouble());
        setThermalGrowthVerticalAngle(in.readDouble());
        setThermalGrowthHorizontalAngle(in.readDouble());
        setLengthCToSf2(in.readDouble());
        setLengthSf1ToSf2(in.readDouble());
        setMaterialS(in.readString());
        setMaterialM(in.readString());
        setNdeSHighTemp(in.readDouble());
        setDeSHighTemp(in.readDouble());
        setDeMHighTemp(in.readDouble());
        setNdeMHighTemp(in.readDouble());
        setNdeSLowTemp(in.readDouble());
        setDeSLowTemp(in.readDouble());
        setDeMLowTemp(in.readDouble());
        setNdeMLowTemp(in.readDouble());
        setHeightS(in.readDouble());
        setHeightM(in.readDouble());
        setNdesVertical(in.readDouble());
        setDesVertical(in.readDouble());
        setDemVertical(in.readDouble());
        setNdemVertical(in.readDouble());
        setNdesHorizontal(in.readDouble());
        setDesHorizontal(in.readDouble());
        setDemHorizontal(in.readDouble());
        setNdemHorizontal(in.readDouble());
        // Report ids are longs and must be read with readLong to match the writeLong calls.
        setHotReportId(in.readLong());
        setColdReportId(in.readLong());
        setLengthStoM(in.readDouble());
    }

    /**
     * Sets the starting values for the no-argument constructor; it is protected so a subclass can
     * override it. Some lengths are derived from earlier setters and must stay after them.
     */
    protected void defaultValues() {
        // tolerance defaults
        setAcceptableAngleTolerance(0.0008);
        // Each excellent limit is tighter than its acceptable partner: angle 0.00006 against
        // 0.0008, and offset 0.00006 against 0.000101.
        setExcellentAngleTolerance(0.00006);
        setAcceptableOffsetTolerance(0.000101);
        setExcellentOffsetTolerance(0.00006);
        setToleranceIndex(1);
        setToleranceRpm("1000-2000");
        // initial values for certain measurements
        setCouplingDiameter(0.1);
        // The f-suffixed literals are floats widened to double, so .1f stores about 0.1000000015
        // rather than exactly 0.1.
        setLengthSToC(.1f);
        setLengthCToM(.1f);
        setLengthMToF1(.2f);
        setLengthF1ToF2(.3f);
        // Derived from the values just set: lengthSf1ToSf2 becomes about 0.3, and lengthCToSf2
        // about 0.1 + 0.2 = 0.3. These lines must stay after the four length setters.
        setLengthSf1ToSf2(getLengthF1ToF2());
        setLengthCToSf2(getLengthCToM() + getLengthMToF1());
        setMaterialS("NONE");
        setMaterialM("NONE");
        setHeightS(0.02);
        setHeightM(0.02);
        usesChocks(false);
        usesGap(false);
        // temperatures are stored in kelvin
        setNdeSHighTemp(293.15);
        setDeSHighTemp(293.15);
        setDeMHighTemp(293.15);
        setNdeMHighTemp(293.15);
        setNdeSLowTemp(293.15);
        setDeSLowTemp(293.15);
        setDeMLowTemp(293.15);
        setNdeMLowTemp(293.15);
        // Vertical and horizontal values, lengthStoM and the report ids all start at zero.
        setNdesVertical(0f);
        setDesVertical(0f);
        setDemVertical(0f);
        setNdemVertical(0f);
        setNdesHorizontal(0f);
        setDesHorizontal(0f);
        setDemHorizontal(0f);
        setNdemHorizontal(0f);
        setHotReportId(0l);
        setColdReportId(0l);
        setLengthStoM(0f);
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getMachineUuid() {
        return machineUuid;
    }

    public void setMachineUuid(String machineUuid) {
        this.machineUuid = machineUuid;
    }

    public double getAcceptableAngleTolerance() {
        return acceptableAngleTolerance;
    }

    public void setAcceptableAngleTolerance(double acceptableAngleTolerance) {
        this.acceptableAngleTolerance = acceptableAngleTolerance;
    }

    public double getExcellentAngleTolerance() {
        return excellentAngleTolerance;
    }

    public void setExcellentAngleTolerance(double excellentAngleTolerance) {
        this.excellentAngleTolerance = excellentAngleTolerance;
    }

    public double getAcceptableOffsetTolerance() {
        return acceptableOffsetTolerance;
    }

    public void setAcceptableOffsetTolerance(double acceptableOffsetTolerance) {
        this.acceptableOffsetTolerance = acceptableOffsetTolerance;
    }

    public double getExcellentOffsetTolerance() {
        return excellentOffsetTolerance;
    }

    public void setExcellentOffsetTolerance(double excellentOffsetTolerance) {
        this.excellentOffsetTolerance = excellentOffsetTolerance;
    }

    public int getToleranceIndex() {
        return toleranceIndex;
    }

    public void setToleranceIndex(int toleranceIndex) {
        this.toleranceIndex = toleranceIndex;
    }

    public String getToleranceRpm() {
        return toleranceRpm;
    }

    public void setToleranceRpm(String toleranceRpm) {
        this.toleranceRpm = toleranceRpm;
    }

    /**
     * Reads the static flag, so the answer is the same for every instance.
     */
    public boolean isSoftFootCheckPerformed() {
        return softFootCheckPerformed;
    }

    /**
     * Writes the static field through the class name, so the last call from any instance wins.
     */
    public void setSoftFootCheckPerformed(boolean softFootCheckPerformed) {
        Machine.softFootCheckPerformed = softFootCheckPerformed;
    }

    public double getLengthCToM() {
        return lengthCToM;
    }

    public void setLengthCToM(double lengthCToM) {
        this.lengthCToM = lengthCToM;
    }

    public double getLengthF1ToF2() {
        return lengthF1ToF2;
    }

    public void setLengthF1ToF2(double lengthF1ToF2) {
        this.lengthF1ToF2 = lengthF1ToF2;
    }

    public double getLengthMToF1() {
        return lengthMToF1;
    }

    public void setLengthMToF1(double lengthMToF1) {
        this.lengthMToF1 = lengthMToF1;
    }

    public double getLengthSToC() {
        return lengthSToC;
    }

    public void setLengthSToC(double lengthSToC) {
        this.lengthSToC = lengthSToC;
    }

    public double getCouplingDiameter() {
        return couplingDiameter;
    }

    public void setCouplingDiameter(double couplingDiameter) {
        this.couplingDiameter = couplingDiameter;
    }

    public String getPhotoData() {
        return photoData;
    }

    public void setPhotoData(String photoData) {
        this.photoData = photoData;
    }

    public double getThermalGrowthHorizontalAngle() {
        return thermalGrowthHorizontalAngle;
    }

    public void setThermalGrowthHorizontalAngle(double thermalGrowthHorizontalAngle) {
        this.thermalGrowthHorizontalAngle = thermalGrowthHorizontalAngle;
    }

    public double getThermalGrowthHorizontalOffset() {
        return thermalGrowthHorizontalOffset;
    }

    public void setThermalGrowthHorizontalOffset(double thermalGrowthHorizontalOffset) {
        this.thermalGrowthHorizontalOffset = thermalGrowthHorizontalOffset;
    }

    public double getThermalGrowthVerticalAngle() {
        return thermalGrowthVerticalAngle;
    }

    public void setThermalGrowthVerticalAngle(double thermalGrowthVerticalAngle) {
        this.thermalGrowthVerticalAngle = thermalGrowthVerticalAngle;
    }

    public double getThermalGrowthVerticalOffset() {
        return thermalGrowthVerticalOffset;
    }

    public void setThermalGrowthVerticalOffset(double thermalGrowthVerticalOffset) {
        this.thermalGrowthVerticalOffset = thermalGrowthVerticalOffset;
    }

    public double getHeightS() {
        return heightS;
    }

    public void setHeightS(double heightS) {
        this.heightS = heightS;
    }

    public double getHeightM() {
        return heightM;
    }

    public void setHeightM(double heightM) {
        this.heightM = heightM;
    }

    public double getLengthCToSf2() {
        return lengthCToSf2;
    }

    public void setLengthCToSf2(double lengthCToSf2) {
        this.lengthCToSf2 = lengthCToSf2;
    }

    public double getLengthSf1ToSf2() {
        return lengthSf1ToSf2;
    }

    public void setLengthSf1ToSf2(double lengthSf1ToSf2) {
        this.lengthSf1ToSf2 = lengthSf1ToSf2;
    }

    public String getMaterialM() {
        return materialM;
    }

    public void setMaterialM(String materialM) {
        this.materialM = materialM;
    }

    public String getMaterialS() {
        return materialS;
    }

    public void setMaterialS(String materialS) {
        this.materialS = materialS;
    }

    public double getNdeSHighTemp() {
        return NdeSHighTemp;
    }

    public void setNdeSHighTemp(double NdeSHighTemp) {
        this.NdeSHighTemp = NdeSHighTemp;
    }

    public double getNdeSLowTemp() {
        return NdeSLowTemp;
    }

    public void setNdeSLowTemp(double ndeSLowTemp) {
        NdeSLowTemp = ndeSLowTemp;
    }

    public double getDeSHighTemp() {
        return DeSHighTemp;
    }

    public void setDeSHighTemp(double deSHighTemp) {
        DeSHighTemp = deSHighTemp;
    }

    public double getDeSLowTemp() {
        return DeSLowTemp;
    }

    public void setDeSLowTemp(double deSLowTemp) {
        DeSLowTemp = deSLowTemp;
    }

    public double getDeMHighTemp() {
        return DeMHighTemp;
    }

    public void setDeMHighTemp(double deMHighTemp) {
        DeMHighTemp = deMHighTemp;
    }

    public double getDeMLowTemp() {
        return DeMLowTemp;
    }

    public void setDeMLowTemp(double deMLowTemp) {
        DeMLowTemp = deMLowTemp;
    }

    public double getNdeMHighTemp() {
        return NdeMHighTemp;
    }

    public void setNdeMHighTemp(double NdeMHighTemp) {
        this.NdeMHighTemp = NdeMHighTemp;
    }

    public double getNdeMLowTemp() {
        return NdeMLowTemp;
    }

    public void setNdeMLowTemp(double ndeMLowTemp) {
        NdeMLowTemp = ndeMLowTemp;
    }

    public double getNdesVertical() {
        return ndesVertical;
    }

    public void setNdesVertical(double ndesVertical) {
        this.ndesVertical = ndesVertical;
    }

    public double getDesVertical() {
        return desVertical;
    }

    public void setDesVertical(double desVertical) {
        this.desVertical = desVertical;
    }

    public double getDemVertical() {
        return demVertical;
    }

    public void setDemVertical(double demVertical) {
        this.demVertical = demVertical;
    }

    public double getNdemVertical() {
        return ndemVertical;
    }

    public void setNdemVertical(double ndemVertical) {
        this.ndemVertical = ndemVertical;
    }

    public double getNdesHorizontal() {
        return ndesHorizontal;
    }

    public void setNdesHorizontal(double ndesHorizontal) {
        this.ndesHorizontal = ndesHorizontal;
    }

    public double getDesHorizontal() {
        return desHorizontal;
    }

    public void setDesHorizontal(double desHorizontal) {
        this.desHorizontal = desHorizontal;
    }

    public double getDemHorizontal() {
        return demHorizontal;
    }

    public void setDemHorizontal(double demHorizontal) {
        this.demHorizontal = demHorizontal;
    }

    public double getNdemHorizontal() {
        return ndemHorizontal;
    }

    public void setNdemHorizontal(double ndemHorizontal) {
        this.ndemHorizontal = ndemHorizontal;
    }

    public long getHotReportId() {
        return hotReportId;
    }

    public void setHotReportId(long hotReportId) {
        this.hotReportId = hotReportId;
    }

    public long getColdReportId() {
        return coldReportId;
    }

    public void setColdReportId(long coldReportId) {
        this.coldReportId = coldReportId;
    }

    public double getLengthStoM() {
        return lengthStoM;
    }

    public void setLengthStoM(double lengthStoM) {
        this.lengthStoM = lengthStoM;
    }

    /**
     * Factory that Android uses to rebuild instances from a Parcel. createFromParcel delegates to
     * the Parcel constructor, and newArray returns an array of nulls of the requested size.
     */
    public static Creator<Machine> CREATOR = new Creator<Machine>() {
        @Override
        public Machine createFromParcel(Parcel in) {
            return new Machine(in);
        }

        @Override
        public Machine[] newArray(int size) {
            return new Machine[size];
        }
    };

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them. Flags go out as bytes 1 or 0,
     * except the soft-foot flag, which is written as an int. Strings may be null. _id and
     * couplingId are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(machineUuid);
        dest.writeString(rawTag);
        // Each flag is a single byte, which the Parcel constructor tests for nonzero.
        dest.writeByte((byte) (usesChocks ? 1 : 0));
        dest.writeByte((byte) (usesGap ? 1 : 0));
        dest.writeString(machineId);
        dest.writeDouble(acceptableAngleTolerance);
        dest.writeDouble(excellentAngleTolerance);
        dest.writeDouble(acceptableOffsetTolerance);
        dest.writeDouble(excellentOffsetTolerance);
        dest.writeInt(toleranceIndex);
        dest.writeString(toleranceRpm);
        // Written as an int, not a byte, so the reader must use readInt at this slot.
        dest.writeInt((softFootCheckPerformed == true ? 1 : 0));
        dest.writeDouble(couplingDiameter);
        dest.writeDouble(lengthCToM);
        dest.writeDouble(lengthF1ToF2);
        dest.writeDouble(lengthMToF1);
        dest.writeDouble(lengthSToC);
        dest.writeString(photoData);
        dest.writeDouble(targetHorizontalAngle);
        dest.writeDouble(targetHorizontalOffset);
        dest.writeDouble(targetVerticalAngle);
        dest.writeDouble(targetVerticalOffset);
        dest.writeDouble(thermalGrowthVerticalOffset);
        dest.writeDouble(thermalGrowthHorizontalOffset);
        dest.writeDouble(thermalGrowthVerticalAngle);
        dest.writeDouble(thermalGrowthHorizontalAngle);
        dest.writeDouble(lengthCToSf2);
        dest.writeDouble(lengthSf1ToSf2);
        dest.writeString(materialS);
        dest.writeString(materialM);
        dest.writeDouble(NdeSHighTemp);
        dest.writeDouble(DeSHighTemp);
        dest.writeDouble(DeMHighTemp);
        dest.writeDouble(NdeMHighTemp);
        dest.writeDouble(NdeSLowTemp);
        dest.writeDouble(DeSLowTemp);
        dest.writeDouble(DeMLowTemp);
        dest.writeDouble(NdeMLowTemp);
        dest.writeDouble(heightS);
        dest.writeDouble(heightM);
        dest.writeDouble(ndesVertical);
        dest.writeDouble(desVertical);
        dest.writeDouble(demVertical);
        dest.writeDouble(ndemVertical);
        dest.writeDouble(ndesHorizontal);
        dest.writeDouble(desHorizontal);
        dest.writeDouble(demHorizontal);
        dest.writeDouble(ndemHorizontal);
        // Report ids are written as longs, before lengthStoM, which closes the stream.
        dest.writeLong(hotReportId);
        dest.writeLong(coldReportId);
        dest.writeDouble(lengthStoM);
    }

    /**
     * Row id. In this class only the copy constructor and callers of setId set it.
     */
    public long getId() {
        return _id;
    }

    public void setId(long id) {
        this._id = id;
    }

    /**
     * Builds the column values for saving this machine. Columns use the camel-case spellings that
     * the Cursor constructor tries first, so a saved row reads back without the lower-case
     * alternatives. Only the columns put here are saved. Excellent tolerances, the rpm label, the
     * soft-foot flag, the vertical and horizontal values, report ids and _id are not.
     */
    @Override
    public ContentValues getValues() {
        Log.d("MachineCoupling", "@Machine @getValues");
        // A fresh ContentValues is built on each call; nothing is cached between calls.
        ContentValues values = new ContentValues();
        values.put("couplingDiameter", getCouplingDiameter());
        values.put("couplingID", getCouplingId());
        values.put("heightShaftM", getHeightM());
        values.put("heightShaftS", getHeightS());
        // Stores the combined distance to the first foot, e.g. 0.1 + 0.2 = 0.3. The Cursor
        // constructor subtracts lengthCToMU again to recover 0.2.
        values.put("lengthCToMF1", getLengthCToM() + getLengthMToF1());
        // lengthCToMU is also written on its own, since the reader needs it to split lengthCToMF1
        // apart.
        values.put("lengthCToMU", getLengthCToM());
        values.put("lengthMF1ToMF2", getLengthF1ToF2());
        values.put("lengthSF1ToSF2", getLengthSf1ToSf2());
        values.put("lengthSF2ToC", getLengthCToSf2());
        values.put("lengthSUToC", getLengthSToC());
        values.put("machineid", getMachineId());
        values.put("machineUuid", getMachineUuid());
        values.put("movableMaterial", getMaterialM());
        values.put("photodata", getPhotoData());
        values.put("stationaryMaterial", getMaterialS());
        values.put("tagUUID", getRawTag());
        // The target* columns receive thermal-growth values, not the target fields. On reading,
        // each column sets both fields to that one value.
        values.put("targetHorizontalAngle", getThermalGrowthHorizontalAngle());
        Log.d("MachineCoupling", " @Machine @getValues getTargetHorizontalOffset " + getTargetHorizontalOffset() + " " + getThermalGrowthHorizontalAngle() + " " + getThermalGrowthVerticalAngle() + " " + getThermalGrowthVerticalOffset());
        values.put("targetHorizontalOffset", getThermalGrowthHorizontalOffset());
        values.put("targetVerticalAngle", getThermalGrowthVerticalAngle());
        values.put("targetVerticalOffset", getThermalGrowthVerticalOffset());
        // Only the index is saved for the rpm range. On reading, the label comes from the
        // seven-entry table when the row has no tolerancerpm column.
        values.put("toleranceIndex", getToleranceIndex());
        values.put("toleranceAngle", getAcceptableAngleTolerance());
        values.put("toleranceOffset", getAcceptableOffsetTolerance());
        // Flags are put as Boolean values; the Cursor constructor reads them back with getInt and
        // treats nonzero as true.
        values.put("usesChocks", usesChocks());
        values.put("usesGap", usesGap());
        values.put("ndes_high_temperature", getNdeSHighTemp());
        values.put("des_high_temperature", getDeSHighTemp());
        values.put("dem_high_temperature", getDeMHighTemp());
        values.put("ndem_high_temperature", getNdeMHighTemp());
        values.put("ndes_low_temperature", getNdeSLowTemp());
        values.put("des_low_temperature", getDeSLowTemp());
        values.put("dem_low_temperature", getDeMLowTemp());
        values.put("ndem_low_temperature", getNdeMLowTemp());
        // lengthStoM is saved under the same name the Cursor constructor reads.
        values.put("lengthStoM", getLengthStoM());
        return values;
    }

    /**
     * Immutable group of one rpm label with its acceptable and excellent angle and offset limits.
     * Because it is a non-static inner class, each instance needs an enclosing Machine to be
     * created.
     */
    public class Tolerances {
        public final String rpm;
        public final double acceptableAngle;
        public final double excellentAngle;
        public final double acceptableOffset;
        public final double excellentOffset;

        /**
         * Stores the five values as given, with no check on ranges or on acceptable versus
         * excellent.
         */
        public Tolerances(String rpm, double acceptableAngle, double excellentAngle, double acceptableOffset, double excellentOffset) {
            this.rpm = rpm;
            this.acceptableAngle = acceptableAngle;
            this.excellentAngle = excellentAngle;
            this.acceptableOffset = acceptableOffset;
            this.excellentOffset = excellentOffset;
        }
    }
}
