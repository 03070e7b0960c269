/*
 * Shows a table of tolerances for each coupling: a header row, then one row per coupling labelled
 * A, B, C and so on, with speed, offset and angular error columns. setCouplings builds the table
 * and resets the stored values. setTolerance stores one coupling's speed and tolerances and writes
 * them into its row. A tap on a row sends that coupling's stored values to the listener through
 * onCouplingClicked. The stored arrays and the table rows share the coupling index, shifted by one
 * in the table because of the header.
 */
package com.soltador.train.views.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.train.R;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

public class MachineTrainToleranceCard extends FontHandlingFragment
{
    public static final String TAG = MachineTrainToleranceCard.class.getSimpleName();
    public static final String ARG_COUPLINGS = "ARG_COUPLINGS";

    public interface OnMachineTrainToleranceCardChangedListener
    {
        void onCardClicked(MachineTrainToleranceCard card);

        void onCouplingClicked(int coupling, String rpm, double acceptableAngleTolerance, double acceptableOffsetTolerance);
    }

    /**
     * Bound to one coupling index when it is created. It reads the arrays at click time, so it
     * reports the latest setTolerance values; before any such call, the speed is null and both
     * tolerances are 0.0. Nothing is read when no listener is set.
     */
    private class OnRowClickListener implements View.OnClickListener
    {
        private int coupling;

        public OnRowClickListener(int coupling)
        {
            this.coupling = coupling;
        }

        @Override
        public void onClick(View v)
        {
            if (mOnMachineTrainToleranceCardChangedListener != null)
            {
                String rpm = mRpms[coupling];
                double at = mAcceptableAngleTolerances[coupling];
                double ot = mAcceptableOffsetTolerances[coupling];

                mOnMachineTrainToleranceCardChangedListener.onCouplingClicked(coupling, rpm, at, ot);
            }
        }
    }

    private TableLayout mTable;
    private int mCouplings;
    /**
     * Indexed by coupling, filled by setTolerance and read by OnRowClickListener. The two
     * tolerance arrays below follow the same indexing.
     */
    private String[] mRpms;
    private double[] mAcceptableAngleTolerances;
    private double[] mAcceptableOffsetTolerances;
    private OnMachineTrainToleranceCardChangedListener mOnMachineTrainToleranceCardChangedListener;
    private ValueFormatter mValueFormatter;

    public void setListener(OnMachineTrainToleranceCardChangedListener listener)
    {
        mOnMachineTrainToleranceCardChangedListener = listener;
    }

    public static MachineTrainToleranceCard newInstance(int couplings)
    {
        Bundle args = new Bundle();

        args.putInt(ARG_COUPLINGS, couplings);

        MachineTrainToleranceCard rval = new MachineTrainToleranceCard();

        rval.setArguments(args);

        return rval;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mValueFormatter = ValueFormatter.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.machine_train_tolerances_card, container, false);

        mTable = (TableLayout) view.findViewById(R.id.table);

        // Builds the header and coupling rows in the freshly inflated table before the view is
        // returned.
        setCouplings(getArguments().getInt(ARG_COUPLINGS));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Taps on the card itself report onCardClicked. Coupling rows have their own click
        // listeners, so taps on them report onCouplingClicked instead.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mOnMachineTrainToleranceCardChangedListener != null)
                {
                    mOnMachineTrainToleranceCardChangedListener.onCardClicked(MachineTrainToleranceCard.this);
                }
            }
        });

        View title = view.findViewById(R.id.title);

        setFont(title, FontHelper.FontStyle.MEDIUM);
    }

    public void setTolerance(int coupling, String rpm, double acceptableAngleTolerance,
        double acceptableOffsetTolerance)
    {
        Log.d(TAG, "setTolerance(" + coupling + ", " + rpm + ", " + acceptableAngleTolerance + ", " + acceptableOffsetTolerance + ")");

        // Row 0 of the table is the header
        if (coupling + 1 >= mTable.getChildCount())
            return;

        // Out-of-range indexes stop at the guard above. With three couplings the table has four
        // children, so coupling 2 uses row 3, while coupling 3 gives 4, which fails the check and
        // returns with nothing stored.
        mRpms[coupling] = rpm;
        mAcceptableAngleTolerances[coupling] = acceptableAngleTolerance;
        mAcceptableOffsetTolerances[coupling] = acceptableOffsetTolerance;

        View row = mTable.getChildAt(coupling + 1);

        TextView speedText = (TextView) row.findViewById(R.id.speed);

        speedText.setText(rpm);

        TextView offsetText = (TextView) row.findViewById(R.id.offset);

        // Offset and angle are formatted by ValueFormatter for display only. The arrays keep the
        // values exactly as passed.
        offsetText.setText(mValueFormatter.fromOffsetValue(acceptableOffsetTolerance, false));

        TextView angleText = (TextView) row.findViewById(R.id.angular_error);

        angleText.setText(mValueFormatter.fromAngleValue(acceptableAngleTolerance, false));
    }

    /**
     * Rebuilds the whole table and clears all stored speeds and tolerances. A call with the
     * current count on an already built table returns early and keeps everything. Needs the view
     * created, because mTable is used.
     */
    public void setCouplings(int couplings)
    {
        Log.d(TAG, "setCouplings(" + couplings + ")");

        if (couplings == mCouplings && mTable.getChildCount() == couplings + 1)
        {
            return;
        }

        mCouplings = couplings;

        // New arrays drop every earlier entry: speeds become null and tolerances 0.0 until
        // setTolerance fills them again.
        mRpms = new String[couplings];
        mAcceptableAngleTolerances = new double[couplings];
        mAcceptableOffsetTolerances = new double[couplings];

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Everything is removed, header included, and a new header is added first. This keeps row
        // 0 as the header that setTolerance skips.
        mTable.removeAllViews();

        View row = inflater.inflate(R.layout.machine_train_tolerance_header, mTable, false);
        TextView coupling = (TextView) row.findViewById(R.id.coupling);

        setFont(coupling, FontHelper.FontStyle.BOLD);

        // The coupling format string is filled with an empty value and trimmed, leaving the bare
        // label for the header column.
        coupling.setText(getString(R.string.CouplingKey, "").trim());

        TextView speed = (TextView) row.findViewById(R.id.speed);

        setFont(speed, FontHelper.FontStyle.BOLD);

        TextView offsetText = (TextView) row.findViewById(R.id.offset);

        setFont(offsetText, FontHelper.FontStyle.BOLD);

        // The offset and angular error headers carry the current units from ValueFormatter. The
        // speed header keeps the text from the inflated layout.
        offsetText.setText(getString(R.string.ToleranceOffsetKey, mValueFormatter.getOffsetUnit()));

        TextView angularText = (TextView) row.findViewById(R.id.angular_error);

        setFont(angularText, FontHelper.FontStyle.BOLD);

        angularText.setText(getString(R.string.ToleranceAngularErrorKey, mValueFormatter.getAngleUnit()));

        mTable.addView(row);

        for (int i = 0; i < mCouplings; i++)
        {
            row = inflater.inflate(R.layout.machine_train_tolerance_row, mTable, false);
            // Row i sits at table index i + 1 and reports coupling i when tapped. Its speed,
            // offset and angle cells stay as inflated until setTolerance writes them.
            row.setOnClickListener(new OnRowClickListener(i));

            String couplingStr = Character.toString((char) ('A' + i));

            coupling = (TextView) row.findViewById(R.id.coupling);

            setFont(coupling, FontHelper.FontStyle.BOLD);

            coupling.setText(couplingStr);

            speed = (TextView) row.findViewById(R.id.speed);

            setFont(speed, FontHelper.FontStyle.BOLD);

            offsetText = (TextView) row.findViewById(R.id.offset);

            setFont(offsetText, FontHelper.FontStyle.BOLD);

            angularText = (TextView) row.findViewById(R.id.angular_error);

            setFont(angularText, FontHelper.FontStyle.BOLD);

            mTable.addView(row);
        }
    }
}
