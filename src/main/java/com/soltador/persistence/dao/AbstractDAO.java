/*
 * Base for data-access objects that reach their data through the ContentResolver of a stored
 * Context rather than a database handle. Subclasses implement the CRUD and query methods. They use
 * getResolver for single calls, or performOperations to send a batch to the provider registered
 * under the authority given at construction.
 */
package com.soltador.persistence.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.soltador.utilities.Log;

import java.io.File;
import java.util.ArrayList;

public abstract class AbstractDAO<RESOURCE> {
    private static final String TAG = AbstractDAO.class.getSimpleName();

    private Context mContext;
    private String mAuthority;

    public AbstractDAO(Context context, String authority) {
        mContext = context;
        mAuthority = authority;
    }

    /*
     * --------------- CRUD methods
     */

    public abstract long insert(RESOURCE obj);

    public abstract int update(RESOURCE obj);

    public abstract boolean delete(long idToDelete);

    public abstract boolean delete(RESOURCE resource);

    public abstract Cursor all(String[] projection);

    public abstract Cursor one(String[] projection, long rowId);

    public abstract Cursor some(String[] projection, String selection, String[] selectionArgs);

    /*
     * --------------- Utility methods
     */

    protected ContentResolver getResolver() {
        return mContext.getContentResolver();
    }

    protected ContentProviderResult[] performOperations(ArrayList<ContentProviderOperation> ops)
            throws RemoteException, OperationApplicationException {
        // Sends the operations to that provider in one applyBatch call, and RemoteException and
        // OperationApplicationException pass straight to the caller. Each result is logged at
        // error level, and the array comes back in operation order.
        ContentProviderResult results[] = mContext.getContentResolver().applyBatch(mAuthority, ops);
        for (int i = 0; i < results.length; i++) {
            Log.e(TAG, "results: " + results[i].toString());
        }
        return results;
    }

    protected void deleteFile(String path) {
        // A null path is ignored, and a failed delete is only logged as a warning, never thrown,
        // so callers cannot tell that it failed.
        if (path == null) { return; }
        File file = new File(path);
        if (!file.delete()) {
            Log.w(TAG, "Unable to delete " + path);
        }
    }
}
