/*
 * Holds one coupling of a machine train as it appears in a report: targets and tolerances copied
 * from a MachineCoupling, a key letter, the owning report id, eight as-found and as-corrected
 * offset and angle readings, and a result state. fromMachineCoupling or the copying constructor
 * builds it from a machine coupling, fromReportCursor rebuilds it from a stored row, and getValues
 * produces the ContentValues to write. getValues reads the result readings from the static lists
 * in ResultPapersValues, picked by the key letter, and gates the corrected set on result_state and
 * GlobalValues.CHECK_STATE, so those lists and that state must be filled before it is called.
 */
package com.soltador.train.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.soltador.GlobalValues;
import com.soltador.common.measurement.state.BaseStateMachine;
import com.soltador.utilities.Log;

public class ReportCoupling extends MachineCoupling {

    /**
     * Letter that picks this coupling's entry in the ResultPapersValues lists inside getValues; it
     * is also stored as is in the couplingKey column.
     */
    private String couplingKey;
    /**
     * Written to and read from the report_id column; the copying constructor leaves it at 0.
     */
    private long reportId;
    /**
     * The eight readings are filled only by fromReportCursor or the setters, and the cursor read
     * uses NaN for a missing or NULL column; getValues does not read these fields but writes the
     * same columns from ResultPapersValues instead.
     */
    private double horizontalAngleAsCorrected;
    private double horizontalAngleAsFound;
    private double horizontalOffsetAsCorrected;
    private double horizontalOffsetAsFound;
    private double verticalAngleAsCorrected;
    private double verticalAngleAsFound;
    private double verticalOffsetAsCorrected;
    private double verticalOffsetAsFound;
    /**
     * Compared in getValues against BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID and
     * STATE_RESULT_AS_CORRECTED_ID to decide whether corrected columns are written; it is never
     * read from or written to a column.
     */
    private int result_state;

    /**
     * Used by fromReportCursor, which then fills the fields column by column.
     */
    public ReportCoupling() {
        super();
    }

    /**
     * Copies identity, geometry, targets and tolerances from the machine coupling, including its
     * id, and sets the key; reportId, result_state and the eight readings keep their defaults of
     * 0, and the call is logged under the MachineCoupling tag.
     */
    public ReportCoupling(MachineCoupling machineCoupling, String key) {
        super();
        Log.d("MachineCoupling", "@ReportCoupling");
        this.setId(machineCoupling.getId());
        this.setDiameter(machineCoupling.getDiameter());
        this.setLengthMUToC(machineCoupling.getLengthMUToC());
        this.setLengthSUToC(machineCoupling.getLengthSUToC());
        this.setName(machineCoupling.getName());
        this.setTargetHorizontalAngle(machineCoupling.getTargetHorizontalAngle());
        this.setTargetHorizontalOffset(machineCoupling.getTargetHorizontalOffset());
        this.setTargetVerticalAngle(machineCoupling.getTargetVerticalAngle());
        this.setTargetVerticalOffset(machineCoupling.getTargetVerticalOffset());
        this.setToleranceAngle(machineCoupling.getToleranceAngle());
        this.setToleranceIndex(machineCoupling.getToleranceIndex());
        this.setToleranceOffset(machineCoupling.getToleranceOffset());
        this.setToleranceRpm(machineCoupling.getToleranceRpm());
        this.setMachineUuid(machineCoupling.getMachineUuid());
        this.setCouplingKey(key);
    }

    public String getCouplingKey() {
        return couplingKey;
    }

    public void setCouplingKey(String couplingKey) {
        this.couplingKey = couplingKey;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    /**
     * Plain accessors with no validation; a NaN set here passes through unchanged.
     */
    public double getHorizontalAngleAsCorrected() {
        return horizontalAngleAsCorrected;
    }

    public void setHorizontalAngleAsCorrected(double horizontalAngleAsCorrected) {
        this.horizontalAngleAsCorrected = horizontalAngleAsCorrected;
    }

    public double getHorizontalAngleAsFound() {
        return horizontalAngleAsFound;
    }

    public void setHorizontalAngleAsFound(double horizontalAngleAsFound) {
        this.horizontalAngleAsFound = horizontalAngleAsFound;
    }

    public double getHorizontalOffsetAsCorrected() {
        return horizontalOffsetAsCorrected;
    }

    public void setHorizontalOffsetAsCorrected(double horizontalOffsetAsCorrected) {
        this.horizontalOffsetAsCorrected = horizontalOffsetAsCorrected;
    }

    public double getHorizontalOffsetAsFound() {
        return horizontalOffsetAsFound;
    }

    public void setHorizontalOffsetAsFound(double horizontalOffsetAsFound) {
        this.horizontalOffsetAsFound = horizontalOffsetAsFound;
    }

    public double getVerticalAngleAsCorrected() {
        return verticalAngleAsCorrected;
    }

    public void setVerticalAngleAsCorrected(double verticalAngleAsCorrected) {
        this.verticalAngleAsCorrected = verticalAngleAsCorrected;
    }

    public double getVerticalAngleAsFound() {
        return verticalAngleAsFound;
    }

    public void setVerticalAngleAsFound(double verticalAngleAsFound) {
        this.verticalAngleAsFound = verticalAngleAsFound;
    }

    public double getVerticalOffsetAsCorrected() {
        return verticalOffsetAsCorrected;
    }

    public void setVerticalOffsetAsCorrected(double verticalOffsetAsCorrected) {
        this.verticalOffsetAsCorrected = verticalOffsetAsCorrected;
    }

    public double getVerticalOffsetAsFound() {
        return verticalOffsetAsFound;
    }

    public void setVerticalOffsetAsFound(double verticalOffsetAsFound) {
        this.verticalOffsetAsFound = verticalOffsetAsFound;
    }

    public int getResult_state() {
        return result_state;
    }

    /**
     * Must be set before getValues for either corrected state to take effect, since neither
     * constructor nor the cursor read assigns it.
     */
    public void setResult_state(int result_state) {
        this.result_state = result_state;
    }

    /**
     * Same as calling the copying constructor; a key other than A to E, in any case, makes
     * getValues write no result columns at all.
     */
    public static ReportCoupling fromMachineCoupling(MachineCoupling coupling, String couplingKey) {
        return new ReportCoupling(coupling, couplingKey);
    }


    /**
     * Reads only the row the cursor is already positioned on, looking each column up by name.
     * Column names differ from field names in places: report_id, couplingDiameter, angleTolerance
     * and offsetTolerance feed reportId, diameter, toleranceAngle and toleranceOffset.
     */
    public static ReportCoupling fromReportCursor(Cursor c) {
        ReportCoupling reportCoupling = new ReportCoupling();

        // Ids and timestamps, like couplingKey and report_id below, are simply skipped when the
        // column is absent, so they keep whatever the no-argument constructor left.
        int idIndex = c.getColumnIndex("_id");
        if (idIndex > -1)
            reportCoupling.setId(c.getLong(idIndex));

        int createdAtIndex = c.getColumnIndex("created_at");
        if (createdAtIndex > -1)
            reportCoupling.setCreatedAt(c.getLong(createdAtIndex));

        int updatedAtIndex = c.getColumnIndex("updated_at");
        if (updatedAtIndex > -1)
            reportCoupling.setUpdatedAt(c.getLong(updatedAtIndex));

        int deletedAtIndex = c.getColumnIndex("deleted_at");
        if (deletedAtIndex > -1)
            reportCoupling.setDeletedAt(c.getLong(deletedAtIndex));

        int couplingKeyIndex = c.getColumnIndex("couplingKey");
        if (couplingKeyIndex > -1)
            reportCoupling.setCouplingKey(c.getString(couplingKeyIndex));

        int reportIdIndex = c.getColumnIndex("report_id");
        if (reportIdIndex > -1)
            reportCoupling.setReportId(c.getLong(reportIdIndex));

        // Every double from here on falls back to NaN when the column is absent or holds SQL NULL,
        // because the Cursor contract leaves getDouble on NULL implementation-defined; NaN marks
        // the value as missing so a stored 0 stays distinct from no value.
        int diameterIndex = c.getColumnIndex("couplingDiameter");
        if (diameterIndex > -1 && !c.isNull(diameterIndex))
            reportCoupling.setDiameter(c.getDouble(diameterIndex));
        else
            reportCoupling.setDiameter(Double.NaN);

        int horizontalAngleAsCorrectedIndex = c.getColumnIndex("horizontalAngleAsCorrected");
        if (horizontalAngleAsCorrectedIndex > -1 && !c.isNull(horizontalAngleAsCorrectedIndex))
            reportCoupling.setHorizontalAngleAsCorrected(c.getDouble(horizontalAngleAsCorrectedIndex));
        else
            reportCoupling.setHorizontalAngleAsCorrected(Double.NaN);

        int horizontalAngleAsFoundIndex = c.getColumnIndex("horizontalAngleAsFound");
        if (horizontalAngleAsFoundIndex > -1 && !c.isNull(horizontalAngleAsFoundIndex))
            reportCoupling.setHorizontalAngleAsFound(c.getDouble(horizontalAngleAsFoundIndex));
        else
            reportCoupling.setHorizontalAngleAsFound(Double.NaN);

        int horizontalOffsetAsCorrectedIndex = c.getColumnIndex("horizontalOffsetAsCorrected");
        if (horizontalOffsetAsCorrectedIndex > -1 && !c.isNull(horizontalOffsetAsCorrectedIndex))
            reportCoupling.setHorizontalOffsetAsCorrected(c.getDouble(horizontalOffsetAsCorrectedIndex));
        else
            reportCoupling.setHorizontalOffsetAsCorrected(Double.NaN);

        int horizontalOffsetAsFoundIndex = c.getColumnIndex("horizontalOffsetAsFound");
        if (horizontalOffsetAsFoundIndex > -1 && !c.isNull(horizontalOffsetAsFoundIndex))
            reportCoupling.setHorizontalOffsetAsFound(c.getDouble(horizontalOffsetAsFoundIndex));
        else
            reportCoupling.setHorizontalOffsetAsFound(Double.NaN);

        int targetHorizontalAngleIndex = c.getColumnIndex("targetHorizontalAngle");
        if (targetHorizontalAngleIndex > -1 && !c.isNull(targetHorizontalAngleIndex))
            reportCoupling.setTargetHorizontalAngle(c.getDouble(targetHorizontalAngleIndex));
        else
            reportCoupling.setTargetHorizontalAngle(Double.NaN);

        // Same NaN rule as the other targets; each branch also logs which path it took under the
        // MachineCoupling tag.
        int targetHorizontalOffsetIndex = c.getColumnIndex("targetHorizontalOffset");
        if (targetHorizontalOffsetIndex > -1 && !c.isNull(targetHorizontalOffsetIndex)){
            Log.d("MachineCoupling", "@ReportCoupling targetHorizontalOffset >-1");
            reportCoupling.setTargetHorizontalOffset(c.getDouble(targetHorizontalOffsetIndex));
        }

        else {
            Log.d("MachineCoupling", "@ReportCoupling targetHorizontalOffset NaN");
            reportCoupling.setTargetHorizontalOffset(Double.NaN);
        }


        int targetVerticalAngleIndex = c.getColumnIndex("targetVerticalAngle");
        if (targetVerticalAngleIndex > -1 && !c.isNull(targetVerticalAngleIndex))
            reportCoupling.setTargetVerticalAngle(c.getDouble(targetVerticalAngleIndex));
        else
            reportCoupling.setTargetVerticalAngle(Double.NaN);

        int targetVerticalOffsetIndex = c.getColumnIndex("targetVerticalOffset");
        if (targetVerticalOffsetIndex > -1 && !c.isNull(targetVerticalOffsetIndex))
            reportCoupling.setTargetVerticalOffset(c.getDouble(targetVerticalOffsetIndex));
        else
            reportCoupling.setTargetVerticalOffset(Double.NaN);

        int angleToleranceIndex = c.getColumnIndex("angleTolerance");
        if (angleToleranceIndex > -1 && !c.isNull(angleToleranceIndex))
            reportCoupling.setToleranceAngle(c.getDouble(angleToleranceIndex));
        else
            reportCoupling.setToleranceAngle(Double.NaN);

        // Unlike the doubles, toleranceIndex and toleranceRPM have no NULL check and no NaN
        // fallback: an absent column leaves the constructor's value, and toleranceRPM is read as a
        // string.
        int toleranceIndexIndex = c.getColumnIndex("toleranceIndex");
        if (toleranceIndexIndex > -1)
            reportCoupling.setToleranceIndex(c.getInt(toleranceIndexIndex));

        int offsetToleranceIndex = c.getColumnIndex("offsetTolerance");
        if (offsetToleranceIndex > -1 && !c.isNull(offsetToleranceIndex))
            reportCoupling.setToleranceOffset(c.getDouble(offsetToleranceIndex));
        else
            reportCoupling.setToleranceOffset(Double.NaN);

        int toleranceRPMIndex = c.getColumnIndex("toleranceRPM");
        if (toleranceRPMIndex > -1)
            reportCoupling.setToleranceRpm(c.getString(toleranceRPMIndex));

        // Vertical readings use the same absent-or-NULL to NaN rule as the horizontal readings
        // above, column by column.
        int verticalAngleAsCorrectedIndex = c.getColumnIndex("verticalAngleAsCorrected");
        if (verticalAngleAsCorrectedIndex > -1 && !c.isNull(verticalAngleAsCorrectedIndex))
            reportCoupling.setVerticalAngleAsCorrected(c.getDouble(verticalAngleAsCorrectedIndex));
        else
            reportCoupling.setVerticalAngleAsCorrected(Double.NaN);

        int verticalAngleAsFoundIndex = c.getColumnIndex("verticalAngleAsFound");
        if (verticalAngleAsFoundIndex > -1 && !c.isNull(verticalAngleAsFoundIndex))
            reportCoupling.setVerticalAngleAsFound(c.getDouble(verticalAngleAsFoundIndex));
        else
            reportCoupling.setVerticalAngleAsFound(Double.NaN);

        int verticalOffsetAsCorrectedIndex = c.getColumnIndex("verticalOffsetAsCorrected");
        if (verticalOffsetAsCorrectedIndex > -1 && !c.isNull(verticalOffsetAsCorrectedIndex))
            reportCoupling.setVerticalOffsetAsCorrected(c.getDouble(verticalOffsetAsCorrectedIndex));
        else
            reportCoupling.setVerticalOffsetAsCorrected(Double.NaN);

        int verticalOffsetAsFoundIndex = c.getColumnIndex("verticalOffsetAsFound");
        if (verticalOffsetAsFoundIndex > -1 && !c.isNull(verticalOffsetAsFoundIndex))
            reportCoupling.setVerticalOffsetAsFound(c.getDouble(verticalOffsetAsFoundIndex));
        else
            reportCoupling.setVerticalOffsetAsFound(Double.NaN);

        return reportCoupling;
    }

    /**
     * Builds the row for a report coupling. Ids, timestamps, report_id, couplingKey, diameter,
     * targets and tolerances come from this object; the result readings come from
     * ResultPapersValues.AsFound and AsCorrected, not from this object's reading fields. What a
     * call returns therefore depends on the contents of those static lists at the moment it runs.
     */
    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        // _id comes from getId, which the copying constructor took from the machine coupling, so a
        // report coupling built that way carries the machine coupling's id.
        values.put("_id", this.getId());
        values.put("created_at", this.getCreatedAt());
        values.put("updated_at", this.getUpdatedAt());
        values.put("deleted_at", this.getDeletedAt());
        values.put("report_id", this.getReportId());
        values.put("couplingKey", this.getCouplingKey());
        values.put("couplingDiameter", this.getDiameter());
        // Logs the target horizontal offset under the ReportCoupling tag just before it is put.
        Log.d("ReportCoupling", "getTargetHorizontalOffset() "+this.getTargetHorizontalOffset());
        values.put("targetHorizontalAngle", this.getTargetHorizontalAngle());
        values.put("targetHorizontalOffset", this.getTargetHorizontalOffset());
        values.put("targetVerticalAngle", this.getTargetVerticalAngle());
        values.put("targetVerticalOffset", this.getTargetVerticalOffset());
        values.put("angleTolerance", this.getToleranceAngle());
        values.put("toleranceIndex", this.getToleranceIndex());
        values.put("offsetTolerance", this.getToleranceOffset());
        // toleranceRPM is put as the string the getter returns, matching how fromReportCursor
        // reads it back with getString.
        values.put("toleranceRPM", this.getToleranceRpm());
        // Coupling keys A..E map to result entries 0..4
        if (couplingKey.equalsIgnoreCase("A") && ResultPapersValues.AsFound.size() > 0 && ResultPapersValues.AsFound.get(0) != null){
            // The angle columns are filled from getVerticalRatio and getHorizontalRatio of the
            // result entry, while the offset columns use the offset getters.
            values.put("verticalOffsetAsFound", ResultPapersValues.AsFound.get(0).getVerticalOffset());
            values.put("verticalAngleAsFound", ResultPapersValues.AsFound.get(0).getVerticalRatio());
            values.put("horizontalOffsetAsFound", ResultPapersValues.AsFound.get(0).getHorizontalOffset());
            values.put("horizontalAngleAsFound", ResultPapersValues.AsFound.get(0).getHorizontalRatio());

            // Corrected columns are added only when result_state is 48 or 12, or the global
            // CHECK_STATE equals "AS_CORRECTED" in any case. Otherwise only the four as-found
            // columns are put. A coupling with no entry in a list gets none of that list's columns.
            if (ResultPapersValues.AsCorrected.size() > 0 && ResultPapersValues.AsCorrected.get(0) != null
                    && (getResult_state() == BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID || getResult_state() == BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID || GlobalValues.CHECK_STATE.equalsIgnoreCase("AS_CORRECTED"))){
                // When the corrected set is skipped, the ContentValues simply lacks these four
                // keys; if the values are used for an update, the stored corrected columns are
                // left as they were.
                values.put("verticalOffsetAsCorrected", ResultPapersValues.AsCorrected.get(0).getVerticalOffset());
                values.put("verticalAngleAsCorrected", ResultPapersValues.AsCorrected.get(0).getVerticalRatio());
                values.put("horizontalOffsetAsCorrected", ResultPapersValues.AsCorrected.get(0).getHorizontalOffset());
                values.put("horizontalAngleAsCorrected", ResultPapersValues.AsCorrected.get(0).getHorizontalRatio());
            }

        }else if (couplingKey.equalsIgnoreCase("B") && ResultPapersValues.AsFound.size() > 1 && ResultPapersValues.AsFound.get(1) != null){
            // Example: key "b" with an AsFound list of size 2 fails the A test, then passes here
            // because equalsIgnoreCase accepts lowercase and 2 > 1, so AsFound.get(1) fills the
            // four as-found columns. With an AsFound list of size 1 the size test fails, no later
            // key matches "b", and the row gets no result columns.
            values.put("verticalOffsetAsFound", ResultPapersValues.AsFound.get(1).getVerticalOffset());
            values.put("verticalAngleAsFound", ResultPapersValues.AsFound.get(1).getVerticalRatio());
            values.put("horizontalOffsetAsFound", ResultPapersValues.AsFound.get(1).getHorizontalOffset());
            values.put("horizontalAngleAsFound", ResultPapersValues.AsFound.get(1).getHorizontalRatio());

            // The size test guards the get, since AsCorrected can be shorter than AsFound; for
            // example, two found entries but one corrected entry leaves coupling B with as-found
            // columns only.
            if (ResultPapersValues.AsCorrected.size() > 1 && ResultPapersValues.AsCorrected.get(1) != null
                    && (getResult_state() == BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID || getResult_state() == BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID || GlobalValues.CHECK_STATE.equalsIgnoreCase("AS_CORRECTED"))){
                values.put("verticalOffsetAsCorrected", ResultPapersValues.AsCorrected.get(1).getVerticalOffset());
                values.put("verticalAngleAsCorrected", ResultPapersValues.AsCorrected.get(1).getVerticalRatio());
                values.put("horizontalOffsetAsCorrected", ResultPapersValues.AsCorrected.get(1).getHorizontalOffset());
                values.put("horizontalAngleAsCorrected", ResultPapersValues.AsCorrected.get(1).getHorizontalRatio());
            }

        }else if (couplingKey.equalsIgnoreCase("C") && ResultPapersValues.AsFound.size() > 2 && ResultPapersValues.AsFound.get(2) != null){
            // This branch repeats the same pattern with the list index one higher than the
            // previous key's.
            values.put("verticalOffsetAsFound", ResultPapersValues.AsFound.get(2).getVerticalOffset());
            values.put("verticalAngleAsFound", ResultPapersValues.AsFound.get(2).getVerticalRatio());
            values.put("horizontalOffsetAsFound", ResultPapersValues.AsFound.get(2).getHorizontalOffset());
            values.put("horizontalAngleAsFound", ResultPapersValues.AsFound.get(2).getHorizontalRatio());

            // CHECK_STATE is compared ignoring case, so "as_corrected" also enables the corrected
            // columns even when result_state is still the 0 left by the constructor.
            if (ResultPapersValues.AsCorrected.size() > 2 && ResultPapersValues.AsCorrected.get(2) != null
                    && (getResult_state() == BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID || getResult_state() == BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID || GlobalValues.CHECK_STATE.equalsIgnoreCase("AS_CORRECTED"))){
                values.put("verticalOffsetAsCorrected", ResultPapersValues.AsCorrected.get(2).getVerticalOffset());
                values.put("verticalAngleAsCorrected", ResultPapersValues.AsCorrected.get(2).getVerticalRatio());
                values.put("horizontalOffsetAsCorrected", ResultPapersValues.AsCorrected.get(2).getHorizontalOffset());
                values.put("horizontalAngleAsCorrected", ResultPapersValues.AsCorrected.get(2).getHorizontalRatio());
            }

        }else if (couplingKey.equalsIgnoreCase("D") && ResultPapersValues.AsFound.size() > 3 && ResultPapersValues.AsFound.get(3) != null){
            // Key D reads index 3, so AsFound needs at least four entries before this branch can
            // run.
            values.put("verticalOffsetAsFound", ResultPapersValues.AsFound.get(3).getVerticalOffset());
            values.put("verticalAngleAsFound", ResultPapersValues.AsFound.get(3).getVerticalRatio());
            values.put("horizontalOffsetAsFound", ResultPapersValues.AsFound.get(3).getHorizontalOffset());
            values.put("horizontalAngleAsFound", ResultPapersValues.AsFound.get(3).getHorizontalRatio());

            if (ResultPapersValues.AsCorrected.size() > 3 && ResultPapersValues.AsCorrected.get(3) != null
                    && (getResult_state() == BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID || getResult_state() == BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID || GlobalValues.CHECK_STATE.equalsIgnoreCase("AS_CORRECTED"))){
                values.put("verticalOffsetAsCorrected", ResultPapersValues.AsCorrected.get(3).getVerticalOffset());
                values.put("verticalAngleAsCorrected", ResultPapersValues.AsCorrected.get(3).getVerticalRatio());
                values.put("horizontalOffsetAsCorrected", ResultPapersValues.AsCorrected.get(3).getHorizontalOffset());
                values.put("horizontalAngleAsCorrected", ResultPapersValues.AsCorrected.get(3).getHorizontalRatio());
            }

        }else if (couplingKey.equalsIgnoreCase("E") && ResultPapersValues.AsFound.size() > 4 && ResultPapersValues.AsFound.get(4) != null){
            // Key E is the last mapped letter and reads index 4; list entries past index 4 are
            // never read by this method.
            values.put("verticalOffsetAsFound", ResultPapersValues.AsFound.get(4).getVerticalOffset());
            values.put("verticalAngleAsFound", ResultPapersValues.AsFound.get(4).getVerticalRatio());
            values.put("horizontalOffsetAsFound", ResultPapersValues.AsFound.get(4).getHorizontalOffset());
            values.put("horizontalAngleAsFound", ResultPapersValues.AsFound.get(4).getHorizontalRatio());

            if (ResultPapersValues.AsCorrected.size() > 4 && ResultPapersValues.AsCorrected.get(4) != null
                    && (getResult_state() == BaseStateMachine.STATE_FULL_RESULT_CORRECTED_ID || getResult_state() == BaseStateMachine.STATE_RESULT_AS_CORRECTED_ID || GlobalValues.CHECK_STATE.equalsIgnoreCase("AS_CORRECTED"))){
                values.put("verticalOffsetAsCorrected", ResultPapersValues.AsCorrected.get(4).getVerticalOffset());
                values.put("verticalAngleAsCorrected", ResultPapersValues.AsCorrected.get(4).getVerticalRatio());
                values.put("horizontalOffsetAsCorrected", ResultPapersValues.AsCorrected.get(4).getHorizontalOffset());
                values.put("horizontalAngleAsCorrected", ResultPapersValues.AsCorrected.get(4).getHorizontalRatio());
            }

        }
        // When no branch matched, the returned values lack the result columns entirely, which is
        // not the same as writing NaN or NULL for them.
        return values;
    }
}
