/*
 * Shows a card where the user edits a company name and an operator name and picks or removes a
 * logo photo, and reports each user action to one listener set with setListener. Name edits are
 * committed when an input loses focus or the keyboard's Done action fires. Both paths go through a
 * private update method that trims the text, stores it in GlobalValues and notifies only when it
 * differs from the last known value. The public setters and setPhoto push values in from outside
 * without notifying, and they need the views bound in onViewCreated to exist first. A shared
 * mHasFocus flag turns focus events on the two inputs into onFocusChanged calls.
 */
package com.soltador.common.view.cards;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;
import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.AutoUnfocusableEditText;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

public class ReportTemplateCard extends FontHandlingFragment {

    public static final String TAG = "ReportTemplateCard";

    /**
     * Views are bound only in onViewCreated, and the public setters dereference them, so those
     * setters must not run before the view has been created.
     */
    private AutoUnfocusableEditText mCompanyNameInput;
    private AutoUnfocusableEditText mOperatorNameInput;
    private ImageView mPhoto;
    private ButtonFlat mDeleteButton;
    private TextView mSelectPhotoButton;

    /**
     * Last committed, trimmed values. New text is compared against them so that committing the
     * same text a second time stays silent.
     */
    private String mOperatorName;
    private String mCompanyName;
    /**
     * Holds the string last passed to setPhoto with content, and is reset to null by
     * setPhoto(null).
     */
    private String photoData;

    /**
     * True while either name input holds focus. Both inputs' focus listeners share this flag, so
     * onFocusChanged fires only when the flag flips, not on every focus event.
     */
    private boolean mHasFocus;

    /**
     * May be null. Every callback site checks it, so events that arrive before setListener are
     * dropped.
     */
    private ReportTemplateCard.OnReportTemplateCardChangedListener mOnReportTemplateCardChangedListener;

    public void setListener(ReportTemplateCard.OnReportTemplateCardChangedListener listener) {
        mOnReportTemplateCardChangedListener = listener;
    }

    /**
     * The arguments bundle is empty, so the card gets its values through the setters after
     * creation.
     */
    public static ReportTemplateCard newInstance() {
        Bundle args = new Bundle();

        ReportTemplateCard fragment = new ReportTemplateCard();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_template_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A tap on the card outside its inner controls reports the card itself to the listener.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReportTemplateCardChangedListener != null) {
                    mOnReportTemplateCardChangedListener.onCardClicked(ReportTemplateCard.this);
                }
            }
        });

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);

        mCompanyNameInput = (AutoUnfocusableEditText) setFont(view.findViewById(R.id.company_name),
                FontHelper.FontStyle.MEDIUM);

        // The super call updates the shared focus state, and may report onFocusChanged, before the
        // name is committed on focus loss.
        mCompanyNameInput.setOnFocusChangeListener(new FocusListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                super.onFocusChange(v, hasFocus);
                if (!hasFocus) {
                    String updatedCompanyName = mCompanyNameInput.getText().toString().trim();
                    updateCompanyName(updatedCompanyName);
                }
            }
        });

        // Done commits the same way as losing focus. Returning false leaves the action unconsumed,
        // so the platform's default Done handling still runs. The later focus loss then commits
        // the same text again, and the equality check in updateCompanyName turns that into a
        // no-op.
        mCompanyNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String updatedCompanyName = mCompanyNameInput.getText().toString().trim();
                    updateCompanyName(updatedCompanyName);
                }
                return false;
            }
        });

        mOperatorNameInput = (AutoUnfocusableEditText) setFont(view.findViewById(R.id.operator_name),
                FontHelper.FontStyle.MEDIUM);

        // Same commit-on-focus-loss handling as the company input, feeding updateOperatorName.
        mOperatorNameInput.setOnFocusChangeListener(new FocusListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                super.onFocusChange(v, hasFocus);
                if (!hasFocus) {
                    String updatedOperatorName = mOperatorNameInput.getText().toString().trim();
                    updateOperatorName(updatedOperatorName);
                }
            }
        });

        // Same Done handling as the company input. A repeated commit of unchanged text is ignored
        // by updateOperatorName.
        mOperatorNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String updatedOperatorName = mOperatorNameInput.getText().toString().trim();
                    updateOperatorName(updatedOperatorName);
                }
                return false;
            }
        });

        mPhoto = (ImageView) view.findViewById(R.id.machine_photo);
        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);

        // The photo and the select button both only ask the listener to add a photo. The displayed
        // image changes only when setPhoto is called.
        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReportTemplateCardChangedListener != null) {
                    mOnReportTemplateCardChangedListener.onAddPhoto();
                }
            }
        });

        mDeleteButton = (ButtonFlat) setFont(view.findViewById(R.id.delete_button), FontHelper.FontStyle.LIGHT);
        mDeleteButton.setRippleSpeed(30);
        mDeleteButton.getTextView().setTextSize(16);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReportTemplateCardChangedListener != null) {
                    mOnReportTemplateCardChangedListener.onDeletePhoto();
                }
            }
        });
        // The inner label gets the same handler so that taps landing on the text also reach
        // onDeletePhoto.
        mDeleteButton.getTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReportTemplateCardChangedListener != null) {
                    mOnReportTemplateCardChangedListener.onDeletePhoto();
                }
            }
        });

        mSelectPhotoButton = (TextView)setFont(view.findViewById(R.id.select_photo_button), FontHelper.FontStyle.BOLD);
        mSelectPhotoButton.setText(R.string.SettingsTitleCompanyLogoKey);
        mSelectPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnReportTemplateCardChangedListener != null) {
                    mOnReportTemplateCardChangedListener.onAddPhoto();
                }
            }
        });
    }

    /**
     * GlobalValues is written on every commit, even when the text is unchanged. Only a real change
     * updates mCompanyName, notifies the listener and writes the trimmed text back into the input.
     * For example, typing " Pump 1 " and pressing Done reports "Pump 1" and leaves the field
     * showing "Pump 1".
     */
    private void updateCompanyName(String updatedCompanyName) {
        Log.d(TAG, "updateCompanyName(" + updatedCompanyName + ")");

        // Update last used company name
        GlobalValues.companyName = updatedCompanyName;

        if (!updatedCompanyName.equals(mCompanyName)) {
            mCompanyName = updatedCompanyName;

            if (mOnReportTemplateCardChangedListener != null) {
                mOnReportTemplateCardChangedListener.onCompanyNameChanged(updatedCompanyName);
            }

            mCompanyNameInput.setText(updatedCompanyName);
        }
    }

    /**
     * Same rules as updateCompanyName, applied to the operator name and GlobalValues.operatorName.
     */
    private void updateOperatorName(String updatedOperatorName) {
        Log.d(TAG, "updateOperatorName(" + updatedOperatorName + ")");

        // Update last used operator name
        GlobalValues.operatorName = updatedOperatorName;

        if (!updatedOperatorName.equals(mOperatorName)) {
            mOperatorName = updatedOperatorName;

            if (mOnReportTemplateCardChangedListener != null) {
                mOnReportTemplateCardChangedListener.onOperatorNameChanged(updatedOperatorName);
            }

            mOperatorNameInput.setText(updatedOperatorName);
        }
    }

    /**
     * Pushes a value in from outside. A non-null value is trimmed, and the comparison with
     * TextUtils.equals handles null. The method updates the field and the input but neither
     * GlobalValues nor the listener. Because mCompanyName is updated here, a later focus loss with
     * this same text is not reported as a change.
     */
    public void setCompanyName(String companyName) {
        Log.d(TAG, "setCompanyName(" + companyName + ")");

        if (companyName != null) {
            companyName = companyName.trim();
        }

        if (!TextUtils.equals(companyName, mCompanyName)) {
            mCompanyName = companyName;
            mCompanyNameInput.setText(mCompanyName);
        }
    }

    /**
     * Same behaviour as setCompanyName, applied to the operator input.
     */
    public void setOperatorName(String operatorName) {
        Log.d(TAG, "setOperatorName(" + operatorName + ")");

        if (operatorName != null) {
            operatorName = operatorName.trim();
        }

        if (!TextUtils.equals(operatorName, mOperatorName)) {
            mOperatorName = operatorName;
            mOperatorNameInput.setText(mOperatorName);
        }
    }

    /**
     * With a non-empty string, the method loads the bitmap, scales it to thumbnail size, shows it
     * and swaps the select button for the delete button. With null, it restores the photo_frame
     * placeholder and swaps the buttons back.
     */
    public void setPhoto(String photoData) {
        Log.d(TAG, "setPhoto(" + photoData + ")");

        if (!TextUtils.isEmpty(photoData)) {
            Bitmap bitmap = ImageHelper.readBitmap(photoData);

            bitmap = ImageHelper.scaleBitmap(bitmap, ImageHelper.getThumbnailSize());

            this.photoData = photoData;

            mPhoto.setImageBitmap(bitmap);
            mDeleteButton.setVisibility(View.VISIBLE);
            mSelectPhotoButton.setVisibility(View.GONE);
        } else if (photoData == null) {
            this.photoData = null;

            mPhoto.setImageBitmap(null);
            mPhoto.setImageResource(R.drawable.photo_frame);
            mDeleteButton.setVisibility(View.GONE);
            mSelectPhotoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The host receives the committed name changes, the photo add and delete requests, card taps,
     * and flips of the combined focus state.
     */
    public interface OnReportTemplateCardChangedListener {
        void onCompanyNameChanged(String companyName);
        void onOperatorNameChanged(String operatorName);
        void onAddPhoto();
        void onDeletePhoto();
        void onCardClicked(ReportTemplateCard card);
        void onFocusChanged(boolean hasFocus);
    }

    /**
     * Each input gets its own instance of this listener, so an instance only sees the events of
     * the view it is attached to. The flag that both instances share is the card's mHasFocus.
     */
    public class FocusListener implements View.OnFocusChangeListener {

        protected boolean mCompanyNameHasFocus = false;
        protected boolean mOperatorNameHasFocus = false;

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v.getId() == R.id.company_name) {
                mCompanyNameHasFocus = hasFocus;
            } else if (v.getId() == R.id.operator_name) {
                mOperatorNameHasFocus = hasFocus;
            }

            // The listener is notified only when mHasFocus flips, for example false to true on the
            // first focus gain. While no listener is set, mHasFocus is left untouched.
            if (mCompanyNameHasFocus || mOperatorNameHasFocus) {
                // User has focus, save state and notify if necessary
                if (mOnReportTemplateCardChangedListener != null) {
                    if (!mHasFocus) {
                        mHasFocus = true;
                        mOnReportTemplateCardChangedListener.onFocusChanged(mHasFocus);
                    }
                }
            } else {
                // User has not focus, save state and notify if necessary
                if (mOnReportTemplateCardChangedListener != null) {
                    if (mHasFocus) {
                        mHasFocus = false;
                        mOnReportTemplateCardChangedListener.onFocusChanged(mHasFocus);
                    }
                }
            }
        }
    }
}
