/*
 * Shows a card with editable report, company and operator name fields and a hidden row holding a
 * machine-ID update checkbox. Each text field notifies the listener only when it loses focus and
 * its trimmed text differs from the last value it reported; the current* fields cache those last
 * values. The host reveals the checkbox row through showCheckBox, which also stores the machine ID
 * that getMachineID returns. The view-backed getters and setters dereference widgets assigned in
 * onViewCreated, so they may only be called after the view exists.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;

public class ReportDataCard extends FontHandlingFragment {

    public static final String TAG = "ReportDataCard";

    /**
     * Last trimmed value reported by each focus handler. It stays null until the first focus loss,
     * where it becomes "", so blurring an untouched empty field fires no callback.
     */
    private String currentReportName;
    private String currentCompanyName;
    private String currentOperatorName;
    private TableRow mUpdateMachineIDTableRow;
    private TextView mUpdateMachineIDTextView;
    private EditText mReportNameInput;
    /**
     * Package-private. It is assigned only by showCheckBox and returned by getMachineID, and stays
     * null until showCheckBox runs.
     */
    String  mMachineID_toBeUpdated;
    private EditText mCompanyNameInput;
    private EditText mOperatorNameInput;
    private CheckBox mUpdateMachineIDChkBox;
    /**
     * The click and focus handlers skip their callbacks while this is null.
     */
    private OnReportDataCardChangedListener mOnReportDataCardChangedListener;
    public void setListener(OnReportDataCardChangedListener listener) {
        mOnReportDataCardChangedListener = listener;
    }


    private static final String ARG_REPORT_ID = "ARG_REPORT_ID";

    /**
     * The id goes into the arguments Bundle rather than a field, so the framework restores it when
     * it recreates the fragment.
     */
    public static ReportDataCard newInstance(long reportId) {
        Bundle arguments = new Bundle();
        arguments.putLong(ARG_REPORT_ID, reportId);

        ReportDataCard card = new ReportDataCard();
        card.setArguments(arguments);

        return card;
    }

    private long mReportId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the key is absent, mReportId keeps its default of 0.
        if (getArguments() != null) {
            Log.d(TAG, "onCreate: report id before if" + getArguments().containsKey(ARG_REPORT_ID));
            if (getArguments().containsKey(ARG_REPORT_ID)){
                Log.d(TAG, "onCreate: report id " + getArguments().containsKey(ARG_REPORT_ID));
                mReportId = getArguments().getLong(ARG_REPORT_ID);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_data_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A tap anywhere on the card's root view passes the card itself to onCardClicked.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnReportDataCardChangedListener != null) {
                    mOnReportDataCardChangedListener.onCardClicked(ReportDataCard.this);
                }
            }
        });
        // show/hide MachineID Update checkbox
        mUpdateMachineIDTableRow = (TableRow) view.findViewById(R.id.updateMachineID_table_row);
        mUpdateMachineIDTextView = (TextView) view.findViewById(R.id.report_id_update);
        // The machine-ID row starts hidden, and only showCheckBox makes it visible.
        mUpdateMachineIDTableRow.setVisibility(View.GONE);
        mUpdateMachineIDChkBox = (CheckBox) view.findViewById(R.id.machineID_ChkBox);
        // If the checkbox is already checked when the view is built, the listener is told at once
        // with the stored machine ID, which is null unless showCheckBox has already run.
        if (mUpdateMachineIDChkBox.isChecked()){
            Log.d(TAG, "onViewCreated: isChecked true ");
            mOnReportDataCardChangedListener.onMachineIDNeedsToBeUpdated(true,mMachineID_toBeUpdated);
        }


        setFont(view.findViewById(R.id.report_name_text), FontHelper.FontStyle.MEDIUM);
        mReportNameInput = (EditText) setFont(view.findViewById(R.id.report_name_input), FontHelper.FontStyle.MEDIUM);
        mReportNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Example: on the first blur of an empty field, "" equals "" and nothing
                    // fires. Typing " Pump A " and then blurring caches and reports "Pump A" once;
                    // blurring again without edits fires nothing.
                    if (currentReportName == null) {
                        currentReportName = "";
                    }
                    if (!currentReportName.equals(mReportNameInput.getText().toString().trim())) {
                        currentReportName = mReportNameInput.getText().toString().trim();

                        if (mOnReportDataCardChangedListener != null) {
                            mOnReportDataCardChangedListener.onReportNameChanged(currentReportName);
                        }
                    }
                }
            }
        });
        /// company check
        setFont(view.findViewById(R.id.company_name_text), FontHelper.FontStyle.MEDIUM);
        mCompanyNameInput = (EditText) setFont(view.findViewById(R.id.company_name_input), FontHelper.FontStyle.MEDIUM);
        mCompanyNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (currentCompanyName == null) {
                        currentCompanyName = "";
                    }
                    // Same compare-then-report pattern as the report name, with its own cache.
                    if (!currentCompanyName.equals(mCompanyNameInput.getText().toString().trim())) {
                        currentCompanyName = mCompanyNameInput.getText().toString().trim();

                        if (mOnReportDataCardChangedListener != null) {
                            mOnReportDataCardChangedListener.onCompanyNameChanged(currentCompanyName);
                        }
                    }
                }
            }
        });
        ///operator check
        setFont(view.findViewById(R.id.operator_name_text), FontHelper.FontStyle.MEDIUM);
        mOperatorNameInput = (EditText) setFont(view.findViewById(R.id.operator_name_input), FontHelper.FontStyle.MEDIUM);
        mOperatorNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (currentOperatorName == null) {
                        currentOperatorName = "";
                    }
                    // Same compare-then-report pattern, with its own cache.
                    if (!currentOperatorName.equals(mOperatorNameInput.getText().toString().trim())) {
                        currentOperatorName = mOperatorNameInput.getText().toString().trim();

                        if (mOnReportDataCardChangedListener != null) {
                            mOnReportDataCardChangedListener.onOperatorNameChanged(currentOperatorName);
                        }
                    }
                }
            }
        });
    }
    /**
     * Returns false until onViewCreated has assigned the checkbox, so this getter is usable before
     * the view exists.
     */
    public boolean getIsUpdateMachineID(){
        Log.d(TAG, "getIsUpdateMachineID ");
       if (mUpdateMachineIDChkBox != null){
           return mUpdateMachineIDChkBox.isChecked();
       }
        return false;
    }

    /**
     * Returns the raw, untrimmed text, unlike the trimmed value sent to onReportNameChanged.
     */
    public String getReportName() {
        return mReportNameInput.getText().toString();
    }
    public String getCompanyName() {
        return mCompanyNameInput.getText().toString();
    }
    public String getOperatorName() {
        return mOperatorNameInput.getText().toString();
    }

    /**
     * Compares the trimmed field text with the untrimmed argument. Field "A" with argument "A"
     * skips setText and leaves the cursor alone, while argument " A" rewrites the field.
     * currentReportName is not updated here, so the next blur reports the new text if it differs
     * from the cache.
     */
    public void setReportName(String reportName) {
        if (!mReportNameInput.getText().toString().trim().equals(reportName)) {
            mReportNameInput.setText(reportName);
        }
    }
    public String getMachineID(){
        return mMachineID_toBeUpdated;
    }

    /**
     * Stores the ID and makes the row visible. If the box is already checked, the new ID is
     * reported immediately; an unchecked box produces no callback until the next view creation.
     */
    public void showCheckBox(String machineID) {
        Log.d(TAG, "showCheckBox " + machineID);
        mUpdateMachineIDTableRow.setVisibility(View.VISIBLE);
        mMachineID_toBeUpdated = machineID;
        if (mUpdateMachineIDChkBox.isChecked()){
            Log.d(TAG, "onViewCreated: isChecked true ");
            mOnReportDataCardChangedListener.onMachineIDNeedsToBeUpdated(true,mMachineID_toBeUpdated);
        }
    }
    /**
     * Only hides the row; the stored machine ID and the checkbox state are kept.
     */
    public void hideCheckBox(){
        mUpdateMachineIDTableRow.setVisibility(View.GONE);
    }
    public void setCompanyName(String companyName) {
        if (!mCompanyNameInput.getText().toString().trim().equals(companyName)) {
            mCompanyNameInput.setText(companyName);
        }
    }
    public void setOperatorName(String operatorName) {
        if (!mOperatorNameInput.getText().toString().trim().equals(operatorName)) {
            mOperatorNameInput.setText(operatorName);
        }
    }

    /**
     * Implemented by the host to receive card taps, trimmed field changes and machine-ID update
     * requests.
     */
    public interface OnReportDataCardChangedListener {
        void onCardClicked(ReportDataCard card);
        void onReportNameChanged(String reportName);
        void onCompanyNameChanged(String reportName);
        void onOperatorNameChanged(String reportName);
        void onMachineIDNeedsToBeUpdated(boolean isChecked, String  MachineID);
    }

}
