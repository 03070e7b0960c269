/*
 * Cursor adapter for machine lists. It can also check whether the current cursor holds a given
 * machine id, comparing without regard to case or surrounding spaces.
 */
package com.soltador.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.SimpleCursorAdapter;

public class SimpleMachineCursorAdapter extends SimpleCursorAdapter {

    public SimpleMachineCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /**
     * Returns false for a null or empty id or a null cursor. The walk starts at the first row and
     * leaves the cursor on the matching row or past the last one. Example: " Machine1 " matches
     * "machine1".
     */
    public boolean isItemPresent(String itemId) {

        if (TextUtils.isEmpty(itemId)) {
            return false;
        }

        Cursor cursor = getCursor();

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    int machineIdColumnIndex = cursor.getColumnIndex("machineid");

                    if (machineIdColumnIndex > -1) {
                        String containedId = cursor.getString(machineIdColumnIndex);

                        if (containedId.trim().toLowerCase().equals(itemId.trim().toLowerCase())) {
                            return true;
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        return false;
    }
}
