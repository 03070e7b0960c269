/*
 * Shows a card for editing a company name and a logo photo, and reports user actions to an
 * optional listener. Text typed into the name field is trimmed and committed when the field loses
 * focus or the keyboard's done action fires, and the listener hears of it only when the text
 * differs from the last known name. The host sets the name through setCompanyName without a
 * callback, and answers photo requests by calling setPhoto or removePhoto, which swap the delete
 * button and the select-photo button. FocusListener turns raw focus callbacks into one report for
 * each change of focus.
 */
package com.soltador.common.view.cards;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;
import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.AutoUnfocusableEditText;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

public class CompanyCard extends FontHandlingFragment {

    public static final String TAG = CompanyCard.class.getSimpleName();

    private OnCompanyCardChangedListener mOnCompanyCardChangedListener;

    private AutoUnfocusableEditText mCompanyNameInput;
    private ImageView mPhoto;
    private ButtonFlat mDeleteButton;
    private TextView mSelectPhotoButton;

    private String mCompanyName;
    private String photoData;
    /**
     * Last focus state sent to the listener; FocusListener compares against it so only changes are
     * reported.
     */
    private boolean mHasFocus;

    public interface OnCompanyCardChangedListener {
        void onCardClicked(CompanyCard card);
        void onCompanyNameChanged(String name);
        void onAddPhoto();
        void onDeletePhoto();
        void onFocusChanged(boolean focused);
    }

    /**
     * Reports focus changes only on transitions of mHasFocus, so repeated callbacks with the same
     * state send nothing. mNameHasFocus follows the focus of the view with id name.
     */
    public class FocusListener implements View.OnFocusChangeListener {

        /**
         * Tracks focus of the name view alone; callbacks from other views leave it as it was but
         * still run the check below.
         */
        protected boolean mNameHasFocus = false;

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (view.getId() == R.id.name) {
                mNameHasFocus = hasFocus;
            }

            // Example: the name gains focus, so mNameHasFocus is true while mHasFocus is false;
            // mHasFocus becomes true and true is reported, and a repeated true callback sends
            // nothing. With no listener set, mHasFocus is not updated, so the first change after a
            // listener is attached is still reported.
            if (mNameHasFocus) {
                if (mOnCompanyCardChangedListener != null && !mHasFocus) {
                    mHasFocus = true;
                    mOnCompanyCardChangedListener.onFocusChanged(mHasFocus);
                }
            } else {
                if (mOnCompanyCardChangedListener != null && mHasFocus) {
                    mHasFocus = false;
                    mOnCompanyCardChangedListener.onFocusChanged(mHasFocus);
                }
            }
        }
    }

    public void setListener(OnCompanyCardChangedListener listener) {
        mOnCompanyCardChangedListener = listener;
    }

    public static CompanyCard newInstance() {
        Bundle args = new Bundle();
        CompanyCard fragment = new CompanyCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		return inflater.inflate(R.layout.company_card, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A tap on the card's root view reports the card itself.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mOnCompanyCardChangedListener != null) {
					mOnCompanyCardChangedListener.onCardClicked(CompanyCard.this);
				}
			}
		});

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);
        mCompanyNameInput = (AutoUnfocusableEditText) setFont(view.findViewById(R.id.name), FontHelper.FontStyle.MEDIUM);

        // This override extends FocusListener.onFocusChange, and on focus loss of the name input
        // the trimmed text is committed as well.
        mCompanyNameInput.setOnFocusChangeListener(new FocusListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Calling super first means the focus report reaches the listener before any name
                // change from the same focus loss.
                super.onFocusChange(view, hasFocus);
                if (!hasFocus) {
                    String company = mCompanyNameInput.getText().toString().trim();
                    updateCompanyName(company);
                }
            }
        });
        mCompanyNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    String company = mCompanyNameInput.getText().toString().trim();
                    updateCompanyName(company);
                }
                // Returning false leaves the action unconsumed, so the editor's own handling of
                // done still runs.
                return false;
            }
        });

        mPhoto = (ImageView) view.findViewById(R.id.logo);
        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnCompanyCardChangedListener != null) {
                    mOnCompanyCardChangedListener.onAddPhoto();
                }
            }
        });
        mDeleteButton = (ButtonFlat) view.findViewById(R.id.delete);
        mDeleteButton.setRippleSpeed(30);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnCompanyCardChangedListener != null) {
                    mOnCompanyCardChangedListener.onDeletePhoto();
                }
            }
        });
        mDeleteButton.getTextView().setTextSize(16);
        setFont(mDeleteButton, FontHelper.FontStyle.LIGHT);
        // The button and its inner text view both report onDeletePhoto, so a tap on either reaches
        // the listener.
        mDeleteButton.getTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnCompanyCardChangedListener != null) {
                    mOnCompanyCardChangedListener.onDeletePhoto();
                }
            }
        });
        mSelectPhotoButton = (TextView) view.findViewById(R.id.logo_button);
        mSelectPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnCompanyCardChangedListener != null) {
					mOnCompanyCardChangedListener.onAddPhoto();
				}
			}
		});
    }

    /**
     * mCompanyName starts null, so the first commit notifies even for empty text. Example: "  Foo
     * " is committed as "Foo", reported once, and written back trimmed; committing "Foo" again
     * matches and sends nothing.
     */
    private void updateCompanyName(String company) {
        if (!company.equals(mCompanyName)) {
            mCompanyName = company;
            if (mOnCompanyCardChangedListener != null) {
                mOnCompanyCardChangedListener.onCompanyNameChanged(company);
            }
            mCompanyNameInput.setText(company);
        }
    }

    /**
     * Throws on null from trim, and needs onViewCreated to have run. No callback is sent, but
     * because mCompanyName is updated, a later focus loss with the same text does not report it as
     * a change.
     */
    public void setCompanyName(String companyName) {
        companyName = companyName.trim();

        if (!companyName.equals(mCompanyName)) {
            mCompanyName = companyName;
            mCompanyNameInput.setText(companyName);
        }
    }

    /**
     * Returns the string last given to setPhoto, or null before any photo or after removePhoto.
     */
    public String getFullPath() {
        return photoData;
    }

    public void setPhoto(String imageData) {
        Log.d(TAG, "setPhoto(" + imageData + ")");
        // Decoding and scaling run on the calling thread before the view is updated.
        Bitmap result = ImageHelper.readBitmap(imageData);
        Bitmap bitmap = ImageHelper.scaleBitmap(result, ImageHelper.getThumbnailSize());
        photoData = imageData;
        mPhoto.setImageBitmap(bitmap);
        mDeleteButton.setVisibility(View.VISIBLE);
        mSelectPhotoButton.setVisibility(View.GONE);
    }

    public void removePhoto() {
        Log.d(TAG, "removePhoto()");
        photoData = null;
        mPhoto.setImageBitmap(null);
        // The bitmap is cleared first, then the empty frame drawable is shown in its place.
        mPhoto.setImageResource(R.drawable.photo_frame);
        mDeleteButton.setVisibility(View.GONE);
        mSelectPhotoButton.setVisibility(View.VISIBLE);
    }
}
