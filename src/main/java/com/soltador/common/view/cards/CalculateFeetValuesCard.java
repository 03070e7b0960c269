/*
 * A form card that collects eight offset readings (NdeS, DeS, DeM and NdeM, each vertical and
 * horizontal) plus two distances, and from them computes correction values for two feet in each
 * plane. User edits arrive through onValueChanged, which routes each input to its update method. A
 * changed value is stored, the listener is told through onNewValues, and valuesUpdated then
 * recomputes the feet and enables the Calculate button only once every input is set and both
 * distances are positive. The public setters take the same path, but they also write the value
 * into its input field and skip the listener; setMFeet supplies a third distance that has no input
 * field. Double.MAX_VALUE marks an input not yet given.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.SKFEditText;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

/**
 * Information card for showing input values of final calculation step
 */
public class CalculateFeetValuesCard extends FontHandlingFragment implements SKFEditText.ISKFEditText {
    public final static String TAG = CalculateFeetValuesCard.class.getSimpleName();

    private OnCalculateFeetValuesCardChangedListener mListener;

    /**
     * Double.MAX_VALUE means not yet entered, and valuesUpdated treats any input still holding it
     * as missing.
     */
    private double mSFeet = Double.MAX_VALUE;
    private double mSToM = Double.MAX_VALUE;
    /**
     * Set only through setMFeet, and valuesUpdated does not check it.
     */
    private double mMFeet = Double.MAX_VALUE;

    private double mNdesVertical = Double.MAX_VALUE;
    private double mDesVertical = Double.MAX_VALUE;
    private double mDemVertical = Double.MAX_VALUE;
    private double mNdemVertical = Double.MAX_VALUE;

    private double mNdesHorizontal = Double.MAX_VALUE;
    private double mDesHorizontal = Double.MAX_VALUE;
    private double mDemHorizontal = Double.MAX_VALUE;
    private double mNdemHorizontal = Double.MAX_VALUE;

    /**
     * Results of calculateTargetValues; they stay 0 until the first recomputation and are read
     * through the getters.
     */
    double mVerticalFoot1;
    double mVerticalFoot2;

    double mHorizontalFoot1;
    double mHorizontalFoot2;

    private SKFEditText mSFeetInput;
    private SKFEditText mSToMInput;

    private SKFEditText mNdesVerticalInput;
    private SKFEditText mDesVerticalInput;
    private SKFEditText mDemVerticalInput;
    private SKFEditText mNdemVerticalInput;

    private SKFEditText mNdesHorizontalInput;
    private SKFEditText mDesHorizontalInput;
    private SKFEditText mDemHorizontalInput;
    private SKFEditText mNdemHorizontalInput;

    private float mToleranceMaxValue;

    private int mMaxFractions = 2;

    private ButtonRectangle mCalculate;

    public static CalculateFeetValuesCard newInstance() {
        Bundle args = new Bundle();

        CalculateFeetValuesCard fragment = new CalculateFeetValuesCard();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs before the view exists, so the unit-dependent limits are ready before the inputs are
     * wired up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ValueFormatter vf = ValueFormatter.getInstance(getActivity());

        // The maximum tolerance is read from a float dimension resource chosen by the resolved
        // display unit: the imperial resource for thou or mils, and the metric one for metric or
        // any other unit.
        TypedValue floatToleranceMaxValue = new TypedValue();
        switch (vf.resolveSystemDefaultUnit(vf.getDisplayUnit())) {
            case IMPERIAL_THOU:
            case IMPERIAL_MILS:
                getResources().getValue(R.dimen.custom_tolerance_max_value__target_imp, floatToleranceMaxValue, true);
                break;
            case METRIC:
            default:
                getResources().getValue(R.dimen.custom_tolerance_max_value_metric, floatToleranceMaxValue, true);
                break;
        }
        mToleranceMaxValue = floatToleranceMaxValue.getFloat();

        // Metric allows two decimal places; any other resolved unit allows one.
        if (vf.resolveSystemDefaultUnit() == ValueFormatter.DisplayUnit.METRIC) {
            mMaxFractions = 2;
        } else {
            mMaxFractions = 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calculate_feet_values_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = (TextView) setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        // The heading is formatted with the current offset unit so the user sees which unit to
        // type in.
        title.setText(getString(R.string.FeetValuesHeaderKey, ValueFormatter.getInstance(getActivity()).getOffsetUnit()));

        mNdesVerticalInput = (SKFEditText) view.findViewById(R.id.ndes_vertical_input);
        // Each input reports its edits to this card's onValueChanged.
        mNdesVerticalInput.registerListener(this);

        mDesVerticalInput = (SKFEditText) view.findViewById(R.id.des_vertical_input);
        mDesVerticalInput.registerListener(this);

        mDemVerticalInput = (SKFEditText) view.findViewById(R.id.dem_vertical_input);
        mDemVerticalInput.registerListener(this);

        mNdemVerticalInput = (SKFEditText) view.findViewById(R.id.ndem_vertical_input);
        mNdemVerticalInput.registerListener(this);

        mNdesHorizontalInput = (SKFEditText) view.findViewById(R.id.ndes_horizontal_input);
        mNdesHorizontalInput.registerListener(this);

        mDesHorizontalInput = (SKFEditText) view.findViewById(R.id.des_horizontal_input);
        mDesHorizontalInput.registerListener(this);

        mDemHorizontalInput = (SKFEditText) view.findViewById(R.id.dem_horizontal_input);
        mDemHorizontalInput.registerListener(this);

        mNdemHorizontalInput = (SKFEditText) view.findViewById(R.id.ndem_horizontal_input);
        mNdemHorizontalInput.registerListener(this);

        mSFeetInput = (SKFEditText) view.findViewById(R.id.s_feet);
        mSFeetInput.registerListener(this);

        mSToMInput = (SKFEditText) view.findViewById(R.id.s_to_m);
        mSToMInput.registerListener(this);

        mCalculate = (ButtonRectangle) setFont(view.findViewById(R.id.calculate_button), FontHelper.FontStyle.BOLD);
        mCalculate.setRippleSpeed(60f);
        // The button stays disabled until valuesUpdated finds a full, valid set of inputs.
        mCalculate.setEnabled(false);

        mCalculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // No results are passed; the listener reads them through the getters.
                    mListener.onCalculatePressed();
                }
            }
        });


        setFont(view.findViewById(R.id.hint), FontHelper.FontStyle.LIGHT);
    }

    @Override
    public void onValueChanged(SKFEditText view, String title, double value) {
        Log.v(TAG, "onValueChanged() " + title + " " + value);

        // The reporting view is matched against the ten stored fields, and the title is only
        // logged. A view that matches none of them is ignored.
        if (mNdesVerticalInput.equals(view)) {
            updateNdeSVertical(value);
        } else if (mDesVerticalInput.equals(view)) {
            updateDeSVertical(value);
        } else if (mDemVerticalInput.equals(view)) {
            updateDeMVertical(value);
        } else if (mNdemVerticalInput.equals(view)) {
            updateNdeMVertical(value);
        } else if (mNdesHorizontalInput.equals(view)) {
            updateNdeSHorizontal(value);
        } else if (mDesHorizontalInput.equals(view)) {
            updateDeSHorizontal(value);
        } else if (mDemHorizontalInput.equals(view)) {
            updateDeMHorizontal(value);
        } else if (mNdemHorizontalInput.equals(view)) {
            updateNdeMHorizontal(value);
        } else if (mSFeetInput.equals(view)) {
            updateSFeet(value);
        } else if (mSToMInput.equals(view)) {
            updateStoM(value);
        }
    }

    /**
     * Focus changes from the inputs need no handling here.
     */
    @Override
    public void onFocusChanged(SKFEditText view, boolean hasFocus) {

    }

    /**
     * The listener is told before the foot values and button are refreshed, so during onNewValues
     * the foot getters still return the previous results.
     */
    private void notifyChangeListenerAndValuesUpdated() {
        if (mListener != null) {
            mListener.onNewValues(CalculateFeetValuesCard.this);
        }
        valuesUpdated();
    }

    private void updateNdeSVertical(double newOffset) {
        Log.v(TAG, "updateNdeSVertical(" + newOffset + ")");
        // Equal values are dropped, so a repeated report of the same number neither notifies the
        // listener nor recomputes.
        if (newOffset != mNdesVertical) {
            mNdesVertical = newOffset;
            notifyChangeListenerAndValuesUpdated();
        }
    }

    private void updateDeSVertical(double newOffset) {
        Log.v(TAG, "updateDeSVertical(" + newOffset + ")");
        if (newOffset != mDesVertical) {
            mDesVertical = newOffset;
            notifyChangeListenerAndValuesUpdated();
        }
    }

    private void updateDeMVertical(double newOffset) {
        Log.v(TAG, "updateDeMVertical(" + newOffset + ")");
        if (newOffset != mDemVertical) {
            mDemVertical = newOffset;
            notifyChangeListenerAndValuesUpdated();
        }
    }

    private void updateNdeMVertical(double newOffset) {
        Log.v(TAG, "updateNdeMHighTemp(" + newOffset + ")");
        if (newOffset != mNdemVertical) {
            mNdemVertical = newOffset;
            notifyChangeListenerAndValuesUpdated();
        }
    }


    private void updateNdeSHorizontal(double newOffset) {
        Log.v(TAG, "updateNdeSHorizontal(" + newOffset + ")");
        if (newOffset != mNdesHorizontal) {
            mNdesHorizontal = newOffset;
            notifyChangeListenerAndValuesUpdated();
        }
    }

    private void updateDeSHorizontal(double newOffset) {
        Log.v(TAG, "updateDeSHorizontal(" + newOffset + ")");
        if (newOffset != mDesHorizontal) {
            mDesHorizontal = newOffset;
            notifyChangeListenerAndValuesUpdated();
        }
    }

    private void updateDeMHorizontal(double newOffset) {
        Log.v(TAG, "updateDeMHorizontal(" + newOffset + ")");
        if (newOffset != mDemHorizontal) {
            mDemHorizontal = newOffset;
            notifyChangeListenerAndValuesUpdated();
        }
    }

    private void updateNdeMHorizontal(double newOffset) {
        Log.v(TAG, "updateNdeMHorizontal(" + newOffset + ")");
        if (newOffset != mNdemHorizontal) {
            mNdemHorizontal = newOffset;
            notifyChangeListenerAndValuesUpdated();
        }
    }

    /**
     * The S distance is the divisor in calculateTargetValues, which is why valuesUpdated also
     * requires it to be greater than zero.
     */
    private void updateSFeet(double newDistance) {
        Log.v(TAG, "updateSFeet(" + newDistance + ")");
        if (newDistance != mSFeet) {
            mSFeet = newDistance;
            notifyChangeListenerAndValuesUpdated();
        }
    }

    private void updateStoM(double newDistance) {
        Log.v(TAG, "updateStoM(" + newDistance + ")");
        if (newDistance != mSToM) {
            mSToM = newDistance;
            notifyChangeListenerAndValuesUpdated();
        }
    }

    /**
     * Recomputes the foot values on every call, even while some inputs still hold
     * Double.MAX_VALUE, and then sets the button; only the button depends on completeness. For
     * example, with all eight offsets entered, SFeet 100 and SToM 0, the button stays disabled
     * because both distances must be positive.
     */
    private void valuesUpdated() {
        Log.v(TAG, "valuesUpdated()");
        // Offsets only need to be entered, so zero and negative readings count as valid.
        boolean verticalsOK = mNdesVertical != Double.MAX_VALUE &&
                mDesVertical != Double.MAX_VALUE &&
                mDemVertical != Double.MAX_VALUE &&
                mNdemVertical != Double.MAX_VALUE;
        boolean horizontalsOK = mNdesHorizontal != Double.MAX_VALUE &&
                mDesHorizontal != Double.MAX_VALUE &&
                mDemHorizontal != Double.MAX_VALUE &&
                mNdemHorizontal != Double.MAX_VALUE;
        // Distances must also be positive, since SFeet is a divisor and both distances place the
        // feet.
        boolean distanceOK = (mSFeet != Double.MAX_VALUE && mSFeet > 0) &&
                (mSToM != Double.MAX_VALUE && mSToM > 0);

        Log.v(TAG, "Vertical: NDES: " + mNdesVertical + " Des: " + mDesVertical + " DeM: " + mDemVertical + " Ndem: " + mNdemVertical);
        Log.v(TAG, "Horizontal: NDES: " + mNdesHorizontal + " Des: " + mDesHorizontal + " DeM: " + mDemHorizontal + " Ndem: " + mNdemHorizontal);
        Log.v(TAG, "Distances: SFEET: " + mSFeet + " SToM: " + mSToM);

        calculateTargetValues();

        boolean enable = verticalsOK && horizontalsOK && distanceOK;

        // Re-evaluated on every change, so the button turns off again if a distance is later set
        // to zero.
        mCalculate.setEnabled(enable);
    }

    /**
     * Derives a slope from the DeS and NdeS readings over the S distance and extends it to each
     * foot position. Each foot value is that projected line minus the foot's own reading. Example:
     * with DeS 0.10, NdeS 0.30 and SFeet 100, the slope is (0.10-0.30)/100 = -0.002. With SToM
     * 200, MFeet 150, DeM 0.05 and NdeM 0.00, the first foot is 0.10 + (-0.002*200) - 0.05 = -0.35
     * and the second is 0.10 + (-0.002*350) - 0.00 = -0.60.
     */
    private void calculateTargetValues() {
        Log.v(TAG, "calculateTargetValues()");
        double desDemVerticalDiff = mDesVertical - mNdesVertical;
        double desDemVerticalDiffPerUnit = desDemVerticalDiff / mSFeet;

        double desDemHorizontalDiff = mDesHorizontal - mNdesHorizontal;
        double desDemHorizontalDiffPerUnit = desDemHorizontalDiff / mSFeet;

        // The first foot lies SToM past the DeS point and the second a further MFeet beyond it;
        // the vertical and horizontal planes use the same distances.
        mVerticalFoot1 = mDesVertical + (desDemVerticalDiffPerUnit * mSToM) - mDemVertical;
        mVerticalFoot2 = mDesVertical + (desDemVerticalDiffPerUnit * (mSToM + mMFeet)) - mNdemVertical;
        mHorizontalFoot1 = mDesHorizontal + (desDemHorizontalDiffPerUnit * mSToM) - mDemHorizontal;
        mHorizontalFoot2 = mDesHorizontal + (desDemHorizontalDiffPerUnit * (mSToM + mMFeet)) - mNdemHorizontal;
    }

    public void setListener(OnCalculateFeetValuesCardChangedListener feetValuesCardListener) {
        mListener = feetValuesCardListener;
    }

    /**
     * Each input getter returns Double.MAX_VALUE for an input not yet entered.
     */
    public double getNdeSVertical() {
        return mNdesVertical;
    }

    public double getDeSVertical() {
        return mDesVertical;
    }

    public double getDeMVertical() {
        return mDemVertical;
    }

    public double getNdeMVertical() {
        return mNdemVertical;
    }


    public double getNdeSHorizontal() {
        return mNdesHorizontal;
    }

    public double getDeSHorizontal() {
        return mDesHorizontal;
    }

    public double getDeMHorizontal() {
        return mDemHorizontal;
    }

    public double getNdeMHorizontal() {
        return mNdemHorizontal;
    }


    public double getSFeet() {
        return mSFeet;
    }

    public double getStoM() {
        return mSToM;
    }

    /**
     * These reflect the latest recomputation; until every input is set and setMFeet has been
     * called, they are derived from the Double.MAX_VALUE marker.
     */
    public double getVerticalFoot1() {
        return mVerticalFoot1;
    }


    public double getVerticalFoot2() {
        return mVerticalFoot2;
    }


    public double getHorizontalFoot1() {
        return mHorizontalFoot1;
    }


    public double getHorizontalFoot2() {
        return mHorizontalFoot2;
    }


    /**
     * Programmatic counterpart of the user-edit path: it needs the view created, updates the field
     * and recomputes, but does not call onNewValues. Because the value is stored before setValue,
     * any report back through onValueChanged finds an equal value and stops there.
     */
    public void setNdeSVertical(double offset) {
        Log.v(TAG, "setNdeSVertical(" + offset + ")");
        if (mNdesVertical != offset) {
            mNdesVertical = offset;
            mNdesVerticalInput.setValue(offset);
            valuesUpdated();
        }
    }

    public void setDeSVertical(double offset) {
        Log.v(TAG, "setDeSVertical(" + offset + ")");
        if (mDesVertical != offset) {
            mDesVertical = offset;
            mDesVerticalInput.setValue(offset);
            valuesUpdated();
        }
    }

    public void setDeMVertical(double offset) {
        Log.v(TAG, "setDeMVertical(" + offset + ")");
        if (mDemVertical != offset) {
            mDemVertical = offset;
            mDemVerticalInput.setValue(offset);
            valuesUpdated();
        }
    }

    public void setNdeMVertical(double offset) {
        Log.v(TAG, "setNdeMVertical(" + offset + ")");
        if (mNdemVertical != offset) {
            mNdemVertical = offset;
            mNdemVerticalInput.setValue(offset);
            valuesUpdated();
        }
    }

    public void setNdeSHorizontal(double offset) {
        Log.v(TAG, "setNdeSHorizontal(" + offset + ")");
        if (mNdesHorizontal != offset) {
            mNdesHorizontal = offset;
            mNdesHorizontalInput.setValue(offset);
            valuesUpdated();
        }
    }

    public void setDeSHorizontal(double offset) {
        Log.v(TAG, "setDeSHorizontal(" + offset + ")");
        if (mDesHorizontal != offset) {
            mDesHorizontal = offset;
            mDesHorizontalInput.setValue(offset);
            valuesUpdated();
        }
    }

    public void setDeMHorizontal(double offset) {
        Log.v(TAG, "setDeMHorizontal(" + offset + ")");
        if (mDemHorizontal != offset) {
            mDemHorizontal = offset;
            mDemHorizontalInput.setValue(offset);
            valuesUpdated();
        }
    }

    public void setNdeMHorizontal(double offset) {
        Log.v(TAG, "setNdeMHorizontal(" + offset + ")");
        if (mNdemHorizontal != offset) {
            mNdemHorizontal = offset;
            mNdemHorizontalInput.setValue(offset);
            valuesUpdated();
        }
    }


    /**
     * Same pattern as the offset setters; a value of zero or less keeps the button disabled.
     */
    public void setSFeet(double distance) {
        Log.v(TAG, "setSFeet(" + distance + ")");
        if (mSFeet != distance) {
            mSFeet = distance;
            mSFeetInput.setValue(distance);
            valuesUpdated();
        }
    }

    /**
     * Has no input field and does not touch the button. It only recomputes the foot values, so it
     * works even before the view exists.
     */
    public void setMFeet(double distance) {
        Log.v(TAG, "setMFeet(" + distance + ")");
        if (distance != mMFeet) {
            mMFeet = distance;
            calculateTargetValues();
        }

    }

    /**
     * Same pattern as setSFeet; this distance places the first foot in calculateTargetValues.
     */
    public void setSToM(double distance) {
        Log.v(TAG, "setSToM(" + distance + ")");
        if (mSToM != distance) {
            mSToM = distance;
            mSToMInput.setValue(distance);
            valuesUpdated();
        }
    }

    /**
     * onNewValues fires on user edits that change a value, and onCalculatePressed fires on a tap
     * of the enabled button.
     */
    public interface OnCalculateFeetValuesCardChangedListener {

        void onFocusChanged(boolean hasFocus);

        void onCardClicked(CalculateFeetValuesCard view);

        void onNewValues(CalculateFeetValuesCard calculateFeetValuesCard);

        void onCalculatePressed();
    }
}
