/*
 * A fragment card with a switch row that turns an extended filter on or off and a seek bar that
 * picks the filter length in seconds. Seek bar progress maps to seconds with an offset of two in
 * both directions, so progress 0 reads as 2s. A user drag is reported to the
 * OnExtendedFilterCardCardChangedListener as start, update and finish events, but only while the
 * switch is checked. toggleFilter, run by a row tap, and useExtendedFilter, called by the host,
 * set the same colours, switch state and seek bar state; only the toggle notifies the listener.
 * The host-facing methods use views, so onViewCreated must have run first.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.utilities.Log;

public class ExtendedFilterCard extends FontHandlingFragment {
    public static final String TAG = ExtendedFilterCard.class.getSimpleName();
    private TextView mEnableFilterText;
    private Switch mEnableFilterSwitch;
    /**
     * Filter on/off state; the switch only mirrors it and is set from it in both toggle paths.
     */
    private boolean mUseFilter;
    private TextView mFilterLengthText;
    private TextView mFilterLengthValueText;
    private SeekBar mFilterSeekbar;
    /**
     * Last committed length in seconds. It changes when a drag ends or through
     * setExtendedFilterLength, not during a drag.
     */
    private int mFilterLength;
    private OnExtendedFilterCardCardChangedListener mOnExtendedFilterCardCardChangedListener;

    public ExtendedFilterCard() {

    }

    public void setListener(OnExtendedFilterCardCardChangedListener onExtendedFilterCardCardChangedListener) {
        mOnExtendedFilterCardCardChangedListener = onExtendedFilterCardCardChangedListener;
    }

    public static ExtendedFilterCard newInstance() {
        Bundle args = new Bundle();
        ExtendedFilterCard fragment = new ExtendedFilterCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.extended_filter_card, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);

        mEnableFilterText = (TextView) setFont(view.findViewById(R.id.enable_filter_text), FontHelper.FontStyle.BOLD);

        mEnableFilterSwitch = (Switch) view.findViewById(R.id.enable_filter_switch);
        // A tap anywhere on the row flips the filter through toggleFilter.
        view.findViewById(R.id.enable_filter_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter();
            }
        });


        mFilterLengthText = (TextView) setFont(view.findViewById(R.id.filter_length_text), FontHelper.FontStyle.BOLD);
        mFilterLengthValueText = (TextView) setFont(view.findViewById(R.id.filter_length_value), FontHelper.FontStyle.BOLD);

        mFilterSeekbar = (SeekBar) view.findViewById(R.id.filter_length_seekbar);

        mFilterSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every progress change, including ones made in code; the
                // listener only gets changes made by the user while the switch is checked.
                int seconds = convertProgressToSeconds(seekBar.getProgress());
                mFilterLengthValueText.setText(seconds + "s");
                if (fromUser) {
                    if (mOnExtendedFilterCardCardChangedListener != null && mEnableFilterSwitch.isChecked()) {
                        mOnExtendedFilterCardCardChangedListener.onSeekbarUpdated(seconds);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mOnExtendedFilterCardCardChangedListener != null && mEnableFilterSwitch.isChecked()) {
                    // Sends the length from before the drag. With 5s committed, a drag reports
                    // started(5), then updates, then finished with the new length.
                    mOnExtendedFilterCardCardChangedListener.onSeekbarStarted(mFilterLength);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Ending a drag commits the length, so mFilterLength and the label match the final
                // position.
                mFilterLength = convertProgressToSeconds(seekBar.getProgress());
                mFilterLengthValueText.setText(mFilterLength + "s");
                if (mOnExtendedFilterCardCardChangedListener != null && mEnableFilterSwitch.isChecked()) {
                    mOnExtendedFilterCardCardChangedListener.onSeekbarFinished(mFilterLength);
                }
            }
        });

    }

    private void toggleFilter() {
        Log.d(TAG, "toggleFilter()");
        // Flips the state. On gives a blue label and black length texts; off gives black and grey.
        mUseFilter = !mUseFilter;
        if (mUseFilter) {
            mEnableFilterText.setTextColor(getResources().getColor(R.color.skf_blue));
            mFilterLengthText.setTextColor(getResources().getColor(R.color.black));
            mFilterLengthValueText.setTextColor(getResources().getColor(R.color.black));
        } else {
            mEnableFilterText.setTextColor(getResources().getColor(R.color.black));
            mFilterLengthText.setTextColor(getResources().getColor(R.color.light_grey));
            mFilterLengthValueText.setTextColor(getResources().getColor(R.color.light_grey));
        }
        mEnableFilterSwitch.setChecked(mUseFilter);
        // The seek bar is disabled while the filter is off, so the length can only be dragged
        // while it is on.
        mFilterSeekbar.setEnabled(mUseFilter);

        if (mOnExtendedFilterCardCardChangedListener != null) {
            mOnExtendedFilterCardCardChangedListener.onToggledExtendedFilter(mUseFilter);
        }
    }

    public void useExtendedFilter(boolean useExtendedFilter) {
        Log.d(TAG, "useExtendedFilter("+useExtendedFilter+")");
        // Applies the same visuals as toggleFilter but does not call the listener, so a host
        // syncing its state gets no echo.
        mUseFilter = useExtendedFilter;
        if (mUseFilter) {
            mEnableFilterText.setTextColor(getResources().getColor(R.color.skf_blue));
            mFilterLengthText.setTextColor(getResources().getColor(R.color.black));
            mFilterLengthValueText.setTextColor(getResources().getColor(R.color.black));
        } else {
            mEnableFilterText.setTextColor(getResources().getColor(R.color.black));
            mFilterLengthText.setTextColor(getResources().getColor(R.color.light_grey));
            mFilterLengthValueText.setTextColor(getResources().getColor(R.color.light_grey));
        }
        mEnableFilterSwitch.setChecked(mUseFilter);
        mFilterSeekbar.setEnabled(mUseFilter);
    }

    public void setExtendedFilterLength(int seconds) {
        Log.d(TAG, "setExtendedFilterLength("+seconds+")");
        // Unchanged lengths are skipped. Otherwise 10 seconds becomes progress 8; the label is set
        // directly, and setProgress's own callback reports fromUser false, so the listener is not
        // called.
        if (seconds != mFilterLength) {
            mFilterLength = seconds;
            mFilterLengthValueText.setText(mFilterLength + "s");
            mFilterSeekbar.setProgress(convertSecondsToProgress(seconds));
        }
    }

    /**
     * Raw seek bar progress, two less than the length in seconds.
     */
    public int getProgress() {
        return mFilterSeekbar.getProgress();
    }

    /**
     * Sets raw progress without updating mFilterLength; only the label follows, through the
     * progress callback.
     */
    public void setProgress(int progress) {
        mFilterSeekbar.setProgress(progress);
    }

    private int convertProgressToSeconds(int progress) {
        // Adds the fixed offset of two: progress 0 gives 2s and progress 8 gives 10s;
        // convertSecondsToProgress undoes it.
        return progress + 2;
    }

    private int convertSecondsToProgress(int seconds) {
        return seconds - 2;
    }

    public interface OnExtendedFilterCardCardChangedListener {
        void onToggledExtendedFilter(boolean newValue);
        void onSeekbarUpdated(int seconds);
        void onSeekbarStarted(int seconds);
        void onSeekbarFinished(int seconds);
        void onCardClicked(ExtendedFilterCard extendedFilterCard);
    }
}
