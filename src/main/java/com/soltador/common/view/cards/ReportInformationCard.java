/*
 * Shows a card with a report name field, a softfoot-check flag and a grid of extra photos. User
 * edits flow through updateReportName and updateSoftfootCheck, which compare against the cached
 * mReportName and mSoftfootCheckPerformed and notify listeners only on a change. Host-side setters
 * update the cache and the widgets without notifying anyone. Grid taps on a photo or its text
 * become onAddPhoto, and taps on its button become onDeletePhoto, each with the item position.
 * Methods that touch widgets need onViewCreated to have run first.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.adapter.ExtraPhotosAdapter;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.AdapterTableView;
import com.soltador.objects.ReportPicture;
import com.soltador.utilities.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class ReportInformationCard extends FontHandlingFragment {

    public static final String TAG = "ReportInformationCard";


    private EditText mReportNameInput;
    private CheckBox mSoftfootCheckbox;
    private TableRow mSoftfootCheckRow;
    private AdapterTableView<ReportPicture> mPhotosGrid;

    private ExtraPhotosAdapter mExtraPhotosAdapter;
    /**
     * This single list instance is shared with the adapter. updatePhotosList mutates it in place,
     * so the adapter sees the new contents without being replaced.
     */
    private List<ReportPicture> mPhotos = new ArrayList<>();

    /**
     * A second listener that receives only name changes. updateReportName notifies it after the
     * main listener.
     */
    private onReportNameChangeListener onM_ReportNameChangeListener;
    private OnReportInformationCardChangedListener mOnReportInformationCardChangedListener;
    public void setListener(OnReportInformationCardChangedListener listener) {
        mOnReportInformationCardChangedListener = listener;
    }
    public void setReportNameListener(onReportNameChangeListener listener) {
        onM_ReportNameChangeListener = listener;
    }

    private String mReportName;
    /**
     * The cached flag is the source of truth for toggling; the row click reads this field, not the
     * checkbox.
     */
    private boolean mSoftfootCheckPerformed;

    /**
     * The arguments Bundle is empty but set, so getArguments returns a non-null Bundle.
     */
    public static ReportInformationCard newInstance() {
        Bundle arguments = new Bundle();

        ReportInformationCard card = new ReportInformationCard();
        card.setArguments(arguments);

        return card;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_information_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnReportInformationCardChangedListener!=null) {
                    mOnReportInformationCardChangedListener.onCardClicked(ReportInformationCard.this);
                }
            }
        });
        // Called with the activity; the returned instance is not kept here.
        ValueFormatter.getInstance(getActivity());

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);
        // Report Name Title
        TextView reportNameTitle = (TextView) setFont(view.findViewById(R.id.report_name_title), FontHelper.FontStyle.BOLD);
        // Tapping the title moves focus into the name input.
        reportNameTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mReportNameInput.hasFocus()) {
                    mReportNameInput.requestFocus();
                }
            }
        });
        // Report Name
        mReportNameInput = (EditText) setFont(view.findViewById(R.id.report_name), FontHelper.FontStyle.LIGHT);
        mReportNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Focus loss and the Done action both pass the trimmed text through
                    // updateReportName. Its equality check stops duplicates: pressing Done on
                    // "Pump A" and then blurring reports the name only once.
                    String newReportName = mReportNameInput.getText().toString().trim();

                    updateReportName(newReportName);
                }
            }
        });
        mReportNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (mReportNameInput.hasFocus() && actionId == EditorInfo.IME_ACTION_DONE) {
                    String newReportName = mReportNameInput.getText().toString().trim();

                    updateReportName(newReportName);
                }
                // Returning false leaves the Done action's default handling to the framework.
                return false;
            }
        });
        // Softfoot Check Title
        setFont(view.findViewById(R.id.softfoot_check_title), FontHelper.FontStyle.BOLD);
        // Softfoot Check
        mSoftfootCheckbox = (CheckBox) view.findViewById(R.id.softfoot_check);
        // Softfoot Check Row
        mSoftfootCheckRow = (TableRow) view.findViewById(R.id.softfoot_check_row);
        mSoftfootCheckRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: with the cache false, the checkbox is set true and listeners are told
                // true. Clicking again sets it back to false.
                boolean newSoftfootCheckPerformed = !mSoftfootCheckPerformed;
                mSoftfootCheckbox.setChecked(newSoftfootCheckPerformed);
                updateSoftfootCheck(newSoftfootCheckPerformed);
            }
        });
        // Extra Reports
        mPhotosGrid = (AdapterTableView) view.findViewById(R.id.photos_grid);
        // The grid's column count comes from an integer resource.
        mPhotosGrid.setPhotosPerRow(getResources().getInteger(R.integer.extra_reports_per_row));
        mExtraPhotosAdapter = new ExtraPhotosAdapter(getActivity(), mPhotos);
        mExtraPhotosAdapter.setOnPhotoClickedListener(new ExtraPhotosAdapter.OnPhotoClickedListener() {
            @Override
            public void onPhotoClicked(AdapterView<?> parent, View view, int position, long id) {
                if (mOnReportInformationCardChangedListener != null) {
                    mOnReportInformationCardChangedListener.onAddPhoto(position);
                }
            }
        });
        mExtraPhotosAdapter.setOnButtonClickedListener(new ExtraPhotosAdapter.OnButtonClickedListener() {
            @Override
            public void onButtonClicked(AdapterView<?> parent, View view, int position, long id) {
                if (mOnReportInformationCardChangedListener != null) {
                    mOnReportInformationCardChangedListener.onDeletePhoto(position);
                }
            }
        });
        mExtraPhotosAdapter.setOnTextClickedListener(new ExtraPhotosAdapter.OnTextClickedListener() {
            @Override
            public void onTextClicked(AdapterView<?> parent, View view, int position, long id) {
                if (mOnReportInformationCardChangedListener != null) {
                    mOnReportInformationCardChangedListener.onAddPhoto(position);
                }
            }
        });
        mPhotosGrid.setAdapter(mExtraPhotosAdapter);
    }

    /**
     * mReportName starts null, so the first call with any string, including "", counts as a change
     * and notifies both listeners.
     */
    private void updateReportName(String newReportName) {
        if (!newReportName.equals(mReportName)) {
            mReportName = newReportName;

            if (mOnReportInformationCardChangedListener != null) {
                mOnReportInformationCardChangedListener.onReportNameChanged(mReportName);
            }
            if(onM_ReportNameChangeListener != null){
                onM_ReportNameChangeListener.onReportNameChanged(mReportName);
            }
        }
    }

    /**
     * Notifies only when the value actually flips, so repeated calls with the same value are
     * silent.
     */
    private void updateSoftfootCheck(boolean newSoftfootCheckPerformed) {
        if (newSoftfootCheckPerformed != mSoftfootCheckPerformed) {
            mSoftfootCheckPerformed = newSoftfootCheckPerformed;

            if (mOnReportInformationCardChangedListener != null) {
                mOnReportInformationCardChangedListener.onSoftfootCheckChanged(mSoftfootCheckPerformed);
            }
        }
    }

    /**
     * Returns the raw, untrimmed field text.
     */
    public String getReportName() {
        return mReportNameInput.getText().toString();
    }

    /**
     * TextUtils.equals treats two nulls as equal. Updating the cache before setText means a later
     * blur on this same text matches the cache and is not echoed back to listeners.
     */
    public void setReportName(String reportName) {
        if (!TextUtils.equals(reportName, mReportName)) {
            mReportName = reportName;

            mReportNameInput.setText(reportName);
        }
    }

    /**
     * Updates the cache and the checkbox without notifying, so a host-driven change does not loop
     * back through onSoftfootCheckChanged.
     */
    public void setSoftfootCheckPerformed(boolean softfootCheckPerformed) {
        if (softfootCheckPerformed != mSoftfootCheckPerformed) {
            mSoftfootCheckPerformed = softfootCheckPerformed;

            mSoftfootCheckbox.setChecked(softfootCheckPerformed);
        }
    }

    /**
     * Replaces the shared list's contents and then refreshes the grid. extraReports must be
     * non-null, because addAll throws on null.
     */
    public void updatePhotosList(List<ReportPicture> extraReports) {
        mPhotos.clear();
        mPhotos.addAll(extraReports);

        mExtraPhotosAdapter.notifyDataSetChanged();
    }

    /**
     * Accepts only the three View visibility constants; any other int throws. The row is touched
     * only when its visibility actually changes.
     */
    public void toggleSoftFoot(int visibility) {
        switch (visibility) {
            case View.VISIBLE:
            case View.INVISIBLE:
            case View.GONE: {
                if (mSoftfootCheckRow.getVisibility() != visibility) {
                    mSoftfootCheckRow.setVisibility(visibility);
                }

                break;
            }
            default:
                throw new RuntimeException("Cannot set any other visibility than VISIBLE, INVISIBLE, or GONE");
        }
    }

    /**
     * Implemented by the host to receive card taps, trimmed name changes, softfoot toggles and
     * per-position photo add or delete requests.
     */
    public interface OnReportInformationCardChangedListener {
        void onCardClicked(ReportInformationCard card);
        void onReportNameChanged(String reportName);
        void onSoftfootCheckChanged(boolean softfootCheckPerformed);
        void onAddPhoto(int position);
        void onDeletePhoto(int position);
    }
    /**
     * Lets a second party observe name changes without implementing the full card listener.
     */
    public interface onReportNameChangeListener {
        void onReportNameChanged(String reportName);
    }
}
