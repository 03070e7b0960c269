/*
 * Wraps a machine component for a report, adding its order within the report and the owning
 * report's id, and maps it to and from database rows. A report component is built in one of two
 * ways: by copying a MachineComponent through fromMachineComponent or the copying constructor, or
 * by reading the current row of a cursor with fromReportCursor. getValues turns it back into
 * ContentValues keyed by the same column names. Only id, the three timestamps, reportId,
 * componentOrder, name and the three lengths travel through the cursor and the ContentValues; the
 * other copied fields such as heights, temperatures, material and chocks stay in memory only.
 */
package com.soltador.train.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

public class ReportComponent extends MachineComponent {

    private int componentOrder;
    private long reportId;

    public ReportComponent() {
        super();
    }

    /**
     * Copies the machine's id as well as its measurements, so a report row written from this
     * object takes the machine component's id as its _id; reportId is not set here and stays 0
     * until setReportId is called.
     */
    public ReportComponent(MachineComponent machine, int componentOrder) {
        super();
        this.setId(machine.getId());
        this.setHeightShaft1(machine.getHeightShaft1());
        this.setHeightShaft2(machine.getHeightShaft2());
        this.setLengthCToF1(machine.getLengthCToF1());
        this.setLengthF1ToF2(machine.getLengthF1ToF2());
        this.setLengthF2ToC(machine.getLengthF2ToC());
        this.setMaterial(machine.getMaterial());
        this.setName(machine.getName());
        this.setTemperature1Low(machine.getTemperature1Low());
        this.setTemperature1High(machine.getTemperature1High());
        this.setTemperature2Low(machine.getTemperature2Low());
        this.setTemperature2High(machine.getTemperature2High());
        this.setUsesChocks(machine.isUsesChocks());
        this.setMachineUuid(machine.getMachineUuid());
        this.setComponentOrder(componentOrder);
    }

    public int getComponentOrder() {
        return componentOrder;
    }

    public void setComponentOrder(int componentOrder) {
        this.componentOrder = componentOrder;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public static ReportComponent fromMachineComponent(MachineComponent component, int componentOrder) {
        return new ReportComponent(component, componentOrder);
    }

    /**
     * Reads only the row the cursor is already positioned on, so the caller must move the cursor
     * first. Each column is looked up by name and skipped when getColumnIndex returns -1, so a
     * query that omits a column leaves that field at its default, for example reportId 0 or name
     * null.
     */
    public static ReportComponent fromReportCursor(Cursor c) {
        ReportComponent reportComponent = new ReportComponent();

        int idIndex = c.getColumnIndex("_id");
        if (idIndex > -1)
            reportComponent.setId(c.getLong(idIndex));

        int createdAtIndex = c.getColumnIndex("created_at");
        if (createdAtIndex > -1)
            reportComponent.setCreatedAt(c.getLong(createdAtIndex));

        int updatedAtIndex = c.getColumnIndex("updated_at");
        if (updatedAtIndex > -1)
            reportComponent.setUpdatedAt(c.getLong(updatedAtIndex));

        int deletedAtIndex = c.getColumnIndex("deleted_at");
        if (deletedAtIndex > -1)
            reportComponent.setDeletedAt(c.getLong(deletedAtIndex));

        int componentOrderIndex = c.getColumnIndex("componentOrder");
        if (componentOrderIndex > -1)
            reportComponent.setComponentOrder(c.getInt(componentOrderIndex));

        int reportIdIndex = c.getColumnIndex("reportId");
        if (reportIdIndex > -1)
            reportComponent.setReportId(c.getLong(reportIdIndex));

        int nameIndex = c.getColumnIndex("name");
        if (nameIndex > -1)
            reportComponent.setName(c.getString(nameIndex));

        int lengthCToF1Index = c.getColumnIndex("lengthCToF1");
        if (lengthCToF1Index > -1)
            reportComponent.setLengthCToF1(c.getDouble(lengthCToF1Index));

        int lengthF1ToF2Index = c.getColumnIndex("lengthF1ToF2");
        if (lengthF1ToF2Index > -1)
            reportComponent.setLengthF1ToF2(c.getDouble(lengthF1ToF2Index));

        int lengthF2ToCIndex = c.getColumnIndex("lengthF2ToC");
        if (lengthF2ToCIndex > -1)
            reportComponent.setLengthF2ToC(c.getDouble(lengthF2ToCIndex));

        return reportComponent;
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("_id", this.getId());
        values.put("created_at", this.getCreatedAt());
        values.put("updated_at", this.getUpdatedAt());
        values.put("deleted_at", this.getDeletedAt());
        values.put("reportId", this.getReportId());
        values.put("componentOrder", this.getComponentOrder());
        // TextUtils.isEmpty is true for both null and a zero-length string, so a name of "" is
        // stored as SQL NULL rather than as empty text, and both cases read back as null.
        if (!TextUtils.isEmpty(this.getName())) {
            values.put("name", this.getName());
        } else {
            values.putNull("name");
        }
        values.put("lengthCToF1", this.getLengthCToF1());
        values.put("lengthF1ToF2", this.getLengthF1ToF2());
        values.put("lengthF2ToC", this.getLengthF2ToC());

        return values;
    }
}
