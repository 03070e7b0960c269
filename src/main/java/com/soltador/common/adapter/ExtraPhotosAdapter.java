/*
 * Shows a list of report pictures as cards, each either holding a thumbnail with a delete button
 * or, when it has no photo data, an empty frame with a select-photo button. getView decodes the
 * item's photo data into a thumbnail on every bind and picks between those two states, recycling
 * rows through a ViewHolder kept in the view tag. Clicks on the image, the select button and the
 * delete button are forwarded to three optional listeners with the row position and id, and the
 * adapter view argument passed to them is always null.
 */
package com.soltador.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;
import com.soltador.common.R;
import com.soltador.common.helper.FontHelper;
import com.soltador.objects.ReportPicture;
import com.soltador.utilities.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class ExtraPhotosAdapter extends ArrayAdapter<ReportPicture> {
    private OnPhotoClickedListener mOnPhotoClickedListener;
    private OnTextClickedListener mOnTextClickedListener;
    private OnButtonClickedListener mOnButtonClickedListener;

    /**
     * Holds the same list given to the constructor, and getItem and getCount read it directly, so
     * changes the caller makes to that list show up on the next notifyDataSetChanged.
     */
    private List<ReportPicture> photos = new ArrayList<>();

    public ExtraPhotosAdapter(Context context, List<ReportPicture> objects) {
        super(context, R.layout.photo_card_item, objects);
        this.photos = objects;
    }

    @Override
    public ReportPicture getItem(int position) {
        return photos.get(position);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ReportPicture item = getItem(position);
        // ArrayAdapter's item id is the position itself, so listeners receive the same number as
        // both position and id.
        final long id = getItemId(position);
        final ViewHolder holder;
        // A recycled row reuses its ViewHolder from the tag; every view state below is set in both
        // branches so nothing from the previous item carries over.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.photo_card_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Bitmap photoBitmap = null;
        // An item that is null or has empty photo data counts as having no photo; decoding and
        // scaling run inside getView for every bind.
        if (item != null && !TextUtils.isEmpty(item.getPhotoData())) {
            photoBitmap = ImageHelper.scaleBitmap(ImageHelper.readBitmap(item.getPhotoData()), ImageHelper.getThumbnailSize());
        }
        // A non-null bitmap means the row shows the photo: the select button is hidden with its
        // listener cleared, and the delete button is shown and wired to the button listener.
        if (photoBitmap != null) {
            holder.reportPhoto.setImageBitmap(photoBitmap);
            holder.reportPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnPhotoClickedListener != null)
                        mOnPhotoClickedListener.onPhotoClicked(null, v, position, id);
                }
            });

            holder.selectPhotoButton.setVisibility(View.GONE);
            holder.selectPhotoButton.setOnClickListener(null);

            holder.progressBar.setVisibility(View.GONE);

            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnButtonClickedListener != null)
                        mOnButtonClickedListener.onButtonClicked(null, v, position, id);
                }
            });
        } else {
            // Clearing the bitmap first drops any thumbnail left by a recycled row before the
            // placeholder frame is set.
            holder.reportPhoto.setImageBitmap(null);
            holder.reportPhoto.setImageResource(R.drawable.photo_frame);
            // The image stays clickable without a photo too, so the photo listener fires in both
            // states.
            holder.reportPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnPhotoClickedListener != null)
                        mOnPhotoClickedListener.onPhotoClicked(null, v, position, id);
                }
            });

            // Only the empty state shows the select button, which reports through the text
            // listener.
            holder.selectPhotoButton.setVisibility(View.VISIBLE);
            holder.selectPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnTextClickedListener != null)
                        mOnTextClickedListener.onTextClicked(null, v, position, id);
                }
            });

            holder.progressBar.setVisibility(View.GONE);

            // Delete is hidden and unbound so a tap on an empty card cannot report a delete.
            holder.deleteButton.setVisibility(View.GONE);
            holder.deleteButton.setOnClickListener(null);
        }


        return convertView;
    }

    public void setOnPhotoClickedListener(OnPhotoClickedListener onPhotoClickedListener) {
        this.mOnPhotoClickedListener = onPhotoClickedListener;
    }

    public void setOnTextClickedListener(OnTextClickedListener onTextClickedListener) {
        this.mOnTextClickedListener = onTextClickedListener;
    }

    public void setOnButtonClickedListener(OnButtonClickedListener onButtonClickedListener) {
        this.mOnButtonClickedListener = onButtonClickedListener;
    }

    /**
     * Looks up the card's views once per inflated row and applies the medium font to the two text
     * buttons when the row is created.
     */
    private static class ViewHolder {
        TextView selectPhotoButton;
        ImageView reportPhoto;
        ProgressBar progressBar;
        ButtonFlat deleteButton;

        public ViewHolder(View v) {
            selectPhotoButton = (TextView) v.findViewById(R.id.select_photo_button);
            FontHelper.setFont(v.getContext(), selectPhotoButton, FontHelper.FontStyle.MEDIUM);

            reportPhoto = (ImageView) v.findViewById(R.id.machine_photo);

            progressBar = (ProgressBar) v.findViewById(R.id.photo_progressbar);

            deleteButton = (ButtonFlat) v.findViewById(R.id.delete_button);
            FontHelper.setFont(v.getContext(), deleteButton, FontHelper.FontStyle.MEDIUM);
        }
    }

    /**
     * The three listener interfaces share an AdapterView-style signature; the adapter passes null
     * for adapterView and the position for both position and id.
     */
    public interface OnPhotoClickedListener {
        void onPhotoClicked(AdapterView<?> adapterView, View view, int position, long id);
    }

    public interface OnTextClickedListener {
        void onTextClicked(AdapterView<?> adapterView, View view, int position, long id);
    }

    public interface OnButtonClickedListener {
        void onButtonClicked(AdapterView<?> adapterView, View view, int position, long id);
    }
}
