/*
 * Lets the user pick alignment tolerances for one coupling from speed-band presets in
 * ToleranceLevels, or enter custom angle and offset values, then reports the choice to the hosting
 * activity. newInstance packs the speed label, coupling number and optional coupling id into
 * arguments. onCreate maps the label to a list position, loads saved custom values from default
 * SharedPreferences and reads the allowed input range for the current unit. ToleranceAdapter
 * renders every level and copies the custom values into the shared CUSTOM constant; each edit of a
 * custom field saves the values, rebuilds the adapter and selects the custom row. Done and back
 * both end in triggerToleranceEvent, which calls the activity as an
 * EditTolerancesFragmentListener.
 */
package com.soltador.common.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.utilities.CustomToleranceFilter;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ListUtil;
import com.soltador.utilities.Log;
import com.soltador.utilities.MaxFractionalDigits;
import com.soltador.utilities.SafeConverter;
import com.soltador.utilities.ValueFormatter;

/**
 * A simple {@link FontHandlingDialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link EditTolerancesFragment.EditTolerancesFragmentListener} interface
 * to handle interaction events.
 * Use the {@link EditTolerancesFragment#newInstance(String, int, long)} factory method to
 * create an instance of this fragment.
 */
public class EditTolerancesFragment extends FontHandlingDialogFragment {
    public static final String TAG = "EditTolerancesFragment";

    /**
     * Passing -1 keeps the coupling_id key out of the arguments, so onCreate leaves mCouplingId at
     * -1.
     */
    public static EditTolerancesFragment newInstance(String speed, int coupling) {
        return newInstance(speed, coupling, -1);
    }

    public static EditTolerancesFragment newInstance(String speed, int coupling, long couplingId) {
        EditTolerancesFragment fragment = new EditTolerancesFragment();
        Bundle args = new Bundle();
        args.putString("speed", speed);
        args.putInt("coupling", coupling);
        // Only ids of 0 or more are stored; any other value reads back as -1.
        if ( couplingId > -1) {
            args.putLong("coupling_id", couplingId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Speed bands with their allowed angular error and offset, where offset has one figure for
     * metric display and one for imperial. Enum constants are process-wide singletons with mutable
     * fields, so values ToleranceAdapter writes into CUSTOM are seen by every later reader,
     * including triggerTolerancesSelected.
     */
    public enum ToleranceLevels {
        RPM0("0000-1000", 0.001, 0.00013, 0.000127),
        RPM1000("1000-2000", 0.0008, 0.0001, 0.0001016),
        RPM2000("2000-3000", 0.0007, 0.00007, 0.0000762),
        RPM3000("3000-4000", 0.0006, 0.00004, 0.0000508),
        RPM4000("4000-5000", 0.0005, 0.00003, 0.0000381),
        RPM5000("5000-6000", 0.0004, 0.00003, 0.0000381),
        CUSTOM("Custom", 0.0008, 0.0001, 0.0001016);

        /**
         * Besides being the row label, rpm is what onCreate matches the speed argument against.
         */
        public String rpm;
        private double angular;
        private double offset_metric;
        private double offset_imperial;

        ToleranceLevels(String rpm, double angular, double offset_metric, double offset_imperial) {
            this.rpm = rpm;
            this.angular = angular;
            this.offset_metric = offset_metric;
            this.offset_imperial = offset_imperial;
        }

        /**
         * RPM1000 prints as "1000-2000 8.0E-4 1.0E-4", since Double.toString uses exponent form
         * for values below 0.001.
         */
        @Override
        public String toString() {
            return rpm + " " + angular + " " + offset_metric;
        }
    }

    /**
     * Index into ToleranceLevels.values() and the list rows. -1 means nothing is chosen, which
     * makes triggerToleranceEvent report a cancel.
     */
    private int mSelectedPosition = -1;

    private ListView mList;
    private EditText mAngleEditText;
    private EditText mOffsetEditText;
    public ToleranceAdapter mAdapter;
    private AppCompatTextView mSelector;

    private int mCoupling;
    private double mCustomAngle;
    private double mCustomOffset;
    /**
     * -1 when no coupling id was supplied; passed to the listener unchanged.
     */
    private long mCouplingId = -1l;
    private boolean mAngleHasFocus;
    private boolean mOffsetHasFocus;
    private ValueFormatter mVf;
    /**
     * Range given to CustomToleranceFilter on both custom fields, read from unit-specific dimens
     * in onCreate.
     */
    private float mToleranceMinValue;
    private float mToleranceMaxValue;
    private int mMaxDigits;


    // Custom tolerances has an index that is the same as ToleranceLevels.CUSTOM; rearranging the enum breaks this.
    private static final int CUSTOM_TOLERANCES_POSTION = 6;

    public EditTolerancesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Matching uses each level's current rpm text, so once an adapter has replaced
            // CUSTOM's label with the localized string, only that string selects the custom row. A
            // null or unknown speed matches nothing and falls back to the first band, so whenever
            // arguments exist a row starts selected.
            String speed = args.getString("speed");
            for (int i = 0; i < ToleranceLevels.values().length; i++) {
                if (ToleranceLevels.values()[i].rpm.equals(speed)) {
                    mSelectedPosition = i;
                    break;
                }
            }
            if (mSelectedPosition < 0) {
                mSelectedPosition = 0;
            }
            // Defaults to 0 when the key is absent, and is also part of the preference keys below.
            mCoupling = args.getInt("coupling");

            if (args.containsKey("coupling_id")) {
                mCouplingId = args.getLong("coupling_id");
            }
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Custom values are saved per coupling; for example, coupling 2 uses the keys CustomAngle2
        // and CustomOffset2. The defaults equal CUSTOM's initial figures. They are stored as
        // floats, so the doubles lose precision on each save and load.
        mCustomAngle = sp.getFloat("CustomAngle"+mCoupling, 0.0008f);
        mCustomOffset = sp.getFloat("CustomOffset"+mCoupling, 0.0001f);

        mVf = ValueFormatter.getInstance(getActivity());

        ValueFormatter.DisplayUnit systemDefaultUnit = mVf.resolveSystemDefaultUnit(mVf.getDisplayUnit());
        TypedValue minTypedValue = new TypedValue();
        TypedValue maxTypedValue = new TypedValue();

        // Both imperial units share one range, and metric or any other unit uses the metric range;
        // the values come out through TypedValue.getFloat.
        switch (systemDefaultUnit) {
            case IMPERIAL_MILS:
            case IMPERIAL_THOU:
                getResources().getValue(R.dimen.custom_tolerance_min_value_imp, minTypedValue, true);
                getResources().getValue(R.dimen.custom_tolerance_max_value_imp, maxTypedValue, true);
                break;
            case METRIC:
            default:
                getResources().getValue(R.dimen.custom_tolerance_min_value_metric, minTypedValue, true);
                getResources().getValue(R.dimen.custom_tolerance_max_value_metric, maxTypedValue, true);
                break;
        }

        mToleranceMinValue = minTypedValue.getFloat();
        mToleranceMaxValue = maxTypedValue.getFloat();
        // Caps the total length of text either custom field accepts.
        mMaxDigits = getResources().getInteger(R.integer.custom_tolerance_max_digits);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_edit_tolerance, container, false);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
        int topMargin = params.topMargin;

        mVf = ValueFormatter.getInstance(getActivity());

        ValueFormatter.DisplayUnit displayUnit = mVf.resolveSystemDefaultUnit();
        int fractionalDigits;

        // Metric input allows two decimals and any other unit one, enforced below by
        // MaxFractionalDigits on both custom fields.
        if (displayUnit == ValueFormatter.DisplayUnit.METRIC) {
            fractionalDigits = 2;
        } else {
            fractionalDigits = 1;
        }

        // The adapter constructor copies mCustomAngle and mCustomOffset into CUSTOM, so it must
        // run after onCreate has loaded them.
        mAdapter = new ToleranceAdapter(getActivity(), R.layout.tolerance_row);

        mList = (ListView) rootView.findViewById(R.id.tolerances_list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getChildAt counts only on-screen rows, so the adapter position is shifted by the
                // first visible position; selected 5 with first visible 3 gives child 2. A row
                // scrolled out of view gives null, which unselectRow ignores, and getView sets its
                // look when it is bound again.
                if (-1 != mSelectedPosition) {
                    View previousView = mList.getChildAt(mSelectedPosition - mList.getFirstVisiblePosition());
                    unselectRow(previousView);
                }
                mSelectedPosition = position;
                selectRow(view);
            }
        });

        ListUtil.setListViewHeightBasedOnChildren(mList);

        getTextViewAndSetTypeFace(rootView, R.id.tolerances_title, 0);
        getTextViewAndSetTypeFace(rootView, R.id.speed_title, 1);
        getTextViewAndSetTypeFaceAndText(rootView, R.id.offset_title, 1, getString(R.string.ToleranceOffsetKey, mVf.getOffsetUnit()));
        getTextViewAndSetTypeFaceAndText(rootView, R.id.angular_error_title, 1, getString(R.string.ToleranceAngularErrorKey, mVf.getAngleUnit()));
        getTextViewAndSetTypeFaceAndText(rootView, R.id.custom_title, 1, getString(R.string.MachineInfoCustomTolerancesKey));
        getTextViewAndSetTypeFaceAndText(rootView, R.id.custom_offset_title, 1, getString(R.string.ToleranceOffsetKey, mVf.getOffsetUnit()));
        getTextViewAndSetTypeFaceAndText(rootView, R.id.custom_angular_title, 1, getString(R.string.ToleranceAngularErrorKey, mVf.getAngleUnit()));
        // Filling the custom fields before the TextWatchers are attached keeps this initial text
        // from triggering updateCustomTolerances and a preference write.
        getTextViewAndSetTypeFaceAndText(rootView, R.id.custom_angle, 1, mVf.fromAngleValue(mCustomAngle, false));
        getTextViewAndSetTypeFaceAndText(rootView, R.id.custom_offset, 1, mVf.fromOffsetValue(mCustomOffset, false));

        mAngleEditText = (EditText) rootView.findViewById(R.id.custom_angle);
        // Every typed change has to pass the fraction-digit, length and min/max range filters
        // before it reaches the watcher.
        mAngleEditText.setFilters(new InputFilter[]{
                new MaxFractionalDigits(fractionalDigits),
                new InputFilter.LengthFilter(mMaxDigits),
                new CustomToleranceFilter(mToleranceMinValue, mToleranceMaxValue)});
        mAngleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Converts the typed display value with toAngleValue, so mCustomAngle is held in
                // the form fromAngleValue formats when the row is redrawn.
                mCustomAngle = mVf.toAngleValue(SafeConverter.safeStringToFloat(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit saves both custom values and rebuilds the list with the custom row
                // selected, so typing in either field switches the choice to Custom.
                updateCustomTolerances(mCustomOffset, mCustomAngle);
            }
        });

        mOffsetEditText = (EditText) rootView.findViewById(R.id.custom_offset);
        mOffsetEditText.setFilters(new InputFilter[]{
                new MaxFractionalDigits(fractionalDigits),
                new InputFilter.LengthFilter(mMaxDigits),
                new CustomToleranceFilter(mToleranceMinValue, mToleranceMaxValue)});
        mOffsetEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same conversion as the angle field, through toOffsetValue.
                mCustomOffset = mVf.toOffsetValue(SafeConverter.safeStringToFloat(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCustomTolerances(mCustomOffset, mCustomAngle);
            }
        });

        ButtonRectangle done = (ButtonRectangle) rootView.findViewById(R.id.done_button);
        done.setRippleSpeed(60);
        done.getTextView().setTypeface(FontLoader.getTypeface(getActivity(), 2));
        done.getTextView().setTextSize(20);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerToleranceEvent();
            }
        });

        mSelector = (AppCompatTextView) rootView.findViewById(R.id.tolerances_back_button);
        // Relative compound drawables arrived in API 17 and place the chevron on the start side in
        // right-to-left layouts; older versions load the vector through VectorDrawableCompat and
        // put it on the left.
        Drawable d = AppCompatResources.getDrawable(getContext(), R.drawable.ic_chevron_left_white_24px);
        if(Build.VERSION.SDK_INT >= 17) {
            mSelector.setCompoundDrawablesRelativeWithIntrinsicBounds(d, null, null, null);
        } else {
            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_chevron_left_white_24px, null);
            mSelector.setCompoundDrawablesWithIntrinsicBounds(vectorDrawableCompat, null, null, null);
        }

        // Back behaves like done: it reports the selected row and reports a cancel only when no
        // row is selected.
        rootView.findViewById(R.id.tolerances_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerToleranceEvent();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns null when the id is absent, so layouts without that view are tolerated; the return
     * value is unused here.
     */
    private TextView getTextViewAndSetTypeFace(View v, int id, int type) {
        TextView newRow = (TextView) v.findViewById(id);

        if (newRow == null) {
            return null;
        }

        newRow.setTypeface(FontLoader.getTypeface(getActivity(), type));
        return newRow;
    }

    /**
     * Same as getTextViewAndSetTypeFace but also sets the text, which for the custom EditTexts
     * fills in the saved values.
     */
    private TextView getTextViewAndSetTypeFaceAndText(View v, int id, int type, String text) {
        TextView newRow = (TextView) v.findViewById(id);

        if (newRow == null) {
            return null;
        }

        newRow.setTypeface(FontLoader.getTypeface(getActivity(), type));
        newRow.setText(text);
        return newRow;
    }

    /**
     * Created without a backing list, so getCount and getItem are overridden to serve the items
     * array instead of ArrayAdapter's own storage.
     */
    private class ToleranceAdapter extends ArrayAdapter<ToleranceLevels> {

        private ToleranceLevels[] items;
        private int mRowLayout;
        private final Typeface mTypeface;

        private ToleranceAdapter(Context context, int resource) {
            super(context, resource);
            mRowLayout = resource;
            // values() returns a new array but the same constants, so the writes below change
            // ToleranceLevels.CUSTOM itself; the last slot is CUSTOM only while it stays last in
            // the enum. Both offset figures get the one custom offset, because the user enters a
            // single value in the current display unit.
            items = ToleranceLevels.values();
            items[items.length - 1].rpm = getResources().getString(R.string.ToleranceCustomKey);
            items[items.length - 1].angular = mCustomAngle;
            items[items.length - 1].offset_metric = mCustomOffset;
            items[items.length - 1].offset_imperial = mCustomOffset;

            mTypeface = FontLoader.getTypeface(context, 0);
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public ToleranceLevels getItem(int i) {
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            // The ordinal equals the position, since items follows enum order.
            return items[i].ordinal();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }

        public ToleranceLevels[] getItems() {
            return items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent, so the row layout's root layout parameters are not
                // applied.
                convertView = LayoutInflater.from(getContext()).inflate(mRowLayout, null);
            }

            ToleranceLevels tolerances = getItem(position);

            if (tolerances != null) {
                TextView speedTitle = (TextView) convertView.findViewById(R.id.speed_title);
                speedTitle.setText(tolerances.rpm);
                speedTitle.setTypeface(mTypeface);
                double offsetValue;

                TextView offsetTitle = (TextView) convertView.findViewById(R.id.offset_title);
                // Chooses which of the two offset figures to show, following the same unit rule as
                // triggerTolerancesSelected, so the shown value matches what is reported.
                ValueFormatter.DisplayUnit systemDefaultUnit = mVf.resolveSystemDefaultUnit(mVf.getDisplayUnit());

                if(systemDefaultUnit == ValueFormatter.DisplayUnit.METRIC) {
                    offsetValue = tolerances.offset_metric;
                } else {
                    offsetValue = tolerances.offset_imperial;
                }

                offsetTitle.setText(mVf.fromOffsetValue(offsetValue, false));

                TextView angularTitle = (TextView) convertView.findViewById(R.id.angular_error_title);
                angularTitle.setText(mVf.fromAngleValue(tolerances.angular, false));
                angularTitle.setTypeface(mTypeface);
            }

            // Selection is applied on every bind because recycled row views keep the colours of
            // the position they last showed.
            if (position == mSelectedPosition) {
                selectRow(convertView);
            } else {
                unselectRow(convertView);
            }

            return convertView;
        }

    }

    /**
     * Highlights a row with a green background, a checked box and white text; a null view, such as
     * a row out of view, is ignored.
     */
    private void selectRow(View view) {
        if (view == null) {
            return;
        }

        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_mid));
        CheckBox offset = (CheckBox) view.findViewById(R.id.offset_checked);
        offset.setChecked(true);

        TextView speedTitle = (TextView) view.findViewById(R.id.speed_title);
        speedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

        TextView angularTitle = (TextView) view.findViewById(R.id.angular_error_title);
        angularTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

        TextView offsetTitle = (TextView) view.findViewById(R.id.offset_title);
        offsetTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
    }

    /**
     * Restores the unselected look with a transparent background, an unchecked box and blue text;
     * null is ignored as in selectRow.
     */
    private void unselectRow(View view) {
        if (view == null) {
            return;
        }

        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
        CheckBox offset = (CheckBox) view.findViewById(R.id.offset_checked);
        offset.setChecked(false);

        TextView speedTitle = (TextView) view.findViewById(R.id.speed_title);
        speedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));

        TextView angularTitle = (TextView) view.findViewById(R.id.angular_error_title);
        angularTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));

        TextView offsetTitle = (TextView) view.findViewById(R.id.offset_title);
        offsetTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
    }

    /**
     * Reads the level through ToleranceLevels.values(), so for the custom row it sends the figures
     * the adapter copied into CUSTOM and its localized label as the speed. The offset sent is the
     * figure for the current unit. The activity cast throws ClassCastException if the host does
     * not implement EditTolerancesFragmentListener.
     */
    private void triggerTolerancesSelected() {
        Log.v(TAG, "triggerTolerancesSelected()");
        if (mSelectedPosition > -1) {
            ToleranceLevels tolerance = ToleranceLevels.values()[mSelectedPosition];
            double offset = 0;

            ValueFormatter.DisplayUnit systemDefaultUnit = mVf.resolveSystemDefaultUnit(mVf.getDisplayUnit());

            if(systemDefaultUnit == ValueFormatter.DisplayUnit.METRIC) {
                offset = tolerance.offset_metric;
            } else {
                offset = tolerance.offset_imperial;
            }

            ((EditTolerancesFragmentListener) getActivity()).onTolerancesSelected(mSelectedPosition, tolerance.rpm, tolerance.angular, offset, mCoupling, mCouplingId);
        }
    }

    /**
     * For example, angular 0.0005 and offset 0.00002 on coupling 1 are written as CustomAngle1 and
     * CustomOffset1 with apply, which saves asynchronously. A fresh adapter is needed because
     * ToleranceAdapter copies the custom values into CUSTOM only in its constructor. Setting the
     * position to 6 before setAdapter makes getView highlight the custom row.
     */
    public void updateCustomTolerances(double offset, double angular) {
        mCustomAngle = angular;
        mCustomOffset = offset;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("CustomAngle"+mCoupling, (float) mCustomAngle);
        editor.putFloat("CustomOffset"+mCoupling, (float) mCustomOffset);
        editor.apply();
        mAdapter = new ToleranceAdapter(getActivity(), R.layout.tolerance_row);
        mSelectedPosition = CUSTOM_TOLERANCES_POSTION;
        mList.setAdapter(mAdapter);
    }

    /**
     * -1 remains only when the fragment had no arguments and the user neither tapped a row nor
     * edited a custom field.
     */
    public void triggerToleranceEvent() {
        if (mSelectedPosition > -1) {
            triggerTolerancesSelected();
        } else {
            ((EditTolerancesFragmentListener) getActivity()).onTolerancesCanceled();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface EditTolerancesFragmentListener {
        /**
         * position is the ToleranceLevels index, 6 for custom. angle and offset are the stored
         * values, not display text, and couplingId is -1 when none was given.
         */
        void onTolerancesSelected(int position, String speed, double angle, double offset, int coupling, long couplingId);
        void onTolerancesCanceled();
    }

}
