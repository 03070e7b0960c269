/*
 * Shows rows of a database Cursor as cards in a RecyclerView, one card per row. The item count and
 * each bind read from the current cursor, so the cursor's row positions are the list positions.
 * swapCursor replaces that cursor and redraws the list. Each bind reads the id, name, date and
 * thumbnail columns and fills the card's two text views, id label and image view.
 */
package com.soltador.train.objects;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soltador.train.R;
import com.soltador.utilities.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HotMeasurementAdapter extends RecyclerView.Adapter<HotMeasurementAdapter.MyViewHolder> {
    /**
     * May be null; getItemCount then reports an empty list, so onBindViewHolder is not reached.
     */
    Cursor dataCursor;
    Context mContext;
    ArrayList arrayList = new ArrayList();
    int couplingsSize;

    public HotMeasurementAdapter(Context context , Cursor cursor){
        this.dataCursor  = cursor;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hot_and_cold_measurement_card_items,parent,false);
        return new MyViewHolder(view);
    }

    /**
     * Medium date with short time, in the default locale when the adapter is created.
     */
    private DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    /**
     * Returns the previous cursor so the caller can close it. Returns null if the same cursor is
     * passed again. The couplings count is stored in both cases. The list is notified whenever the
     * cursor changes, including to null.
     */
    public Cursor swapCursor(Cursor cursor , int no_of_coupling) {
        this.couplingsSize = no_of_coupling;
        if (dataCursor == cursor) {
            return null;
        }
        Cursor oldCursor = dataCursor;
        this.dataCursor = cursor;
        this.notifyDataSetChanged();
        return oldCursor;
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int listPosition) {
        // List position equals cursor row, since getItemCount returns the cursor's row count.
        dataCursor.moveToPosition(listPosition);

        Log.d("TestingCoupling",""+couplingsSize+" : "+dataCursor.getCount());

        // Each named column must be in the cursor's projection; getColumnIndex gives -1 for a
        // missing one.
        byte[] report_image_array = dataCursor.getBlob(dataCursor.getColumnIndex("thumbnail"));
        String report_date = dataCursor.getString(dataCursor.getColumnIndex("date"));
        String report_name = dataCursor.getString(dataCursor.getColumnIndex("name"));
        String report_id = dataCursor.getString(dataCursor.getColumnIndex("_id"));

        holder.report_id.setText(report_id);
        // A row with no stored name shows the generic ReportKey string.
        if (report_name == null){
            holder.report_name.setText(R.string.ReportKey);
        }else {
            holder.report_name.setText(report_name);
        }
        // The date column holds epoch milliseconds as text, e.g. "0" is the start of 1970 UTC. A
        // null or non-numeric value makes parseLong throw NumberFormatException.
        long milliseconds = Long.parseLong(report_date);
        holder.report_date.setText(mDateFormat.format(new Date(milliseconds)));

        // Without a thumbnail the image view gets the layout's placeholder again, so a recycled
        // row does not keep its earlier image and the pick lists still find a bitmap.
        if (report_image_array != null){
            Bitmap flag_bitmap = BitmapFactory.decodeByteArray(report_image_array, 0, report_image_array.length);
            holder.report_image.setImageBitmap(flag_bitmap);
        } else {
            holder.report_image.setImageResource(R.drawable.report_thumbnail_placeholder);
        }


    }

    @Override
    public int getItemCount() {
        // A null cursor gives an empty list instead of a NullPointerException.
        return dataCursor == null? 0 : dataCursor.getCount();
    }

    /**
     * Looks up the four card views once per inflated item so onBindViewHolder can reuse them when
     * the row is recycled.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder{
        TextView report_name;
        TextView report_date;
        ImageView report_image;
        TextView report_id;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            this.report_name = (TextView) itemView.findViewById(R.id.textViewName);
            // The card's textViewVersion view shows the formatted report date.
            this.report_date = (TextView) itemView.findViewById(R.id.textViewVersion);
            this.report_image = (ImageView) itemView.findViewById(R.id.imageView);
            this.report_id = (TextView) itemView.findViewById(R.id.measurement_details_report_id);
        }
    }
}
