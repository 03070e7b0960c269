package com.soltador.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.soltador.common.view.GridHelpView;

/**
 * Shows each HelpItem of a help grid as a GridHelpView: its icon, overlay, header and title.
 */
public class HelpAdapter extends ArrayAdapter<HelpItem> {

    private final Context mContext;

    public HelpAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views come only from this adapter, so they are always GridHelpView.
        GridHelpView gridHelp = (GridHelpView) convertView;
        if (gridHelp == null) {
            gridHelp = new GridHelpView(mContext);
        }

        // Every field is set on each call, because a recycled view still shows its last item.
        HelpItem item = getItem(position);
        gridHelp.setImageResource(item.getIconResource());
        gridHelp.setOverlayImageResource(item.getOverlayResource());
        gridHelp.setHeader(item.getHeaderTextResource());
        gridHelp.setTitle(item.getTitleResource());

        return gridHelp;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
