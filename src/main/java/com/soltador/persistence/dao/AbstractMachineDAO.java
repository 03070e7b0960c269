/*
 * Extends the content-provider DAO for Machine types with a lookup and a delete keyed by a string,
 * alongside the inherited numeric-id variants.
 */
package com.soltador.persistence.dao;

import android.content.Context;
import android.database.Cursor;

import com.soltador.objects.Machine;

public abstract class AbstractMachineDAO<M extends Machine> extends AbstractDAO<M> {
    private static final String TAG = AbstractMachineDAO.class.getSimpleName();

    public AbstractMachineDAO(Context context, String authority) {
        super(context, authority);
    }

    public abstract Cursor one(String[] projection, String objectId);

    public abstract boolean delete(String uuid);

}
