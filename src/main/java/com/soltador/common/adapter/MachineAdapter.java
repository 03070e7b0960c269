/*
 * Binds machine rows from a cursor into list items and adds three tap targets per row: the title
 * opens the machine, the reports label opens its reports, and the delete icon asks to delete it.
 * Each tap goes to an optional listener with the cursor position and row id captured when the row
 * was bound. getPosition scans the same cursor to find the row whose machine UUID matches a given
 * string.
 */
package com.soltador.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.soltador.common.R;
import com.soltador.objects.Machine;

import java.util.UUID;

public class MachineAdapter extends SimpleCursorAdapter implements Filterable {
    private OnItemDeleteClickedListener mOnItemDeleteClickedListener;
    private OnItemReportsClickedListener mOnItemReportsClickedListener;
    private OnMainItemClickedListener mOnMainItemClickedListener;


    public MachineAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        // The superclass fills the mapped from/to columns first; the code below only adds icons
        // and click handling.
        super.bindView(view, context, cursor);
        // Position and id are captured now because the cursor moves on to other rows before any
        // click happens.
        final int position = cursor.getPosition();
        final long id = getItemId(position);

        view.findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMainItemClickedListener != null) {
                    mOnMainItemClickedListener.onItemOpened(null, view, position, id);
                }
            }
        });

        // The cursor must include a number_of_reports column; its value decides whether the
        // reports label gets a click listener.
        final int reportCount = cursor.getInt(cursor.getColumnIndex("number_of_reports"));
        AppCompatTextView reportsView = (AppCompatTextView) view.findViewById(R.id.reports);
        Drawable right = AppCompatResources.getDrawable(context, R.drawable.ic_chevron_right_skfblue_24px);

        // On API 17 and later the chevron goes in the end slot, which flips for right-to-left
        // layouts; older versions put a VectorDrawableCompat in the right slot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            reportsView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, right, null);
        } else {
            reportsView.setCompoundDrawablesWithIntrinsicBounds(null, null, VectorDrawableCompat.create(context.getResources(), R.drawable.ic_chevron_right_skfblue_24px, null), null);
        }

        // A machine with zero reports gets its listener cleared, which also drops a listener left
        // by a recycled row that had reports.
        if (reportCount > 0) {
            reportsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemReportsClickedListener != null) {
                        mOnItemReportsClickedListener.onItemReports(null, view, position, id);
                    }
                }
            });
        } else {
            reportsView.setOnClickListener(null);
        }

        ImageView deleteView = (ImageView) view.findViewById(R.id.delete);
        // The delete icon is tinted white on every bind, and its listener is set for every row
        // regardless of report count.
        deleteView.setColorFilter(ContextCompat.getColor(context, R.color.white));
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemDeleteClickedListener != null) {
                    mOnItemDeleteClickedListener.onItemDeleted(null, view, position, id);
                }
            }
        });
    }

    public OnItemDeleteClickedListener getOnItemDeleteClickedListener() {
        return mOnItemDeleteClickedListener;
    }

    public void setOnItemDeleteClickedListener(OnItemDeleteClickedListener mOnItemDeleteClickedListener) {
        this.mOnItemDeleteClickedListener = mOnItemDeleteClickedListener;
    }

    public OnItemReportsClickedListener getOnItemReportsClickedListener() {
        return mOnItemReportsClickedListener;
    }

    public void setOnItemReportsClickedListener(OnItemReportsClickedListener mOnItemReportsClickedListener) {
        this.mOnItemReportsClickedListener = mOnItemReportsClickedListener;
    }

    public OnMainItemClickedListener getOnMainItemClickedListener() {
        return mOnMainItemClickedListener;
    }

    public void setOnMainItemClickedListener(OnMainItemClickedListener mOnMainItemClickedListener) {
        this.mOnMainItemClickedListener = mOnMainItemClickedListener;
    }

    public interface OnItemDeleteClickedListener {
        void onItemDeleted(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemReportsClickedListener {
        void onItemReports(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnMainItemClickedListener {
        void onItemOpened(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Returns the cursor position of the machine with this UUID, or -1 for an empty or malformed
     * string, a null or empty cursor, or no match; for example "abc" fails UUID.fromString and
     * yields -1 without touching the cursor.
     */
    public int getPosition(String machineUuid) {
        boolean validUuid = !TextUtils.isEmpty(machineUuid);
        if (validUuid) {
            try {
                UUID.fromString(machineUuid);
            } catch (IllegalArgumentException e) {
                validUuid = false;
            }
        }
        // The scan moves the adapter's own cursor and leaves it on the matching row, or past the
        // last row when nothing matches.
        if (validUuid && getCursor() != null && getCursor().moveToFirst()) {
            Cursor cursor = getCursor();
            do {
                // Each row is turned into a Machine to read its UUID, and the comparison is exact
                // string equality, so the same UUID written in different letter case does not
                // match.
                Machine machine = new Machine(cursor);
                if (machine.getMachineUuid().equals(machineUuid)) {
                    return cursor.getPosition();
                }
            } while (cursor.moveToNext());
        }
        return -1;
    }
}
