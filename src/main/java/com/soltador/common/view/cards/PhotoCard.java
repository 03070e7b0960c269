/*
 * Fragment for a single photo slot in a card: it shows a thumbnail built from an image file path
 * and swaps a select button for a delete button depending on whether a photo is set. Taps on the
 * card, the image, the select button and the delete button each go to one listener. The card only
 * reports these requests, and the owner answers by calling setPhoto or removePhoto, whose stored
 * path and bitmap the getters return. Those two methods use views bound in onViewCreated, so they
 * work only after it.
 */
package com.soltador.common.view.cards;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;
import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

public class PhotoCard extends FontHandlingFragment
{
    public static final String TAG = "PhotoCard";
    public interface OnPhotoCardChangedInterface
    {
        void onCardClicked(PhotoCard card);
        void onAddPhoto();
        void onDeletePhoto();
    }
    
    private OnPhotoCardChangedInterface mOnPhotoCardChangedInterface;
    private ImageView mPhoto;
    private ButtonFlat mDeleteButton;
    private TextView mSelectPhotoButton;
    private String photoData;
    
    private Bitmap thumbnail;
    
    public PhotoCard()
    {
    }
    
    public void setListener(OnPhotoCardChangedInterface listener)
    {
        mOnPhotoCardChangedInterface = listener;
    }
    
    public static PhotoCard newInstance()
    {
        final PhotoCard fragment = new PhotoCard();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.photo_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        /* Top level view */
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mOnPhotoCardChangedInterface != null)
                {
                    mOnPhotoCardChangedInterface.onCardClicked(PhotoCard.this);
                }
            }
        });

        mPhoto = (ImageView)view.findViewById(R.id.machine_photo);
        
        /* Title */
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);
        
        /* Photo */
        mPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the image asks for a photo whether or not one is already set, so an
                // existing photo is replaced through the same onAddPhoto path as the select
                // button.
                if(mOnPhotoCardChangedInterface != null)
                {
                    mOnPhotoCardChangedInterface.onAddPhoto();
                }
            }
        });

        mDeleteButton = (ButtonFlat)setFont(view.findViewById(R.id.delete_button), FontHelper.FontStyle.BOLD);
        mDeleteButton.setRippleSpeed(30);
        mDeleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The card does not clear itself here; the owner is expected to call removePhoto
                // once the deletion is done.
                if(mOnPhotoCardChangedInterface != null)
                {
                    mOnPhotoCardChangedInterface.onDeletePhoto();
                }                
            }
        });
        mDeleteButton.getTextView().setTextSize(16);
        setFont(mDeleteButton, FontHelper.FontStyle.LIGHT);
        
        mSelectPhotoButton = (TextView)setFont(view.findViewById(R.id.select_photo_button), FontHelper.FontStyle.BOLD);
        mSelectPhotoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mOnPhotoCardChangedInterface != null)
                {
                    mOnPhotoCardChangedInterface.onAddPhoto();
                }                
            }
        });
    }

    /**
     * Stores the path and the rebuilt bitmap, so getFullPath and getThumbnail return these
     * afterwards, and shows the delete button in place of the select button.
     */
    public void setPhoto(final String photoData, Bitmap thumbnail)
    {
        Log.d(TAG, "setPhoto(" + photoData + ", " + (thumbnail != null ? "thumbnail" : "null") + ")");
        
        /* The thumbnail is always rebuilt from the full image file */
        Bitmap bitmap = null;
        // With a null path nothing is read and the image view gets a null bitmap, while the button
        // swap below still happens.
        if(photoData != null)
        {
        	Log.d("ImageQualityIssue", "thumbnail is null" + photoData);
        	bitmap = ImageHelper.readBitmap(photoData);
        	bitmap = ImageHelper.scaleBitmap(bitmap, ImageHelper.getThumbnailSize());
        }
        
        this.thumbnail = bitmap;
        this.photoData = photoData;
        mPhoto.setImageBitmap(bitmap);
        mDeleteButton.setVisibility(View.VISIBLE);
        mSelectPhotoButton.setVisibility(View.GONE);
    }
    
    /**
     * Returns the scaled bitmap made by the last setPhoto, or null before any photo is set or
     * after removePhoto.
     */
    public Bitmap getThumbnail()
    {
        return thumbnail;
    }
    
    /**
     * Returns the path last passed to setPhoto, or null when no photo is set.
     */
    public String getFullPath()
    {
        return photoData;
    }
    
    /**
     * Resets to the empty state: both stored values are cleared, the photo_frame placeholder
     * drawable is shown, and the select button returns in place of the delete button.
     */
    public void removePhoto()
    {
        Log.d(TAG, "removePhoto()");
        photoData = null;
        thumbnail = null;
        mPhoto.setImageBitmap(null);
        mPhoto.setImageResource(R.drawable.photo_frame);
        mDeleteButton.setVisibility(View.GONE);
        mSelectPhotoButton.setVisibility(View.VISIBLE);
    }
}
