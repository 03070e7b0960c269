/*
 * Shows a captured signature image with its formatted date inside a card, and reports taps on the
 * card to a listener. newInstance puts the report id into the arguments, onCreate reads it back
 * and builds the date format, and onViewCreated binds the views and decides whether the hint is
 * visible. setSignature and setIsSigned work on views bound in onViewCreated, so they can only run
 * after the view exists; the getters return whatever setSignature last stored.
 */
package com.soltador.common.view.cards;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SignatureCard extends FontHandlingFragment {

    public static final String TAG = "SignatureCard";

    private static final String ARG_REPORT_ID = "ARG_REPORT_ID";

    /**
     * Receives card taps; while it is null, taps on the card do nothing.
     */
    private OnSignatureCardChangedListener mOnNotesCardChangedListener;

    private TextView mSignatureDateView;
    private ImageView mSignatureView;
    private ImageView mSignatureLine;
    private SimpleDateFormat mDateFormat;
    private long mReportId;
    private String mFilePath;
    /**
     * Stays null until setSignature runs, and becomes null again when setSignature is given a null
     * date.
     */
    private Date mSignatureDate = null;
    /**
     * Root view kept so that setIsSigned can find the hint after onViewCreated has returned.
     */
    View mView;
    public SignatureCard() {
    }

    public void setListener(OnSignatureCardChangedListener onNotesCardChangedListener) {
        this.mOnNotesCardChangedListener = onNotesCardChangedListener;
    }

    /**
     * The id goes into the arguments Bundle so that it survives when the framework re-creates the
     * fragment.
     */
    public static SignatureCard newInstance(long report_id) {
        Bundle args = new Bundle();
        args.putLong(ARG_REPORT_ID, report_id);
        SignatureCard fragment = new SignatureCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the default date style of the default locale; the cast assumes the returned
        // DateFormat is a SimpleDateFormat.
        mDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        mDateFormat.setCalendar(Calendar.getInstance());
        // With no id argument, mReportId keeps its default of 0.
        if (getArguments() != null && getArguments().containsKey(ARG_REPORT_ID)) {
            mReportId = getArguments().getLong(ARG_REPORT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signature_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG,"mReportID " + mReportId);
        mView =view;


        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnNotesCardChangedListener != null) {
                    mOnNotesCardChangedListener.onCardClicked(SignatureCard.this);
                }
            }
        });

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        mSignatureView = (ImageView) view.findViewById(R.id.image);
        mSignatureLine = (ImageView) view.findViewById(R.id.line);
        // Renders the line image in a software layer instead of with hardware acceleration.
        mSignatureLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mSignatureDateView = (TextView) setFont(view.findViewById(R.id.date), FontHelper.FontStyle.LIGHT);

        // show the hint only for the report of the ongoing measurement
        try {
            // The check compares the ongoing measurement with GlobalValues.tempReportID, not with
            // mReportId. In the else branch the hint keeps the visibility the layout gives it. A
            // null activity or a null ongoing measurement throws here, and the catch hides the
            // hint.
            if(((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getId() == GlobalValues.tempReportID) {
                Log.d(TAG, "IN IF " + mReportId);
                view.findViewById(R.id.hint).setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "IN ELSE " + mReportId);
            }
        }catch (NullPointerException e){
            Log.d(TAG,"Exception");
            e.printStackTrace();

                view.findViewById(R.id.hint).setVisibility(View.GONE);
        }

    }
    /**
     * Can only hide the hint: passing false leaves it as it is. It needs mView, so it must run
     * after onViewCreated.
     */
    public void  setIsSigned(boolean isSigned) {

        if(isSigned)
            mView.findViewById(R.id.hint).setVisibility(View.GONE);
    }

    /**
     * Both fields are stored even when the display is cleared. For example, a non-null date with
     * an empty path blanks the image and text, yet getSignatureDate still returns that date and
     * getSignatureFile returns "".
     */
    public void setSignature(Date date, String filePath) {
        this.mSignatureDate = date;
        this.mFilePath = filePath;

        if (date == null || TextUtils.isEmpty(filePath)) {
            mSignatureView.setImageBitmap(null);
            // Also clears any drawable that was set from a resource, not only a bitmap.
            mSignatureView.setImageResource(0);
            mSignatureDateView.setText(null);

        } else {
            Bitmap image = ImageHelper.readBitmap(filePath);
            mSignatureView.setImageBitmap(image);
            // The date is formatted with the locale date format built in onCreate.
            mSignatureDateView.setText(mDateFormat.format(date));
        }
    }

    public String getSignatureFile() {
        return mFilePath;
    }

    public Date getSignatureDate() {
        return mSignatureDate;
    }

    public interface OnSignatureCardChangedListener {
        public void onCardClicked(SignatureCard signatureCard);
    }

}
