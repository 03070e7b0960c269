/*
 * Adds report-specific operations to the content-provider DAO for CommonReport types, and gives
 * subclasses a ValueFormatter obtained from the same Context at construction.
 */
package com.soltador.persistence.dao;

import android.content.Context;

import com.soltador.objects.CommonReport;
import com.soltador.utilities.ValueFormatter;

abstract public class AbstractDetailsDAO<R extends CommonReport> extends AbstractDAO<R> {
    private static final String TAG = AbstractDetailsDAO.class.getSimpleName();

    protected ValueFormatter mValueFormatter;

    public AbstractDetailsDAO(Context context, String authority) {
        super(context, authority);
        mValueFormatter = ValueFormatter.getInstance(context);
    }

    /*
     * --------------- Utility methods
     */

    public abstract void markReportRead(long id);

    public abstract void updateThumbnail(R report);
}
