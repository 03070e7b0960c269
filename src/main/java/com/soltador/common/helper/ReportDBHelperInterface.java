package com.soltador.common.helper;

import com.soltador.persistence.dao.AbstractDetailsDAO;

/**
 * Stores, changes and removes the reports of one kind (the report type {@code T}) in the database,
 * through the details DAO it holds.
 */
public interface ReportDBHelperInterface<T> {

    void updateThumbnail(T report);

    AbstractDetailsDAO getDAO();

    void setDAO(AbstractDetailsDAO dao);

    /**
     * @return the row id of the new report
     */
    long insert(T report);

    void delete(long id);

    void update(T report);

    void markReportRead(long reportId);
}
