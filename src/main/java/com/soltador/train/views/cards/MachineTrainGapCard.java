/*
 * Shows one editable diameter field per coupling, labelled A, B, C and so on, and keeps the
 * entered values in step with a listener. The count and starting diameters come from the fragment
 * arguments: onCreateView builds the rows through setCouplings and then fills them with
 * setDiameter. When a field loses focus, its text is parsed, converted with ValueFormatter, stored
 * and reported through onDiameterChanged. The shared mHasFocus flag makes the listener hear
 * onFocusChanged only when focus enters or leaves the whole group of fields. setCouplings must run
 * before setDiameter, because it creates both the inputs and the stored diameters.
 */
package com.soltador.train.views.cards;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.UnitTextHelper;
import com.soltador.train.R;
import com.soltador.utilities.CustomToleranceFilter;
import com.soltador.utilities.Log;
import com.soltador.utilities.SafeConverter;
import com.soltador.utilities.ValueFormatter;

public class MachineTrainGapCard extends FontHandlingFragment
{
    public static final String TAG = MachineTrainGapCard.class.getSimpleName();
    private static final String ARG_COUPLINGS = "ARG_COUPLINGS";
    private static final String ARG_DIAMETERS = "ARG_DIAMETERS";

    public interface OnMachineTrainGapCardChangedListener
    {
        void onCardClicked(MachineTrainGapCard card);

        void onDiameterChanged(int coupling, double diameter);

        void onFocusChanged(boolean hasFocus);
    }

    /**
     * Base focus handler for one input, where index tells which coupling the field belongs to. It
     * reports the focus state of the whole group, not of the single field. It checks every input
     * and compares the result with mHasFocus, so onFocusChanged fires only on a change, for
     * example from false to true when the first field gains focus.
     */
    public class FocusListener implements View.OnFocusChangeListener
    {
        private int index = -1;

        public FocusListener(int index)
        {
            this.index = index;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            boolean hasAnyFocus = false;

            for (int i = 0; i < mInputs.length; i++)
            {
                if (mInputs[i].hasFocus())
                {
                    hasAnyFocus = true;

                    break;
                }
            }

            if (hasAnyFocus != mHasFocus)
            {
                mHasFocus = hasAnyFocus;

                if (mOnMachineTrainGapCardChangedListener != null)
                {
                    mOnMachineTrainGapCardChangedListener.onFocusChanged(mHasFocus);
                }
            }
        }

        public int getIndex()
        {
            return index;
        }
    }

    private LinearLayout mContainer;
    private EditText[] mInputs;
    private int mCouplings;
    /**
     * Last stored value for each coupling, in the unit returned by toDistanceValue. NaN marks a
     * coupling that has not been set yet.
     */
    private double[] mDiameters;
    private OnMachineTrainGapCardChangedListener mOnMachineTrainGapCardChangedListener;
    /**
     * True while any input holds focus. It is written only by FocusListener.
     */
    private boolean mHasFocus;
    private ValueFormatter mValueFormatter;

    public void setListener(OnMachineTrainGapCardChangedListener listener)
    {
        mOnMachineTrainGapCardChangedListener = listener;
    }

    public static MachineTrainGapCard newInstance(int couplings, double[] diameters)
    {
        Bundle args = new Bundle();

        args.putInt(ARG_COUPLINGS, couplings);
        args.putDoubleArray(ARG_DIAMETERS, diameters);

        MachineTrainGapCard rval = new MachineTrainGapCard();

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
        View view = inflater.inflate(R.layout.machine_train_gap_card, container, false);

        mContainer = (LinearLayout) view.findViewById(R.id.container);

        // Clearing mInputs defeats the early return in setCouplings. The rows are then always
        // built for this newly inflated view, even when the count equals the one kept from before.
        mInputs = null;
        setCouplings(getArguments().getInt(ARG_COUPLINGS));

        double[] values = getArguments().getDoubleArray(ARG_DIAMETERS);

        // Reads values by coupling index, so the diameters argument needs at least as many entries
        // as the coupling count.
        for (int i = 0; i < mCouplings; i++)
        {
            setDiameter(i, values[i]);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mOnMachineTrainGapCardChangedListener != null)
                {
                    mOnMachineTrainGapCardChangedListener.onCardClicked(MachineTrainGapCard.this);
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void setCouplings(int couplings)
    {
        Log.d(TAG, "setCouplings(" + couplings + ")");

        // The same count with inputs already built keeps the rows and stored diameters. Any other
        // call discards both, so callers must set the diameters again afterwards.
        if (couplings == mCouplings && mInputs != null)
        {
            return;
        }

        mCouplings = couplings;

        if (mContainer.getChildCount() > 0)
        {
            mContainer.removeAllViews();
        }

        // Every slot starts at NaN. Double.compare treats NaN as equal to NaN, so a later
        // setDiameter with NaN leaves the field untouched, while any real number gets written.
        mDiameters = new double[couplings];

        for (int i = 0; i < mDiameters.length; i++)
        {
            mDiameters[i] = Double.NaN;
        }

        mInputs = new EditText[couplings];

        String unit = UnitTextHelper.getDistanceUnitText(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < couplings; i++)
        {
            // Labels count up from 'A' by index; for example, three couplings give A, B and C.
            String coupling = Character.toString((char) ('A' + i));
            View row = inflater.inflate(R.layout.machine_train_gap_row, mContainer, false);

            // The last row hides its divider, so dividers appear only between rows.
            if (i == couplings - 1)
            {
                View divider = row.findViewById(R.id.divider);

                divider.setVisibility(View.GONE);
            }

            TextView text = (TextView) row.findViewById(R.id.text);

            setFont(text, FontHelper.FontStyle.BOLD);

            text.setText(getString(R.string.MachineInfoCouplingDiameterKey, coupling));

            mInputs[i] = (EditText) row.findViewById(R.id.input);

            setFont(mInputs[i], FontHelper.FontStyle.LIGHT);

            TextView unitText = (TextView) row.findViewById(R.id.unit);

            setFont(unitText, FontHelper.FontStyle.LIGHT);

            unitText.setText(unit);

            mContainer.addView(row);
        }

        // Any display unit other than METRIC counts as imperial here.
        boolean isImperial = (mValueFormatter.resolveSystemDefaultUnit() != ValueFormatter.DisplayUnit.METRIC);

        for (int i = 0; i < mInputs.length; i++)
        {
            mInputs[i].setOnFocusChangeListener(new FocusListener(i)
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // Only focus loss commits the typed value. Gaining focus just updates the
                    // group focus state through super.
                    if (!hasFocus)
                    {
                        int i = getIndex();
                        String text = mInputs[i].getText().toString().trim();
                        float value = SafeConverter.safeStringToFloat(text);

                        // Converts the displayed number into the stored unit before it is compared
                        // with the old diameter.
                        double diameter = mValueFormatter.toDistanceValue(value);

                        updateDiameter(i, diameter);
                    }

                    // Runs after the diameter update, so the listener gets onDiameterChanged
                    // before any onFocusChanged caused by the same focus loss.
                    super.onFocusChange(v, hasFocus);
                }
            });

            // Imperial input accepts decimals, metric input whole numbers only
            if (isImperial)
            {
                // Allows no sign but allows a decimal point. The filters cap the text at six
                // characters and pass it through CustomToleranceFilter with the range 0.00 to
                // 999.99.
                mInputs[i].setKeyListener(DigitsKeyListener.getInstance(false, true));
                mInputs[i].setFilters(new InputFilter[] {new InputFilter.LengthFilter(6), new CustomToleranceFilter(0.00f, 999.99f)});
            }
            else
            {
                mInputs[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }
    }

    /**
     * Commits a value typed by the user. If it compares equal to the stored value, nothing happens
     * and the typed text is left as it is. Otherwise the value is stored, reported through
     * onDiameterChanged, and then written back into the field as fromDistanceValue formats it.
     */
    private void updateDiameter(int index, double diameter)
    {
        Log.d(TAG, "updateDiameter(" + index + ", " + diameter + ")");

        if (Double.compare(diameter, mDiameters[index]) != 0)
        {
            mDiameters[index] = diameter;

            if (mOnMachineTrainGapCardChangedListener != null)
            {
                mOnMachineTrainGapCardChangedListener.onDiameterChanged(index, diameter);
            }

            mInputs[index].setText(mValueFormatter.fromDistanceValue(diameter, false));
        }
    }

    /**
     * Sets a diameter from outside without calling the listener, unlike updateDiameter. An index
     * at or past the number of inputs is ignored. The text is rewritten only when the value
     * differs from the stored one under Double.compare.
     */
    public void setDiameter(int coupling, double diameter)
    {
        Log.d(TAG, "setDiameter(" + coupling + ", " + diameter + ")");

        if (coupling >= mInputs.length)
        {
            return;
        }

        if (Double.compare(diameter, mDiameters[coupling]) != 0)
        {
            mDiameters[coupling] = diameter;
            mInputs[coupling].setText(mValueFormatter.fromDistanceValue(diameter, false));
        }
    }
}
