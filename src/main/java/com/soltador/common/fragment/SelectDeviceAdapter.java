/*
 * Turns MeasuringUnit objects into list rows whose one text view shows the unit's name, or a
 * fallback string when it has none, followed by " - " and the serial number when one exists. The
 * constructor loads the fallback name and the typeface once. getView reuses recycled rows and one
 * shared StringBuilder to build each row's text.
 */
package com.soltador.common.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.utilities.FontLoader;

public class SelectDeviceAdapter extends ArrayAdapter<MeasuringUnit>
{

    /**
     * Only the builder's starting capacity; longer text makes it grow.
     */
    private static final int ESTIMATED_MAX_STRING_SIZE = 22;

    /**
     * Shared across every getView call and reset at the start of each call, so no text carries
     * over from the previous row.
     */
    private StringBuilder sb = new StringBuilder(ESTIMATED_MAX_STRING_SIZE);

    /**
     * Layout inflated for each new row; it must contain a TextView with the id
     * device_name_and_serial_no.
     */
    private int mItemResourceFile;
    private final String mUnknownDeviceName;
    private final Typeface mTypeface;

    public SelectDeviceAdapter(Context context, int resource)
    {
        super(context, resource);
        this.mItemResourceFile = resource;

        mUnknownDeviceName = context.getResources().getString(R.string.unknown_unit_name);
        mTypeface = FontLoader.getTypeface(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The typeface is applied only to newly inflated rows; recycled rows already carry it.
            convertView = inflater.inflate(this.mItemResourceFile, null);
            ((TextView) convertView.findViewById(R.id.device_name_and_serial_no)).setTypeface(mTypeface);
        }

        MeasuringUnit mu = getItem(position);
        // Build the display text from the unit name and, if present, its serial number.
        sb.setLength(0); // Clear content of StringBuilder.
        // Example: a unit with no name and serial number 123 shows the unknown_unit_name string
        // followed by " - 123".
        if (!mu.hasName())
        {
            sb.append(mUnknownDeviceName);
        }
        else
        {
            sb.append(mu.getName());
        }
        // Serial number plus literal are optional
        if (mu.hasSerialNo())
        {
            sb.append(" - ");
            sb.append(mu.getSerialNo());
        }

        if (mu != null)
        {
            // Display the device name and serial number.
            ((TextView) convertView.findViewById(R.id.device_name_and_serial_no)).setText(sb.toString());

        }
        // The same view is returned whether it was recycled or newly inflated.
        return convertView;
    }
}
