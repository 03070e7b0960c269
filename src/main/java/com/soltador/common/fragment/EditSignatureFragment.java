/*
 * Shows a signature pad with today's date and hands the drawing back to the hosting activity as a
 * result. newInstance stores the report id in the fragment arguments, and onCreate reads it back
 * so it survives re-creation of the fragment. onCreateView builds the view and wires the done
 * button. That button calls setResultsOk to set the activity's result and only then finishes the
 * activity, so the result is in place before the activity closes.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.view.SignatureView;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link EditSignatureFragment#newInstance(long)} factory method to
 * create an instance of this fragment.
 */
public class EditSignatureFragment extends DialogFragment {
    public static final String TAG = "EditSignatureFragment";
    // the fragment initialization parameters
    private static final String ARG_REPORT_ID = "ARG_REPORT_ID";

    private SignatureView mSignatureView;
    private ImageView mSignatureLine;
    private TextView mSignatureDateView;
    /**
     * Created in onCreateView from the default-locale date style and used once to print the date
     * shown under the signature.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * Stays 0 when the arguments carry no report id.
     */
    private long mReportId;

    public EditSignatureFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param reportId id of the report being signed
     * @return A new instance of fragment EditSignatureFragment.
     */
    public static EditSignatureFragment newInstance(long reportId) {
        EditSignatureFragment fragment = new EditSignatureFragment();
        Bundle args = new Bundle();
        // Kept in the arguments bundle rather than a field, so the framework restores it when it
        // re-creates the fragment.
        args.putLong(ARG_REPORT_ID, reportId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guards against a fragment built through the empty constructor without arguments, which
        // would otherwise leave the id at its default.
        if (getArguments() != null && getArguments().containsKey(ARG_REPORT_ID)) {
            mReportId = getArguments().getLong(ARG_REPORT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_edit_signature, container, false);

        // The cast assumes the DateFormat returned for the default locale is a SimpleDateFormat.
        mDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        mDateFormat.setCalendar(Calendar.getInstance());

        getTextViewAndSetTypeFace(rootView, R.id.title, 1);
        getTextViewAndSetTypeFace(rootView, R.id.signature_title, 0);
        mSignatureView = (SignatureView) rootView.findViewById(R.id.signature);
        mSignatureLine = (ImageView) rootView.findViewById(R.id.signature_line);
        mSignatureLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mSignatureDateView = (TextView) rootView.findViewById(R.id.signature_date);
        mSignatureDateView.setTypeface(FontLoader.getTypeface(getActivity(), 2));

        TextView signatureTitle = (TextView) rootView.findViewById(R.id.signature_title);
        signatureTitle.setTypeface(FontLoader.getTypeface(getActivity(), 0));

        // The date is fixed when the view is built, not when done is pressed, so a dialog left
        // open past midnight shows the earlier day.
        mSignatureDateView.setText(mDateFormat.format(new Date()));
        getTextViewAndSetTypeFace(rootView, R.id.hint, 1);

        ButtonRectangle done = (ButtonRectangle) rootView.findViewById(R.id.done_button);
        done.setRippleSpeed(60);
        done.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 2));
        done.getTextView().setTextSize(20);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultsOk();
                // finishAfterTransition exists only from API 21 (LOLLIPOP), so older devices close
                // the activity with a plain finish.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().finish();
                } else {
                    getActivity().finishAfterTransition();
                }
            }
        });

        return rootView;
    }

    /**
     * Always reports RESULT_OK. A drawn signature travels as PNG bytes under the "sig" extra, and
     * an untouched pad yields an intent with no extra, so the receiver must test for the key
     * rather than the result code.
     */
    private void setResultsOk() {
        Intent returnIntent = new Intent();
        byte[] output = null;
        if (mSignatureView.hasUserSigned()) {
            Log.d(TAG, "User has signed, send bitmap with result");
            Bitmap signature = mSignatureView.getBitmap();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            signature.compress(Bitmap.CompressFormat.PNG, 100, bos);
            output = bos.toByteArray();
            returnIntent.putExtra("sig", output);
        } else {
            Log.d(TAG, "User has not signed");
        }
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
    }

    /**
     * Returns null when the layout lacks the id, so a missing view is skipped rather than
     * crashing; callers here ignore the returned view.
     */
    private TextView getTextViewAndSetTypeFace(View v, int id, int type) {
        TextView newRow = (TextView) v.findViewById(id);

        if (newRow == null) {
            return null;
        }

        newRow.setTypeface(FontLoader.getTypeface(getActivity(), type));
        return newRow;
    }
}
