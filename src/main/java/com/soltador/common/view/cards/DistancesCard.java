/*
 * A fragment card where the user types four lengths on a keyboard built into its own layout
 * instead of the system soft input. Each SKFEditText reports edits through onValueChanged, which
 * routes them to a per-field update method. That method saves the value as a string in the default
 * shared preferences and, when it differs from the cached double, tells the
 * OnDistancesCardChangedListener. The setLength methods go the other way, pushing host values into
 * the cache and the field. Focus flags from onFocusChanged are merged into one card-level focus
 * state. The setters and setUsesTksa71 use views, so onViewCreated must have run first.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.SKFEditText;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.util.ArrayList;

public class DistancesCard extends FontHandlingFragment implements SKFEditText.ISKFEditText{
    public static final String TAG = DistancesCard.class.getSimpleName();
    /**
     * Arguments key under which newInstance stores the mirrored-layout flag for onCreate to read
     * back.
     */
    protected static final String ARG_REVERSE_SIDE = "ARG_REVERSE_SIDE";

    private OnDistancesCardChangedListener mListener;

    /**
     * When true, onViewCreated mirrors the image and reverses the order of the length setters.
     */
    private boolean mReversed;

    private SKFEditText mLengthStoC;
    private SKFEditText mLengthCtoM;
    private SKFEditText mLengthMtoF1;
    private SKFEditText mLengthF1toF2;
    /**
     * Focus flags set by onFocusChanged, one per field; their OR is the card focus state.
     */
    protected boolean mStoChasFocus;
    protected boolean mCtoMhasFocus;
    protected boolean mMtoF1hasFocus;
    protected boolean mF1toF2hasFocus;

    /**
     * Cached distances; they start at 0.0, so a first user value of 0 matches the cache and does
     * not notify the listener.
     */
    private double mDistanceStoC;
    private double mDistanceCtoM;
    private double mDistanceMtoF1;
    private double mDistanceF1toF2;

    private ImageView mImageView;

    /**
     * Last combined focus state sent to the listener, kept so that only changes are reported.
     */
    protected boolean mHasFocus;

    public DistancesCard() {}

    /**
     * The flag goes into the arguments bundle rather than a field, so it is still there when the
     * framework re-creates the fragment.
     */
    public static DistancesCard newInstance(boolean reverseSide) {
        Log.v(TAG, "newInstance()");
        Bundle args = new Bundle();
        args.putBoolean(ARG_REVERSE_SIDE, reverseSide);
        DistancesCard fragment = new DistancesCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");

        // Without arguments, or without the key, mReversed stays false and the normal layout is
        // used.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_REVERSE_SIDE)) {
                mReversed = getArguments().getBoolean(ARG_REVERSE_SIDE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView()");
        return inflater.inflate(R.layout.distances_card, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(TAG, "onViewCreated()");
        // A tap on the card root is forwarded to the listener so the host can react to the card as
        // a whole.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCardClicked(DistancesCard.this);
                }
            }
        });

        setFont(view.findViewById(R.id.distances_title), FontHelper.FontStyle.MEDIUM);

        // One keyboard serves all four fields; each touch handler below points it at the touched
        // field.
        final MyKeyboard keyboard = (MyKeyboard) view.findViewById(R.id.keyboard);

        mImageView = (ImageView) view.findViewById(R.id.distances_image);


        // The decimal point key is hidden for metric units and shown otherwise.
        if (ValueFormatter.isMetricUnit(getActivity())) {
            ((Button) view.findViewById(R.id.button_decimal_point)).setVisibility(View.INVISIBLE);
        } else {
            ((Button) view.findViewById(R.id.button_decimal_point)).setVisibility(View.VISIBLE);
        }

        mLengthStoC = (SKFEditText) view.findViewById(R.id.length_one);
        mLengthStoC.registerListener(this);
        // Selectable text with the soft input suppressed lets the field take focus and show a
        // cursor without the system keyboard appearing.
        mLengthStoC.setTextIsSelectable(true);
        mLengthStoC.setShowSoftInputOnFocus(false);
        mLengthStoC.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The field's own input connection is handed to the keyboard so its keys write
                // into this field. Returning false lets the normal touch handling, such as focus
                // and cursor placement, still run.
                InputConnection connection = mLengthStoC.onCreateInputConnection(new EditorInfo());
                keyboard.setInputConnection(connection);
                // For the first and fourth fields the plus and minus keys are hidden; the second
                // and third fields show them.
                keyboard.setVisibility(View.VISIBLE);
                ((Button) view.findViewById(R.id.button_minus)).setVisibility(View.INVISIBLE);
                ((Button) view.findViewById(R.id.button_plus)).setVisibility(View.INVISIBLE);
                return false;
            }
        });
        mLengthCtoM = (SKFEditText) view.findViewById(R.id.length_two);
        mLengthCtoM.registerListener(this);
        mLengthCtoM.setTextIsSelectable(true);
        mLengthCtoM.setShowSoftInputOnFocus(false);
        mLengthCtoM.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputConnection connection = mLengthCtoM.onCreateInputConnection(new EditorInfo());
                keyboard.setInputConnection(connection);
                keyboard.setVisibility(View.VISIBLE);
                ((Button) view.findViewById(R.id.button_minus)).setVisibility(View.VISIBLE);
                ((Button) view.findViewById(R.id.button_plus)).setVisibility(View.VISIBLE);
                return false;
            }
        });
        mLengthMtoF1 = (SKFEditText) view.findViewById(R.id.length_three);
        mLengthMtoF1.registerListener(this);
        mLengthMtoF1.setTextIsSelectable(true);
        mLengthMtoF1.setShowSoftInputOnFocus(false);
        mLengthMtoF1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputConnection connection = mLengthMtoF1.onCreateInputConnection(new EditorInfo());
                keyboard.setInputConnection(connection);
                keyboard.setVisibility(View.VISIBLE);
                ((Button) view.findViewById(R.id.button_minus)).setVisibility(View.VISIBLE);
                ((Button) view.findViewById(R.id.button_plus)).setVisibility(View.VISIBLE);
                return false;
            }
        });
        mLengthF1toF2 = (SKFEditText) view.findViewById(R.id.length_four);
        mLengthF1toF2.registerListener(this);
        mLengthF1toF2.setTextIsSelectable(true);
        mLengthF1toF2.setShowSoftInputOnFocus(false);
        mLengthF1toF2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputConnection connection = mLengthF1toF2.onCreateInputConnection(new EditorInfo());
                keyboard.setInputConnection(connection);
                keyboard.setVisibility(View.VISIBLE);
                ((Button) view.findViewById(R.id.button_minus)).setVisibility(View.INVISIBLE);
                ((Button) view.findViewById(R.id.button_plus)).setVisibility(View.INVISIBLE);
                return false;
            }
        });
        // Mirrors the image with a negative horizontal scale and reorders the setters to match.
        if (mReversed) {
            mImageView.setScaleX(-1);
            LinearLayout lengthSetters = (LinearLayout) view.findViewById(R.id.length_setters);
            reverseLengthSetters(lengthSetters);
        }
        TextView lengthUnit =(TextView) setFont(view.findViewById(R.id.length_unit), FontHelper.FontStyle.LIGHT);

        // The unit label follows the locale when the system default unit is chosen, otherwise the
        // metric setting: mm for metric, inch for everything else.
        if (ValueFormatter.isSystemDefaultUnit(getActivity())) {
            if (ValueFormatter.isMetricDefaultForThisLocale()) {
                lengthUnit.setText(getString(R.string.MmKey));
            } else {
                lengthUnit.setText(getString(R.string.InchKey));
            }
        } else if (ValueFormatter.isMetricUnit(getActivity())) {
            lengthUnit.setText(getString(R.string.MmKey));
        } else {
            lengthUnit.setText(getString(R.string.InchKey));

        }
    }



    @Override
    public void onValueChanged(SKFEditText view, String value, double valueAsDouble) {
        Log.v(TAG, "onValueChanged() "+value + " " + valueAsDouble);
        // The edited view is matched by equality against the four fields; an unknown view is
        // ignored.
        if (mLengthStoC.equals(view)) {
            updateLengthStoCValue(valueAsDouble);
        } else if (mLengthCtoM.equals(view)) {
            updateLengthCtoMValue(valueAsDouble);
        } else if (mLengthMtoF1.equals(view)) {
            updateLengthMtoF1Value(valueAsDouble);
        } else if (mLengthF1toF2.equals(view)) {
            updateLengthF1toF2Value(valueAsDouble);
        }
    }


    @Override
    public void onFocusChanged(SKFEditText skfEditText, boolean oldHasFocus) {
        Log.v(TAG, "onFocusChanged() " + oldHasFocus);
        // The view id decides which of the four flags the reported value goes to.
        if (skfEditText.getId() == R.id.length_one) {
            mStoChasFocus = oldHasFocus;
        } else if (skfEditText.getId() == R.id.length_two) {
            mCtoMhasFocus = oldHasFocus;
        } else if (skfEditText.getId() == R.id.length_three) {
            mMtoF1hasFocus = oldHasFocus;
        } else if (skfEditText.getId() == R.id.length_four) {
            mF1toF2hasFocus = oldHasFocus;
        }

        // The card counts as focused when any field flag is set.
        boolean anyFocus = false;
        if (mStoChasFocus || mCtoMhasFocus || mMtoF1hasFocus || mF1toF2hasFocus) {
            anyFocus = true;
        }
        // The listener hears only transitions: flags going from (true, false, false, false) to all
        // false fire focusChanged(false) once, and further all-false reports fire nothing.
        if (anyFocus != mHasFocus) {
            mHasFocus = anyFocus;
            if (mListener != null) {
                mListener.focusChanged(mHasFocus);
            }
        }
    }

    private void updateLengthStoCValue(double newDistance) {
        Log.v(TAG, "updateLengthMtoF1Value() " + newDistance);
        // The preference is written on every call, even when the value is unchanged; commit writes
        // synchronously. Each field has its own key.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("vertical_s_length_s_to_c", String.valueOf(newDistance)).commit();
        // Exact double comparison decides whether the listener is told; the cache is updated first
        // so the getters already return the new value.
        if (newDistance != mDistanceStoC) {
            mDistanceStoC = newDistance;
            if (mListener != null) {
                mListener.onNewDistanceStoC(newDistance);
            }
        }
    }

    private void updateLengthMtoF1Value(double newDistance) {
        Log.v(TAG, "updateLengthMtoF1Value() " + newDistance);
        // Same pattern as the first field: always persist, notify only when the value differs from
        // the cache.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("m_length_m_to_f1", String.valueOf(newDistance)).commit();
        if (newDistance != mDistanceMtoF1) {
            mDistanceMtoF1 = newDistance;
            if (mListener != null) {
                mListener.onNewDistanceMtoF1(newDistance);
            }
        }
    }

    private void updateLengthCtoMValue(double newDistance) {
        Log.v(TAG, "updateLengthCtoMValue() " + newDistance);
        // Persists under its own key, then notifies only on a real change.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("m_length_c_to_m", String.valueOf(newDistance)).commit();
        if (newDistance != mDistanceCtoM) {
            mDistanceCtoM = newDistance;
            if (mListener != null) {
                mListener.onNewDistanceCtoM(newDistance);
            }
        }
    }

    private void updateLengthF1toF2Value(double newDistance) {
        Log.v(TAG, "updateLengthF1toF2Value() " + newDistance);
        // Persists under its own key, then notifies only on a real change.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("m_length_f1_to_f2", String.valueOf(newDistance)).commit();
        if (newDistance != mDistanceF1toF2) {
            mDistanceF1toF2 = newDistance;
            if (mListener != null) {
                mListener.onNewDistanceF1toF2(newDistance);
            }
        }
    }

    // Re-adds the children in reverse order and rebuilds the focus chain to match.
    private void reverseLengthSetters(LinearLayout lengthSetterRoot) {
        // The children are copied out first because removeAllViews empties the layout before they
        // are added back.
        ArrayList<View> children = new ArrayList<>();
        for (int i = 0; i < lengthSetterRoot.getChildCount(); i++) {
            children.add(lengthSetterRoot.getChildAt(i));
        }
        lengthSetterRoot.removeAllViews();
        // Every reordered field except the last gets the next action; the last gets done, which
        // ends the keyboard's field chain.
        int imeOption = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT;
        int finalImeOption = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
        // Walking backwards adds the children in reverse order. With four children at indexes 0 to
        // 3: child 3 is added first and focuses to 2, then 2 focuses to 1, then 1 points to itself
        // with done, and 0 is added last unchanged.
        for (int i = children.size()-1; i >= 0; i--) {
            if (children.get(i) instanceof EditText && i > 1) {
                // Index i-1 is the child added right after this one, so forward and down focus
                // follow the new visual order.
                children.get(i).setNextFocusForwardId(children.get(i-1).getId());
                children.get(i).setNextFocusDownId(children.get(i-1).getId());
                ((EditText) children.get(i)).setImeOptions(imeOption);
            } else if (children.get(i) instanceof EditText && i == 1) {
                // The field that now comes last points its focus at itself, so focus does not jump
                // past the end.
                children.get(i).setNextFocusForwardId(children.get(i).getId());
                children.get(i).setNextFocusDownId(children.get(i).getId());
                ((EditText) children.get(i)).setImeOptions(finalImeOption);
            }
            lengthSetterRoot.addView(children.get(i));
        }

    }

    /**
     * The listener is read at each callback, so it can be set or replaced at any time; with none
     * set, changes are only saved and cached.
     */
    public void setListener(OnDistancesCardChangedListener listener) {
        Log.v(TAG, "setListener()");
        mListener = listener;
    }

    /**
     * Chooses which drawable the image shows. mImageView is only assigned in onViewCreated, so
     * this must be called after the view exists.
     */
    public void setUsesTksa71(boolean usesTksa71) {
        Log.v(TAG, "setUsesTksa71() " + usesTksa71);
        if (usesTksa71) {
            mImageView.setImageResource(R.drawable.lengthsettertksa71);
        } else {
            mImageView.setImageResource(R.drawable.lengthsettertksa51);
        }
    }

    public void setLengthStoC(double distance) {
        Log.v(TAG, "setLengthStoC() " + distance);
        // A value equal to the cache is skipped. The cache is set before setValue, so if the field
        // echoes the value back through onValueChanged, the update method sees no change and does
        // not notify the listener.
        if (mDistanceStoC != distance) {
            mDistanceStoC = distance;
            mLengthStoC.setValue(distance);
        }
    }

    public void setLengthCtoM(double distance) {
        Log.v(TAG, "setLengthCtoM() " + distance);
        // Same as setLengthStoC: update the cache first, then the field, and skip values that are
        // already cached.
        if (mDistanceCtoM != distance) {
            mDistanceCtoM = distance;
            mLengthCtoM.setValue(distance);
        }
    }


    public void setLengthMtoF1(double distance) {
        Log.v(TAG, "setLengthMtoF1() " + distance);
        // Same as setLengthStoC: update the cache first, then the field, and skip values that are
        // already cached.
        if (mDistanceMtoF1 != distance) {
            mDistanceMtoF1 = distance;
            mLengthMtoF1.setValue(distance);
        }
    }

    public void setLengthF1toF2(double distance) {
        Log.v(TAG, "setLengthF1toF2() " + distance);
        // Same as setLengthStoC: update the cache first, then the field, and skip values that are
        // already cached.
        if (mDistanceF1toF2 != distance) {
            mDistanceF1toF2 = distance;
            mLengthF1toF2.setValue(distance);
        }
    }

    /**
     * Host callbacks: one per field for changed distances, plus card taps and changes in the
     * combined focus state.
     */
    public interface OnDistancesCardChangedListener {
        void onNewDistanceMtoF1(double distance);
        void onNewDistanceCtoM(double distance);
        void onNewDistanceF1toF2(double distance);
        void onNewDistanceStoC(double distance);
        void onCardClicked(DistancesCard distancesCard);
        void focusChanged(boolean newFocus);
    }

    /**
     * The getters return the cached values, which follow both user edits and host setters; before
     * either they are 0.0.
     */
    public double getDistanceStoC() {
        return mDistanceStoC;
    }

    public double getDistanceCtoM() {
        return mDistanceCtoM;
    }

    public double getDistanceMtoF1() {
        return mDistanceMtoF1;
    }

    public double getDistanceF1toF2() {
        return mDistanceF1toF2;
    }
}
