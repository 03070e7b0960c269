/*
 * Thin persistence adapter for train reports: every insert, update, delete, mark-read and
 * thumbnail call is forwarded unchanged to the one MachineTrainDetailsDAO held here, which setDAO
 * can replace at runtime.
 */
package com.soltador.train.persistence.helper;

import com.soltador.common.helper.ReportDBHelperInterface;
import com.soltador.persistence.dao.AbstractDetailsDAO;
import com.soltador.train.objects.TrainReport;
import com.soltador.train.persistence.dao.MachineTrainDetailsDAO;

public class ReportDBHelper implements ReportDBHelperInterface<TrainReport> {

    // Database fields
    private MachineTrainDetailsDAO mDAO;

    public ReportDBHelper(MachineTrainDetailsDAO dao) {
        mDAO = dao;
    }

    @Override
    public void updateThumbnail(TrainReport report) {
        mDAO.updateThumbnail(report);
    }

    @Override
    public AbstractDetailsDAO getDAO() {
        return mDAO;
    }

    @Override
    public void setDAO(AbstractDetailsDAO dao) {
        // The cast makes any AbstractDetailsDAO that is not a MachineTrainDetailsDAO fail here
        // with a ClassCastException, so only train detail DAOs can be installed.
        this.mDAO = (MachineTrainDetailsDAO) dao;
    }

    @Override
    public long insert(TrainReport report) {
        return mDAO.insert(report);
    }

    @Override
    public void delete(long id) {
        mDAO.delete(id);
    }

    @Override
    public void update(TrainReport report) {
        mDAO.update(report);
    }

    @Override
    public void markReportRead(long reportId) {
        mDAO.markReportRead(reportId);
    }

}
